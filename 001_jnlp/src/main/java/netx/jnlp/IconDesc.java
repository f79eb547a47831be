package netx.jnlp;

import java.net.URL;

/**
 * An icon of the application.
 */
public class IconDesc {

    /**
     * Null when the icon element has no href.
     */
    private final URL location;
    private final String kind;

    public IconDesc(URL location, String kind) {
        this.location = location;
        this.kind = kind;
    }

    public URL getLocation() {
        return location;
    }

    /**
     * The kind, "default" when the file names none.
     */
    public String getKind() {
        return kind;
    }
}
