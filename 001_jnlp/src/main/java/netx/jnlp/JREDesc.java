package netx.jnlp;

import java.net.URL;

/**
 * The JRE the application runs in: the zip it is unpacked from and the JVM's settings.
 */
public class JREDesc {

    /**
     * Null when the j2se element has no href.
     */
    private final URL location;
    /**
     * The heap sizes and VM args are the raw attribute strings, empty rather than null when the
     * attribute is absent.
     */
    private final String initialHeapSize;
    private final String maximumHeapSize;
    private final String vmargs;

    public JREDesc(URL location, String initialHeapSize, String maximumHeapSize, String vmargs) {
        this.location = location;
        this.initialHeapSize = initialHeapSize;
        this.maximumHeapSize = maximumHeapSize;
        this.vmargs = vmargs;
    }

    public URL getLocation() {
        return location;
    }

    public String getInitialHeapSize() {
        return initialHeapSize;
    }

    public String getMaximumHeapSize() {
        return maximumHeapSize;
    }

    public String getVmargs() {
        return vmargs;
    }
}
