package netx.jnlp;

import java.net.ProxySelector;
import java.text.MessageFormat;
import java.util.Map;

import com.github.markusbernhardt.proxy.ProxySearch;
import com.github.markusbernhardt.proxy.selector.fixed.FixedProxySelector;
import com.github.markusbernhardt.proxy.selector.pac.PacProxySelector;
import com.github.markusbernhardt.proxy.selector.pac.UrlPacScriptSource;
import com.github.markusbernhardt.proxy.util.Logger;

/**
 * Sets the JVM's default proxy selector from the proxy settings: proxyType manual (proxyHost and
 * proxyPort), pac (the script at proxyPacscript) or auto (the system's settings). Any other type
 * leaves the JVM's default.
 */
public class DefaultProxyConfig implements ProxyConfig {

    private static final long serialVersionUID = 1L;

    @Override
    public void configure(Map<String, String> parameters) {
        if (Boolean.parseBoolean(parameters.get("proxyTrace"))) {
            // Takes effect only when proxyTrace is "true" in any case; null or other text is
            // false. The backend is global, so it sends the proxy library's logging to standard
            // output for the whole JVM.
            Logger.setBackend((clazz, level, msg, params) ->
                System.out.println(level + " " + clazz.getName() + ": " + MessageFormat.format(msg, params)));
        }
        String type = parameters.get("proxyType");
        ProxySelector selector = null;
        if ("manual".equals(type)) {
            // proxyPort must be a decimal integer; a missing or non-numeric port throws
            // NumberFormatException before any selector is set.
            selector = new FixedProxySelector(parameters.get("proxyHost"), Integer.parseInt(parameters.get("proxyPort")));
        } else if ("pac".equals(type)) {
            selector = new PacProxySelector(new UrlPacScriptSource(parameters.get("proxyPacscript")));
        } else if ("auto".equals(type)) {
            // The selector is built from the proxy settings the system search finds at this
            // moment.
            selector = ProxySearch.getDefaultProxySearch().getProxySelector();
        }
        // With a missing or unknown type the current default selector stays as it is; nothing is
        // reset.
        if (selector != null) {
            ProxySelector.setDefault(selector);
        }
    }
}
