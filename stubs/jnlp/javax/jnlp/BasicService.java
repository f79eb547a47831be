/*
 * Stand-in for the JNLP API's javax.jnlp.BasicService, which no registry serves.
 */
package javax.jnlp;

import java.net.URL;

public interface BasicService {
    URL getCodeBase();

    boolean isOffline();

    boolean isWebBrowserSupported();

    boolean showDocument(URL url);
}
