/*
 * Holds one resources element's JREs, jars and properties as the parser built them. The getters
 * hand back the very arrays and map given to the constructor, so changes made through them show in
 * this object.
 */
package netx.jnlp;

import java.util.Map;

/**
 * The resources element of a launch file: JREs, jars and system properties.
 */
public class ResourcesDesc {

    private final JREDesc[] jres;
    private final JARDesc[] jars;
    private final Map<String, String> properties;

    public ResourcesDesc(JREDesc[] jres, JARDesc[] jars, Map<String, String> properties) {
        this.jres = jres;
        this.jars = jars;
        this.properties = properties;
    }

    public JREDesc[] getJREs() {
        return jres;
    }

    public JARDesc[] getJARs() {
        return jars;
    }

    public Map<String, String> getPropertiesMap() {
        return properties;
    }
}
