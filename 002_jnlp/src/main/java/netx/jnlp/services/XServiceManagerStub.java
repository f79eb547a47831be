/*
 * Serves JNLP services to the application through two parallel static arrays: a service name and
 * the service object at the same index. The only entry is BasicService, backed by XBasicService
 * wrapped through ServiceUtil.
 */
package netx.jnlp.services;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManagerStub;
import javax.jnlp.UnavailableServiceException;

public class XServiceManagerStub implements ServiceManagerStub {
    private static String[] serviceNames = new String[] {
            BasicService.class.getName(),
    };

    private static Object[] services = new Object[] {
            ServiceUtil.createPrivilegedProxy(BasicService.class, new XBasicService()),
    };

    public String[] getServiceNames() {
        // Returns a copy, so callers cannot change the registered names.
        String[] result = new String[serviceNames.length];
        System.arraycopy(serviceNames, 0, result, 0, serviceNames.length);
        return result;
    }

    public Object lookup(String name)
            throws UnavailableServiceException
    {
        for(int i = 0; i < serviceNames.length; i++) {
            if(serviceNames[i].equals(name))
                return services[i];
        }

        // Fallback match on a substring of the full name. For example, "BasicService" matches
        // "javax.jnlp.BasicService", and the first entry that contains the name wins.
        for(int i = 0; i < serviceNames.length; i++) {
            if(-1 != serviceNames[i].indexOf(name))
                return services[i];
        }

        throw new UnavailableServiceException(""+name);
    }
}
