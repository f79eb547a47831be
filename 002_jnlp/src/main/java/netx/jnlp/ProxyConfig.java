/*
 * Contract for a pluggable proxy setup, loaded by class name and configured with string
 * parameters.
 */
package netx.jnlp;

import java.io.Serializable;
import java.util.Map;

public interface ProxyConfig extends Serializable {
    void configure(Map<String, String> parameters);
}
