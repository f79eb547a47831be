/*
 * Serializable launch settings that LaunchMain reads from standard input: main class, arguments,
 * classpath, system properties (as a flat key, value, key, value array), proxy setup and codebase.
 */
package netx.jnlp;

import java.io.Serializable;
import java.net.URL;
import java.util.Map;

public class LaunchInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public String version;
    public String main;
    public String[] args;
    public String[] classpath;
    public String[] systemProperties;
    public String proxyConfigClass;
    public String[] proxyConfigClassPath;
    public Map<String, String> proxyConfigParams;
    public URL codebase;
}
