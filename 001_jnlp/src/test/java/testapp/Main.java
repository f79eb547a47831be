/*
 * Writes what the launcher passed, one line each, to the file named by the out property: the
 * arguments joined by commas, the key, egjewebstart.version and egjewebstart.run properties, the
 * JVM input arguments, the proxy chosen for an HTTP URL and the BasicService codebase. BootIT
 * compares this text.
 */
package testapp;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.net.ProxySelector;
import java.net.URI;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;

/**
 * The application the tests launch: it writes what it received to the file named by -Dout.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        BasicService basic = (BasicService) ServiceManager.lookup("javax.jnlp.BasicService");
        try (PrintWriter out = new PrintWriter(new FileWriter(System.getProperty("out")))) {
            out.println("args=" + String.join(",", args));
            out.println("key=" + System.getProperty("key"));
            out.println("version=" + System.getProperty("egjewebstart.version"));
            out.println("run=" + System.getProperty("egjewebstart.run"));
            out.println("jvm=" + ManagementFactory.getRuntimeMXBean().getInputArguments());
            // select only asks the default selector; no connection is made.
            out.println("proxy=" + ProxySelector.getDefault().select(new URI("http://example.org/")));
            out.println("codebase=" + basic.getCodeBase());
        }
    }
}
