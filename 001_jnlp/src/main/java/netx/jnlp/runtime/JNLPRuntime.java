package netx.jnlp.runtime;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import netx.jnlp.DefaultProxyConfig;
import netx.jnlp.LaunchHandler;
import netx.jnlp.cache.DownloadIndicator;
import netx.jnlp.cache.UpdatePolicy;
import netx.jnlp.util.PropertiesFile;

/**
 * The launcher's settings and state, shared by the whole JVM.
 */
public final class JNLPRuntime {

    /**
     * Loaded once when the class initialises; a missing bundle makes class initialisation fail.
     */
    private static final ResourceBundle resources = ResourceBundle.getBundle("netx.jnlp.runtime.messages");

    private static PropertiesFile properties;
    private static File baseDir;
    private static boolean debug;
    private static boolean headless;
    private static boolean cacheReadOnly;
    private static DownloadIndicator indicator;
    private static UpdatePolicy updatePolicy = UpdatePolicy.ALWAYS;

    private JNLPRuntime() {
    }

    /**
     * Makes the base dir and applies the proxy settings to this JVM. Called once the base dir is
     * final.
     */
    public static void initialize() {
        // setBaseDir must be called first; a null base dir throws NullPointerException here.
        baseDir.mkdirs();
        Map<String, String> params = new HashMap<>();
        // For example, "Pacscript" reads proxy.pacscript from the settings file and passes it as
        // proxyPacscript.
        for (String key : new String[] { "Type", "Host", "Port", "Pacscript", "Trace" }) {
            params.put("proxy" + key, getProperties().getProperty("proxy." + key.toLowerCase()));
        }
        new DefaultProxyConfig().configure(params);
    }

    public static String getMessage(String key) {
        // An unknown key throws MissingResourceException.
        return resources.getString(key);
    }

    /**
     * The Implementation-Version of the launcher's jar.
     */
    public static String getImplVersion() {
        String version = JNLPRuntime.class.getPackage().getImplementationVersion();
        return version == null ? "unspecified" : version;
    }

    /**
     * The settings file .egjerc in the user's home.
     */
    public static synchronized PropertiesFile getProperties() {
        if (properties == null) {
            // Made once per JVM and then shared; synchronized so that concurrent first calls get
            // the same object.
            properties = new PropertiesFile(new File(System.getProperty("user.home"), ".egjerc"));
        }
        return properties;
    }

    /**
     * The folder .egje in the user's home, made if missing; null when it can't be made.
     */
    public static File getDefaultBaseDir() {
        File dir = new File(System.getProperty("user.home"), ".egje");
        dir.mkdirs();
        return dir.isDirectory() ? dir : null;
    }

    public static File getBaseDir() {
        return baseDir;
    }

    public static void setBaseDir(File baseDir) {
        JNLPRuntime.baseDir = baseDir;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean debug) {
        JNLPRuntime.debug = debug;
    }

    public static boolean isHeadless() {
        return headless;
    }

    public static void setHeadless(boolean headless) {
        JNLPRuntime.headless = headless;
    }

    public static boolean isCacheReadOnly() {
        return cacheReadOnly;
    }

    /**
     * While the cache is read-only nothing is fetched into it or written to it.
     */
    public static void setCacheReadOnly(boolean cacheReadOnly) {
        JNLPRuntime.cacheReadOnly = cacheReadOnly;
    }

    public static DownloadIndicator getDefaultDownloadIndicator() {
        return indicator;
    }

    public static void setDefaultDownloadIndicator(DownloadIndicator indicator) {
        JNLPRuntime.indicator = indicator;
    }

    public static UpdatePolicy getDefaultUpdatePolicy() {
        return updatePolicy;
    }

    public static void setDefaultUpdatePolicy(UpdatePolicy updatePolicy) {
        JNLPRuntime.updatePolicy = updatePolicy;
    }

    /**
     * A handler that writes the error's message, and its cause, to standard error.
     */
    public static LaunchHandler getDefaultLaunchHandler() {
        return ex -> {
            // For a LaunchException built with a severity, this prints "severity: category:
            // summary".
            System.err.println(ex.getMessage());
            if (ex.getCause() != null) {
                System.err.println(ex.getCause());
            }
        };
    }
}
