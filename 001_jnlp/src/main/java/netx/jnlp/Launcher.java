/*
 * Installs, launches and removes the application a JNLP file describes. doImport downloads every
 * JRE archive and JAR named in the file's resources through a ResourceTracker, then unpacks each
 * JRE zip into a directory whose path is stored on that JRE's CacheEntry. createIcons makes
 * Windows shortcuts through COM and records their paths on the JNLP file's own cache entry, and
 * doUninstall reads those records to delete shortcuts, unpacked directories and cache entries.
 * launchViaFork needs a prior import: it finds javaw.exe in an unpacked JRE, starts a child JVM
 * running LaunchMain, writes a serialized LaunchInfo to the child's standard input and then exits
 * this JVM. Errors go to the LaunchHandler when one is set.
 */
package netx.jnlp;

import com.sun.jna.platform.win32.Ole32;
import com.sun.jna.platform.win32.W32Errors;
import com.sun.jna.platform.win32.WinNT;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.ImageIcon;

import netx.jnlp.cache.CacheEntry;
import netx.jnlp.cache.CacheUtil;
import netx.jnlp.cache.ResourceTracker;
import netx.jnlp.cache.UpdatePolicy;
import netx.jnlp.cache.VerificationType;
import netx.jnlp.runtime.JNLPRuntime;
import netx.jnlp.ui.StatusDlg;
import netx.jnlp.util.PropertiesFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Launcher used to install, uninstall and launch the application
 * declared in a JNLP file.
 */
public class Launcher {

    private static final Logger logger = LogManager.getLogger(Launcher.class);
    /**
     * When true, launchViaFork starts no child process and runs LaunchMain.main inside this JVM
     * with the same serialized LaunchInfo. This JVM still exits afterwards.
     */
    private boolean runLaunchMainDirectly = false;
    /**
     * Looks up the localized message text for a key through the runtime.
     */
    private static String R(String key) { return JNLPRuntime.getMessage(key); }

    /**
     * May stay null when the two-argument constructor gets a null handler; launchError then only
     * returns the exception.
     */
    private LaunchHandler handler = null;
    private UpdatePolicy updatePolicy = null;
    /**
     * These two flags are only stored and returned by their accessors in this class.
     */
    private boolean classpath = true;
    private boolean createContext = true;

    /**
     * new launcher using default handler and update policy.
     */
    public Launcher() {
        // The null policy makes the three-argument constructor pick the runtime default. The
        // handler is still null at this point, so the default is filled in below.
        this(null, null);

        // handle the null handler that the prior method might leave us with
        if (handler == null)
            handler = JNLPRuntime.getDefaultLaunchHandler();
    }

    /**
     * new launcher using default handler and specified update policy.
     * @param handler launch event handler
     */
    public Launcher(LaunchHandler handler) {
        // No default handler is substituted here, so passing null means launch errors are not
        // reported to anyone.
        this(handler, null);
    }

    /**
     * New launcher with the specified LaunchHandler and UpdatePolicy. If
     * the UpdatePolicy is null then the default policy in the
     * JNLPRuntime is used.
     *
     * @param handler launch event handler
     * @param policy download update policy
     */
    public Launcher(LaunchHandler handler, UpdatePolicy policy) {
        // After construction updatePolicy is never null, and setUpdatePolicy keeps that rule by
        // rejecting null.
        if (policy == null)
            policy = JNLPRuntime.getDefaultUpdatePolicy();

        this.handler = handler;
        this.updatePolicy = policy;
    }

    /**
     * Sets whether the classpath extension handler is enabled for all
     * launches by this launcher.
     *
     * @param enabled whether to enabled the extension handler
     */
    public void setClasspathEnabled(boolean enabled) {
        classpath = enabled;
    }

    /**
     * Returns whether the classpath handling is enabled for all launches.
     *
     * @return true if classpath will be handled.
     */
    public boolean isClasspathEnabled() {
        return classpath;
    }

    /**
     * Sets the update policy used for checking to update resources.
     *
     * @param policy the update policy
     * @throws IllegalArgumentException if policy is null
     */
    public void setUpdatePolicy(UpdatePolicy policy) {
        if (policy == null)
            throw new IllegalArgumentException(R("LNullUpdatePolicy"));

        updatePolicy = policy;
    }

    /**
     * Returns the update policy used for checking to update resources.
     *
     * @return the update policy
     */
    public UpdatePolicy getUpdatePolicy() {
        return updatePolicy;
    }

    /**
     * Sets whether to create an application namespace context when
     * launching.
     *
     * @param enabled whether to create an app context on new launches
     */
    public void setCreateAppContext(boolean enabled) {
        createContext = enabled;
    }

    /**
     * Returns true if application namespaces are created.
     *
     * @return whether an application namespace is created
     */
    public boolean isCreateAppContext() {
        return createContext;
    }

    /**
     * Forwards this JVM's HTTP proxy settings as -D options. For example, proxyHost "proxy" and
     * proxyPort "8080" give ["-Dhttp.proxyHost=proxy", "-Dhttp.proxyPort=8080"]. A property that
     * is not set adds nothing.
     */
    protected List<String> getJavaOptions() {
        List<String> r = new ArrayList<>();
        String s = System.getProperty("http.proxyHost");
        if (s != null)
            r.add("-Dhttp.proxyHost=" + s);
        s = System.getProperty("http.proxyPort");
        if (s != null)
            r.add("-Dhttp.proxyPort=" + s);
        
        return r;
    }

    /**
     * Launch the JNLP application specified by the file.
     *
     * @param file the JNLP file to use for launching
     * @throws LaunchException if the application could not be launched
     */
    public void launchViaFork(JNLPFile file) throws LaunchException {
        File javaw = null;
        JREDesc jre = null;
        // jre ends as the last descriptor that has a location. javaw ends as the last
        // bin/javaw.exe found, so the two can come from different descriptors when several JREs
        // are declared.
        for (ResourcesDesc rds : file.getAllResources()) {
            for (JREDesc lJre : rds.getJREs()) {
                if (lJre.getLocation() != null) {
                    jre = lJre;
                    String unpacked = new CacheEntry(lJre.getLocation()).getUnpacked();
                    // The unpacked directory recorded during import must still exist on disk.
                    // Otherwise that JRE yields no javaw.
                    if (unpacked != null 
                            && !unpacked.isEmpty()
                            && new File(unpacked).exists()
                            && new File(unpacked).isDirectory()) {
                        if (new File(unpacked, "bin/javaw.exe").exists()) {
                            javaw = new File(unpacked, "bin/javaw.exe");
                        }
                    }
                }
            }
        }
        // Reports to the handler and throws when no usable javaw was found. Past this point jre is
        // non-null, because javaw is only set after jre is.
        if (javaw == null) {
            throw launchError(new LaunchException(file, null, R("LSFatal"), R("LCLaunching"), R("LJreNotFound"), R("LJreNotConfigured")));
        }
        LaunchInfo launchInfo = createLaunchInfo(file);
        List<String> cp = new ArrayList<>();
        // Climbs the loader chain while each loader can load LaunchMain. If the parent of a
        // successful loader fails, parentCl ends at that failing parent. If all of them succeed,
        // it ends at the topmost loader.
        ClassLoader parentCl = getClass().getClassLoader();
        while (parentCl != null) {
            try {
                parentCl.loadClass(LaunchMain.class.getName());
                if (parentCl.getParent() != null)
                    parentCl = parentCl.getParent();
                else
                    break;
            } catch (ClassNotFoundException e) {
                break;
            }
        }
        // Each class path entry is tried in its own loader over parentCl, and the first entry from
        // which LaunchMain loads ends the search. That entry goes into cp only when Launcher
        // cannot also be loaded through it, so cp may end up empty.
        String[] classPath = System.getProperty("java.class.path")
            .split(File.pathSeparator);
        for (String item: classPath) {
            try (URLClassLoader cl = new URLClassLoader(
                    new URL[]{new File(item).toURI().toURL()}, parentCl)) {
                cl.loadClass(LaunchMain.class.getName());
                try {
                    cl.loadClass(Launcher.class.getName());
                } catch (Exception e) {
                    cp.add(item);
                }
                break;
            } catch (IOException | ClassNotFoundException e) {
                continue;
            }
        }
        {
            // Builds JVM options from the JRE descriptor. For example, initial heap "64m", maximum
            // "512m" and vmargs "-Dx=1" give " -Xms64m -Xmx512m -Dx=1", which splits into three
            // tokens. Every whitespace-separated token becomes a separate argument.
            String args = "";
            String initialHeapSize = jre.getInitialHeapSize();
            if (initialHeapSize != null && !initialHeapSize.isEmpty()) {
                args += " -Xms" + initialHeapSize;
            }
            String maximumHeapSize = jre.getMaximumHeapSize();
            if (maximumHeapSize != null && !maximumHeapSize.isEmpty()) {
                args += " -Xmx" + maximumHeapSize;
            }
            String vmargs = jre.getVmargs();
            if (vmargs != null && !vmargs.isEmpty()) {
                args += " " + vmargs;
            }
            
            List<String> cmd = new ArrayList<>();
            cmd.add(javaw.getPath());
            for (String arg : args.trim().split("\\s+")) {
                // Splitting an empty option string yields one empty token, and this check drops
                // it.
                if (!arg.isEmpty())
                    cmd.add(arg);
            }
            // Final command: the javaw path, the options, then -cp with cp joined by the path
            // separator, then the LaunchMain class name.
            cmd.addAll(Arrays.asList("-cp", String.join(File.pathSeparator, cp), LaunchMain.class.getName()));

            try {
                if (runLaunchMainDirectly) {
                    runLaunchInfoDirectly(launchInfo);
                } else {
                    // The child's stdout and stderr are copied to this process's streams on
                    // separate threads, so the child is not left writing into pipes that nobody
                    // reads.
                    Process process = Runtime.getRuntime().exec(cmd.toArray(new String[0]));
                    new Thread(
                        new StreamCopier(process.getInputStream(), System.out))
                            .start();
                    new Thread(
                        new StreamCopier(process.getErrorStream(), System.err))
                            .start();
                    // The LaunchInfo is serialized onto the child's standard input. Closing the
                    // stream marks its end.
                    try (
                        ObjectOutputStream out = new ObjectOutputStream(
                            new BufferedOutputStream(process.getOutputStream()))){
                        out.writeObject(launchInfo);
                    }
                    try {
                        // Waits up to three seconds and ignores whether the child finished. The
                        // child keeps running after the timeout.
                        process.waitFor(3, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // interrupted while waiting; the child process keeps running
                    }
                }
            } catch (IOException e) {
                throw new LaunchException(e);
            }
            // Ends this JVM with status 0 once the child is started or the direct run returns, so
            // this method never returns normally. The copier threads die with the JVM, so later
            // child output is no longer relayed.
            System.exit(0);
        }
    }

    /**
     * Serializes the LaunchInfo to bytes and swaps System.in, so LaunchMain.main is given the same
     * bytes the forked path writes to the child. The finally block restores the original stream
     * even when main throws.
     */
    private void runLaunchInfoDirectly(LaunchInfo launchInfo)
    throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(launchInfo);
        }
        byte[] bytes = bos.toByteArray();

        InputStream originalIn = System.in;
        try {
            System.setIn(new ByteArrayInputStream(bytes));

            LaunchMain.main(new String[0]);
        } finally {
            System.setIn(originalIn);
        }
    }

    /**
     * Copies one stream to another on its own thread until end of stream. An IOException is logged
     * and ends the copy, and neither stream is closed here.
     */
    static class StreamCopier implements Runnable {

        private InputStream in;
        private OutputStream out;

        StreamCopier(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        @Override
        public void run() {
            try {
                IOUtils.copy(in, out);
            } catch (IOException e) {
                logger.error(e);
            }
        }
    }

    /**
     * Merges the properties of all resource blocks, where a later block overwrites an earlier one
     * with the same key. Collects the local cache path of every JAR, keeping first-seen order and
     * skipping duplicates. The proxy settings are read from the runtime's properties file.
     */
    LaunchInfo createLaunchInfo(JNLPFile file) {
        List<String> classpath = new ArrayList<>();
        Map<String, String> systemProps = new HashMap<>();
        for (ResourcesDesc rds : file.getAllResources()) {
            systemProps.putAll(rds.getPropertiesMap());
            for (JARDesc jd : rds.getJARs()) {
                String localJar = CacheUtil.getCacheFile(jd.getLocation()).toString();
                // A JAR listed in more than one resource block appears on the classpath only once,
                // at its first position.
                if (!classpath.contains(localJar))
                    classpath.add(localJar);
            }
        }
        LaunchInfo ret = new LaunchInfo();
        ret.codebase = file.getCodeBase();
        ret.version = JNLPRuntime.getImplVersion();
        ApplicationDesc application = file.getApplication();
        ret.main = application.getMainClass();
        ret.args = application.getArguments();
        ret.classpath = classpath.toArray(new String[0]);
        // Sent as a flat key/value array built by mapToArray.
        ret.systemProperties = mapToArray(systemProps);
        PropertiesFile props = JNLPRuntime.getProperties();
        // The TreeSet sorts the entries of java.class.path and drops duplicates, so their order
        // here differs from this JVM's own class path.
        ret.proxyConfigClassPath = new TreeSet<>(Arrays.asList(
            System.getProperty("java.class.path").split(File.pathSeparator)))
                .toArray(new String[0]);
        ret.proxyConfigClass = DefaultProxyConfig.class.getName();
        ret.proxyConfigParams = new HashMap<>();
        ret.proxyConfigParams.put("proxyType",
                props.getProperty("proxy.type"));
        ret.proxyConfigParams.put("proxyPacscript",
                props.getProperty("proxy.pacscript"));
        ret.proxyConfigParams.put("proxyHost",
                props.getProperty("proxy.host"));
        ret.proxyConfigParams.put("proxyPort",
                props.getProperty("proxy.port"));
        ret.proxyConfigParams.put("proxyTrace",
                props.getProperty("proxy.trace"));
        return ret;
    }

    /**
     * Flattens the map into an array of alternating keys and values.
     *
     * @param map
     * @return flat array
     */
    public static String[] mapToArray(Map<String, String> map) {
        // A null map gives an empty array. For example, {a=1, b=2} gives [a, 1, b, 2], with pairs
        // in the map's iteration order. An empty map also gives length 0.
        if (map == null)
            return new String[0];

        String arr[] = new String[map.size() * 2];

        int i = 0;
        for (Map.Entry<String, String> e : map.entrySet()) {
            arr[i++] = e.getKey();
            arr[i++] = e.getValue();
        }
        return arr;
    }

    /**
     * Pass an exception to the registered handler, if any.
     */
    private LaunchException launchError(LaunchException ex) {

        // Tells the handler first, then returns the exception so the caller can write "throw
        // launchError(...)".
        if (handler != null)
            handler.launchError(ex);

        return ex;
    }

    /**
     * handle the output of external java runtimes
     */
    private static class StreamEater extends Thread {
        /**
         * Copies another JVM's output to System.out one byte at a time until end of stream.
         * location only appears in the message printed if reading fails.
         */
        private InputStream stream;
        private URL location;

        StreamEater(URL location, InputStream stream) {
            this.stream = new BufferedInputStream(stream);
            this.location = location;
        }

        /**
         * Copies the output of the other JVM to the console.
         */
        public void run() {
            int c;

            try {
                while (true) {
                    c = stream.read();

                    if (c == -1)
                        return;

                    System.out.write(c);
                }
            } catch (IOException ex) {
                System.out.println("IOException while reading output from " +
                        "another JVM (file=" + location + ")");
            }
        }
    }

    /**
     * Deletes all resources associated with the JNLP file from the cache folder.
     * This is typically used while uninstalling or removing an application.
     * This method, however, deletes even those resources that are shared between
     * multiple versions of the JNLP file.
     *
     * @param jnlpFile the JNLP file to remove all associated resources from cache folder
     * @throws Exception
     */
    public void doUninstall(JNLPFile jnlpFile) throws Exception {
        final ResourceTracker tracker = new ResourceTracker(false);

        // remove all icons from cache.
        for (InformationDesc idesc : jnlpFile.getAllInformation()) {
            for (IconDesc icon : idesc.getAllIcons()) {
                // Only icons of kind "default" are removed, the same kind doImport puts into the
                // cache.
                if ("default".equals(icon.getKind())) {
                    CacheUtil.deleteEntry(icon.getLocation());
                }
            }
        }

        List<URL> urls = new ArrayList<>();

        for (ResourcesDesc rsd : jnlpFile.getAllResources()) {
            for (JREDesc jre : rsd.getJREs()) {
                URL location = jre.getLocation();
                if (location != null) {
                    // Remove the unpacked JRE directory
                    CacheEntry entry = new CacheEntry(location);
                    String unpacked = entry.getUnpacked();
                    // The unpacked path is read from the entry and deleted before the entry itself
                    // is removed, since that path is only recorded on the entry.
                    if (unpacked != null && unpacked.length() > 0) {
                        FileUtils.deleteDirectory(new File(unpacked));
                    }
                    CacheUtil.deleteEntry(location);
                    tracker.addResource(location, updatePolicy, VerificationType.ZIP);
                    urls.add(location);
                }
            }
            for (JARDesc jar : rsd.getJARs()) {
                if (jar.getLocation() != null) {
                    CacheUtil.deleteEntry(jar.getLocation());
                }
            }
        }

        // Remove the shortcuts
        URL fileLocation = jnlpFile.getFileLocation();
        // createIcons records shortcut paths on the JNLP file's cache entry, so they are read here
        // before that entry is deleted below. Failed deletions are ignored.
        CacheEntry cacheEntry = new CacheEntry(fileLocation);
        for (String item: cacheEntry.getShortcutLocations()) {
            File f = new File(item);
            if (f.exists()) {
                f.delete();
            }
        }

        // remove the JNLP file itself.
        CacheUtil.deleteEntry(jnlpFile.getFileLocation());
    }

    /**
     * Imports all resources associated with the JNLP file to the cache folder.
     * This is typically used in case of initial install of an application or
     * when an application is updated.
     *
     * @param jnlpFile the JNLP file to download all resources from
     * @throws Exception
     */
    public void doImport(StatusDlg statusDlg, JNLPFile jnlpFile) throws Exception {
        URL url = jnlpFile.getCodeBase();
        if (statusDlg != null) {
            statusDlg.setDownloadLocation(url.getProtocol()+"://"+url.getHost());
            final ResourceTracker tracker = new ResourceTracker(false);

            // import all icons inside the cache.
            for (InformationDesc idesc : jnlpFile.getAllInformation()) {
                for (IconDesc icon : idesc.getAllIcons()) {
                    if ("default".equals(icon.getKind())) {
                        tracker.addResource(icon.getLocation(), UpdatePolicy.IMMEDIATELLY, VerificationType.NONE);
                        File iconFile = CacheUtil.getCacheFile(icon.getLocation());
                        if (iconFile.exists()) {
                            statusDlg.setIcon(new ImageIcon(iconFile.toURI().toURL()));
                        }
                    }
                }
            }
        }
        // A second tracker queues every JRE as a zip and every JAR as a jar, all under this
        // launcher's update policy.
        final ResourceTracker tracker = new ResourceTracker();

        List<URL> urls = new ArrayList<>();

        for (ResourcesDesc rsd : jnlpFile.getAllResources()) {
            for (JREDesc jre : rsd.getJREs()) {
                URL location = jre.getLocation();
                if (location != null) {
                    tracker.addResource(location, updatePolicy, VerificationType.ZIP);
                    urls.add(location);
                }
            }
            for (JARDesc jar : rsd.getJARs()) {
                URL location = jar.getLocation();
                if (jar.getLocation() != null) {
                    tracker.addResource(location, updatePolicy, VerificationType.JAR);
                    urls.add(location);
                }
            }
        }

        // Blocks until the queued downloads finish. When any download failed, only the first error
        // is thrown and nothing is unpacked.
        CacheUtil.waitForResources(tracker, urls.toArray(new URL[0]), jnlpFile.getTitle());
        List<Exception> downloadErrors = tracker.getDownloadErrors();
        if (downloadErrors.size() > 0) {
            throw  downloadErrors.get(0);
        }

        // JREs are unpacked only after every download has succeeded.
        unpackJava(jnlpFile);
    }

    /**
     * Creates the shortcuts declared in the JNLP file, unless the file
     * already lies inside the cache, and records their locations.
     * @param jnlpFile
     * @throws IOException 
     */
    public void createIcons(JNLPFile jnlpFile) throws IOException {
        Shortcut[] shortcut = jnlpFile.getInformation().getShortcut();
        // Does nothing when the file declares no shortcuts.
        if (shortcut.length > 0) {
            URL fileLocation = jnlpFile.getFileLocation();
            // A file: URL that already lies inside the cache makes no shortcuts, so launching the
            // cached copy does not create them again.
            if ("file".equals(fileLocation.getProtocol())) {
                if (CacheUtil.isInsideCache(new File(fileLocation.getPath()))) {
                    return;
                }
            }

            List<String> shortcutLocations = new ArrayList<>();

            CacheEntry cacheEntry = new CacheEntry(fileLocation);
            // Skipped entirely when the entry reports its shortcuts as already created.
            if (!cacheEntry.isShortcutCreated()) {
                try {
                    for (Shortcut item: shortcut) {
                        try {
                            String filePath = CacheUtil.getCacheFile(fileLocation).toString();
                            String name = jnlpFile.getInformation().getTitle();
                            String exeFile = System.getProperty("launch4j.exefile");
                            // COM is initialized for each shortcut. The finally block
                            // uninitializes it only when initialization succeeded, which keeps the
                            // two calls paired.
                            final WinNT.HRESULT hr = Ole32.INSTANCE.CoInitializeEx(null, Ole32.COINIT_MULTITHREADED);
                            String directory = null;
                            try {
                                CreateShortcut shell = new CreateShortcut();
                                // "menu" shortcuts go under the Programs folder and all others
                                // onto the Desktop. A menu spec adds a subfolder, created if
                                // missing. For example, spec "Tools" gives
                                // Programs\Tools\<title>.lnk.
                                directory = shell.getSpecialFolder("menu".equals(item.type) ? "Programs" : "Desktop");
                                if ("menu".equals(item.type) && item.spec != null && item.spec.length() > 0) {
                                    directory += "\\" + item.spec;
                                    File file = new File(directory);
                                    if (!file.exists()) {
                                        file.mkdirs();
                                    }
                                }
                                CreateShortcut.WshShortcut link = shell.createShortcut(directory + "/" + name + ".lnk");
                                System.out.println("create Shortcut "+ directory + "/" + name + ".lnk");


                                // With the launch4j.exefile property set, the shortcut runs that
                                // executable with the quoted cached JNLP path as its argument.
                                // Otherwise it points at the cached JNLP file directly.
                                if (exeFile == null || exeFile.length() == 0) {
                                    link.setTargetPath(filePath);
                                } else {
                                    link.setTargetPath(exeFile);
                                    link.setArguments("\"" + filePath + "\"");
                                }
                                link.save();
                            } finally {
                                if (W32Errors.SUCCEEDED(hr.intValue())) {
                                    Ole32.INSTANCE.CoUninitialize();
                                }
                            }
                            // A path is recorded only after save returned, because any exception
                            // before this point skips to the catch.
                            if (directory != null) {
                                File shortcutFile = new File(directory, name + ".lnk");
                                shortcutLocations.add(shortcutFile.toString());
                            }
                        } catch (Throwable ex) {
                            // Each failed shortcut is reported to the handler, and the loop goes
                            // on with the next one.
                            launchError(new LaunchException(R("LFailedToCreateShortcut"), ex));			
                        }
                    }
                } finally {
                    // The finally block stores whatever locations succeeded, even if the loop
                    // ended early, so doUninstall can still delete them.
                    cacheEntry.setShortcutLocations(shortcutLocations);
                    cacheEntry.store();
                }
            }
        }
    }

    /**
     * For every JRE with a location, unpacks its cached archive unless the directory recorded on
     * its entry still exists. An IOException is rethrown as a RuntimeException.
     */
    private void unpackJava(JNLPFile jnlpFile) {
        for (ResourcesDesc rsd : jnlpFile.getAllResources()) {
            for (JREDesc jre : rsd.getJREs()) {
                URL location = jre.getLocation();
                if (location != null) {
                    CacheEntry entry = new CacheEntry(location);
                    String unpacked = entry.getUnpacked();
                    if (unpacked == null
                            || unpacked.length() == 0
                            || !new File(unpacked).exists()
                            || !new File(unpacked).isDirectory()) {
                        try {
                            entry.setUnpacked(
                                unpackJava(CacheUtil.getCacheFile(
                                    entry.getLocation())).toString());
                            entry.store();
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    // Deletes a directory recorded as trash on the entry and clears the record.
                    // Any failure is ignored, and the record then stays for a later attempt.
                    String trash = entry.getTrash();
                    if (trash != null && !trash.isEmpty()) {
                        try {
                            FileUtils.deleteDirectory(new File(trash));
                            entry.setTrash(null);
                            entry.store();
                        } catch (Exception e) {}
                    }
                }
            }
        }
    }

    /**
     * Unpacks into a sibling directory named after the archive's base name, so cache/jre-8.zip
     * becomes cache/jre-8. If that name is taken, a unique name with prefix "jre" is made with
     * createTempFile, whose file is deleted so the name can become a directory.
     */
    private File unpackJava(File cacheFile) throws IOException {
        File tempf = new File(cacheFile.getParentFile(),
            FilenameUtils.getBaseName(cacheFile.getName()));
        if (tempf.exists()) {
            tempf = File.createTempFile("jre", "", cacheFile.getParentFile());
            tempf.delete();
        }
        tempf.mkdirs();
        String basePath = tempf.getCanonicalPath() + File.separator;
        try (ZipInputStream zin = new ZipInputStream(
                new BufferedInputStream(new FileInputStream(cacheFile)))) {
            ZipEntry e;
            while (null != (e = zin.getNextEntry())) {
                // Directory entries are skipped, because each file's parent directories are
                // created as the file is written.
                if (!e.isDirectory()) {
                    File f = new File(tempf, e.getName());
                    // Rejects any entry whose canonical path falls outside the target, such as
                    // "../x". The separator appended to basePath stops a sibling like "jre-8x"
                    // from passing the prefix test.
                    if (!f.getCanonicalPath().startsWith(basePath)) {
                        throw new IOException("Zip entry is outside of the target directory: " + e.getName());
                    }
                    File parentFile = f.getParentFile();
                    parentFile.mkdirs();
                    try (FileOutputStream out = new FileOutputStream(f)) {
                        IOUtils.copy(zin, out);
                    }
                }
            }
        }
        return tempf;
    }
}
