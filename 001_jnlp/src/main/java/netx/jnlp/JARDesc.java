package netx.jnlp;

import java.net.URL;

/**
 * A jar of the application's class path.
 */
public class JARDesc {

    /**
     * Resolved against the codebase; null when the jar element has no href.
     */
    private final URL location;

    public JARDesc(URL location) {
        this.location = location;
    }

    public URL getLocation() {
        return location;
    }
}
