/*
 * Stand-in for the JNLP API's javax.jnlp.ServiceManager, which no registry serves: only the
 * members this project calls, delegating to the stub that LaunchMain sets.
 */
package javax.jnlp;

public final class ServiceManager {
    private static ServiceManagerStub stub;

    private ServiceManager() {
    }

    /**
     * Replaces any stub; the JNLP API sets it once only.
     */
    public static void setServiceManagerStub(ServiceManagerStub stub) {
        ServiceManager.stub = stub;
    }

    /**
     * Throws UnavailableServiceException when no stub is set.
     */
    public static Object lookup(String name) throws UnavailableServiceException {
        if (stub == null)
            throw new UnavailableServiceException("no service manager stub: " + name);
        return stub.lookup(name);
    }

    public static String[] getServiceNames() {
        return stub == null ? null : stub.getServiceNames();
    }
}
