/*
 * Stand-in for the JNLP API's javax.jnlp.ServiceManagerStub, which no registry serves.
 */
package javax.jnlp;

public interface ServiceManagerStub {
    Object lookup(String name) throws UnavailableServiceException;

    String[] getServiceNames();
}
