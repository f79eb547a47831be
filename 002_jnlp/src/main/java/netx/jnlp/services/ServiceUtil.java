package netx.jnlp.services;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Helpers for the services handed to the application.
 */
public class ServiceUtil {

    /**
     * Returns a proxy of the interface that runs each call on the receiver in a privileged block.
     * The receiver's own exception reaches the caller as it is.
     */
    public static Object createPrivilegedProxy(Class<?> iface, final Object receiver) {
        // The interface's own loader, so the proxy class can see the interface.
        return Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface },
                (proxy, method, args) -> {
                    try {
                        // method.invoke wraps the receiver's exception in
                        // InvocationTargetException, and doPrivileged wraps that in
                        // PrivilegedActionException.
                        return AccessController.doPrivileged(
                                (PrivilegedExceptionAction<Object>) () -> method.invoke(receiver, args));
                    } catch (PrivilegedActionException e) {
                        Throwable cause = e.getException();
                        // Both wrappers are removed here. A checked exception the interface method
                        // does not declare reaches the caller as UndeclaredThrowableException.
                        throw cause instanceof InvocationTargetException ? cause.getCause() : cause;
                    }
                });
    }
}
