/*
 * Starts an application in this JVM from a LaunchInfo object read from standard input. The proxy
 * is set up first, then system properties are applied, then the classpath is loaded through a new
 * class loader and the main class's static main method is called. Any Exception on that path is
 * printed and shown in a StatusDlg, and closing that dialog ends the process with code 1. The
 * object that was read stays in a static field, so other code can reach it through getInfo.
 */
package netx.jnlp;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jnlp.ServiceManager;

import netx.jnlp.services.XServiceManagerStub;
import netx.jnlp.ui.Messages;
import netx.jnlp.ui.StatusDlg;

public class LaunchMain {

    /**
     * Turns a flat key, value list into an ordered map. For example {"a","1","b","2"} gives a=1,
     * b=2. A repeated key keeps its first position but takes its last value, and any key that is
     * not a String throws ClassCastException.
     */
    public static Map<String, Object> arrayToMap(Object... args) {
        if (args.length % 2 == 1) {
            throw new IllegalArgumentException("parametry nejsou do paru, pocet: " + args.length);
        }
        Map<String, Object> ret = new LinkedHashMap<String, Object>();
        for (int i = 0; i < args.length; i += 2) {
            ret.put((String) args[i], args[i + 1]);
        }
        return ret;
    }

    /**
     * Null until main has read the launch object; XBasicService reads it through getInfo.
     */
    private static LaunchInfo info;

    public static void main(String[] args) {
        try {
            ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(System.in));
            info = (LaunchInfo) in.readObject();

            // This runs before the application class loader exists, so the proxy is configured
            // before any application code runs.
            configureProxy(info);

            System.getProperties().putAll(arrayToMap(info.systemProperties));
            System.getProperties().setProperty("egjewebstart.version", info.version);
            System.getProperties().setProperty("egjewebstart.run", Boolean.TRUE.toString());

            List<URL> ucp = new ArrayList<URL>();
            for (String item : info.classpath) {
                ucp.add(new File(item).toURI().toURL());
            }

            // Classpath entries are local file paths. The loader uses the default parent, so
            // classes already on the launcher's own path are found there first.
            URLClassLoader ucl = new URLClassLoader(ucp.toArray(new URL[0]));

            Thread.currentThread().setContextClassLoader(ucl);

            // The stub must be installed before the application's main runs, so that its
            // ServiceManager lookups reach XServiceManagerStub.
            ServiceManager.setServiceManagerStub(new XServiceManagerStub());

            Class<?> mainClass = ucl.loadClass(info.main);
            Method method = mainClass.getMethod("main", String[].class);
            // Wrapping args in an Object[] passes the whole array as the single String[] parameter
            // instead of spreading it as varargs.
            method.invoke(null, new Object[]{info.args});
        } catch (Exception e) {
            e.printStackTrace();
            StatusDlg statusDlg = new StatusDlg();
            statusDlg.showError(Messages.str("cannotLaunchTheApp"), e.toString(), null, getExceptionStackTraceString(e));
            statusDlg.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    System.exit(1);
                }

                public void windowClosed(WindowEvent e) {
                    System.exit(1);
                }
            });
            statusDlg.setVisible(true);
        }
    }

    public static String getExceptionStackTraceString(Throwable e) {
        StringWriter w = new StringWriter();
        PrintWriter pw = new PrintWriter(w);
        e.printStackTrace(pw);
        pw.close();
        return w.toString();
    }

    /**
     * The proxy class is loaded by its own loader from proxyConfigClassPath. It must implement
     * ProxyConfig and have an accessible no-argument constructor. Every failure here propagates to
     * main's error dialog.
     */
    public static void configureProxy(LaunchInfo info) throws MalformedURLException, InstantiationException, IllegalAccessException, ClassNotFoundException {
        List<URL> urls = new ArrayList<URL>();
        for (String s : info.proxyConfigClassPath) {
            urls.add(new File(s).toURI().toURL());
        }
        URLClassLoader ucl = new URLClassLoader(urls.toArray(new URL[0]));
        ProxyConfig pc = (ProxyConfig) ucl.loadClass(info.proxyConfigClass).newInstance();
        pc.configure(info.proxyConfigParams);
    }

    public static LaunchInfo getInfo() {
        return info;
    }

}
