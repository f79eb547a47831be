/*
 * Installs XServiceManagerStub in the static ServiceManager, whose lookup hands each name to it,
 * and checks three things: the full and short BasicService names give one shared object, an
 * unknown name fails with that name as its message, and showDocument's exception reaches the
 * caller without being wrapped.
 */
package netx.jnlp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URL;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;

import org.junit.Test;

public class XServiceManagerStubTest {

    @Test
    public void applicationLooksUpTheBasicService() throws Exception {
        // The stub is kept in a static field, so it stays installed for any later test that runs
        // in the same JVM.
        ServiceManager.setServiceManagerStub(new XServiceManagerStub());
        Object exact = ServiceManager.lookup("javax.jnlp.BasicService");
        assertTrue(exact instanceof BasicService);
        assertSame(exact, ServiceManager.lookup("BasicService"));
        try {
            ServiceManager.lookup("javax.jnlp.PrintService");
            fail("unknown service found");
        } catch (UnavailableServiceException e) {
            assertEquals("javax.jnlp.PrintService", e.getMessage());
        }
        try {
            ((BasicService) exact).showDocument(new URL("http://localhost/"));
            fail("showDocument returned");
        } catch (UnsupportedOperationException e) {
            // the receiver's own exception, not an UndeclaredThrowableException
        }
    }
}
