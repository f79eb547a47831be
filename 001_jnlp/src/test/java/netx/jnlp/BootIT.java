/*
 * Runs the launcher end to end. Each test gets a fresh fixture in its own temporary folder, starts
 * the launcher in a child JVM and checks its exit status, its output, the cache under base and the
 * report the application writes. Launch tests import first, so the JRE is fetched and unpacked,
 * then mark the cached javaw.exe runnable. Dialog checks load DialogWatcher as a Java agent,
 * either into the launcher JVM or, through the j2se VM arguments, into the application's JVM.
 */
package netx.jnlp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import netx.jnlp.BootFixture.Result;
import netx.jnlp.runtime.JNLPRuntime;
import netx.jnlp.util.PropertiesFile;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * Each job of the launcher, started as the README starts it. The dialogs need a display: run
 * under xvfb-run.
 */
public class BootIT {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BootFixture f;
    private File base;

    @Before
    public void setUp() throws Exception {
        f = new BootFixture(tmp);
        // The launcher's base dir under the fixture home; BootFixture.cached resolves cache paths
        // against it.
        base = new File(f.home, ".egje");
    }

    /**
     * Checks against toString, so for a Result a failure shows the status and the full output.
     */
    private static void assertContains(Object where, String... texts) {
        for (String text : texts) {
            assertTrue(text + " not in " + where, where.toString().contains(text));
        }
    }

    private List<String> watcher(File seen) throws Exception {
        // The agent jar gets DialogWatcher as Premain-Class, and the seen path becomes the agent
        // argument after the equals sign.
        File jar = BootFixture.jar(new File(tmp.getRoot(), "watcher.jar"), DialogWatcher.class.getName(),
            "netx/jnlp/DialogWatcher.class");
        return Collections.singletonList("-javaagent:" + jar + "=" + seen);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void helpAndVersion() throws Exception {
        Result none = f.boot();
        assertEquals(0, none.status);
        assertContains(none, "Usage: EgjeWebStart [options] <egje file>", "-import", "-uninstall", "-viewer");
        assertEquals(none.output, f.boot("-help").output);
        // Makes sure the test JVM reads a real version, so the -version check below does not
        // compare against unspecified.
        assertNotEquals("unspecified", JNLPRuntime.getImplVersion());
        assertEquals("Egje Web Start version: " + JNLPRuntime.getImplVersion(), f.boot("-version").output.trim());
    }

    @Test
    public void importFetchesAndUnpacksWithoutLaunch() throws Exception {
        Result r = f.boot("-silent", "-import", f.egje("app.egje").getPath());
        assertEquals(r.toString(), 0, r.status);
        // The launch file asks for shortcuts; their failure is reported while the import still
        // exits 0.
        assertContains(r, "Failed to create a shortcut.");
        // The .info beside the cached launch file is in Properties format, where store escapes the
        // colon as \:.
        assertContains(read(new File(f.cached(base, "app.egje") + ".info")), "url=file\\:" + f.site.toURI().getPath());
        assertTrue(f.cached(base, "app.jar").isFile());
        assertTrue(f.cached(base, "jre.zip").isFile());
        assertTrue(f.cached(base, "jre/bin/javaw.exe").isFile());
        assertFalse(f.out.exists());
    }

    @Test
    public void launchRunsTheApplicationInItsJre() throws Exception {
        // A manual proxy in .egjerc reaches the application's default ProxySelector and appears in
        // the proxy line below.
        Files.write(new File(f.home, ".egjerc").toPath(), "proxy.type=manual\nproxy.host=127.0.0.2\nproxy.port=3128\n".getBytes());
        File egje = f.egje("app.egje");
        f.boot("-silent", "-import", egje.getPath());
        f.makeRunnable(base);
        Result r = f.boot("-silent", egje.toURI().toString());
        assertEquals(r.toString(), 0, r.status);
        // -Xms32m and -Xmx256m come from the j2se heap sizes and precede the java-vm-args;
        // codebase is the site's file URI.
        assertEquals("args=one,two\nkey=value\nversion=" + JNLPRuntime.getImplVersion() + "\nrun=true\n"
            + "jvm=[-Xms32m, -Xmx256m, -Duser.language=en, -Dout=" + f.out + "]\n"
            + "proxy=[HTTP @ 127.0.0.2/<unresolved>:3128]\ncodebase=" + f.site.toURI() + "\n", f.awaitOut());
    }

    @Test
    public void dialogsShowProgressAndErrorsUnlessSilent() throws Exception {
        File seen = new File(tmp.getRoot(), "seen.txt");
        HttpServer server = f.serveSlowly();
        try {
            String url = f.egje("app.egje").toURI().toString().replace(f.site.toURI().toString(), f.codebase);
            // Without -silent the status dialog appears, and the watcher in the launcher JVM
            // records it. progress appears because the slow server lets the bar move above 0.
            Result r = f.boot(watcher(seen), "-import", url);
            assertEquals(r.toString(), 0, r.status);
            assertContains(read(seen), "title Starting the application - Egje Web Start " + JNLPRuntime.getImplVersion(),
                "label Downloading the application...", "label http://127.0.0.1", "icon 32", "progress");
            seen.delete();
            // With -silent no dialog appears, so the watcher never writes and the file is not
            // created.
            f.boot(watcher(seen), "-silent", "-import", url);
            assertFalse(seen.exists());
        } finally {
            server.stop(0);
            // Launch files written after this must point at the site again, since the server is
            // gone.
            f.codebase = f.site.toURI().toString();
        }
        File broken = f.egje("broken.egje", "", f.j2se("") + BootFixture.jar("missing.jar"), "testapp.Main");
        Result r = f.boot(watcher(seen), broken.getPath());
        // A missing jar gives status 1 and the error dialog. Its detail tabs hold the launch file
        // text and the exception, headed by the version and a CRLF.
        assertEquals(1, r.status);
        assertContains(read(seen), "label Cannot update the application", "tab Launch file: " + read(broken),
            "tab Exception: EWS version:" + JNLPRuntime.getImplVersion() + "\r\njava.io.FileNotFoundException", "closed");
    }

    @Test
    public void uninstallRemovesOneApplicationOrTheWholeCache() throws Exception {
        File egje = f.egje("app.egje");
        File lnk = tmp.newFile("Test App.lnk");
        // Round one uninstalls the application named by its launch file, round two the whole
        // cache; each round imports again first and recreates the shortcut file at its end.
        for (String[] uninstall : new String[][] { { "-uninstall", egje.getPath() }, { "-uninstall" } }) {
            f.boot("-import", egje.getPath());
            assertTrue(f.cached(base, "app.png").isFile());
            // Loaded before setProperty, so the url and the other entries survive store. The
            // shortcut recorded here is the .lnk that uninstall must delete.
            PropertiesFile info = new PropertiesFile(new File(f.cached(base, "app.egje") + ".info"));
            info.setProperty("shortcuts", lnk.getPath());
            info.store();
            Result r = f.boot(uninstall);
            assertEquals(r.toString(), 0, r.status);
            assertFalse(lnk.exists());
            for (String name : new String[] { "app.egje", "app.egje.info", "app.jar", "jre.zip", "jre", "app.png" }) {
                assertFalse(name, f.cached(base, name).exists());
            }
            lnk.createNewFile();
        }
        assertFalse(base.exists());
    }

    @Test
    public void viewerListsTheCache() throws Exception {
        assertContains(f.boot("-viewer"), "Cache is empty");
        File egje = f.egje("app.egje");
        f.boot("-silent", "-import", egje.getPath());
        String uri = f.site.toURI().toString();
        // Each section lists cached URLs: the launch file under Applications, jre.zip under
        // Resources and app.jar under Jars.
        assertContains(f.boot("-viewer"), "Applications\n-------------\n" + uri + "app.egje\n",
            "Resources\n---------\n" + uri + "jre.zip\n", "Jars\n----\n" + uri + "app.jar\n");
    }

    @Test
    public void clearCacheRunsBeforeTheCommand() throws Exception {
        f.boot("-silent", "-import", f.egje("app.egje").getPath());
        assertContains(f.boot("-cc", "-viewer"), "Cache is empty");
    }

    @Test
    public void verboseAndTraceLogAndDebugSetsSslDebugging() throws Exception {
        String egje = f.egje("app.egje").getPath();
        Result quiet = f.boot("-silent", "-import", egje);
        assertFalse(quiet.output.contains("Base dir:"));
        f.cached(base, "app.jar").delete();
        Result verbose = f.boot("-verbose", "-silent", "-import", egje);
        assertContains(verbose, "Launch file location: " + egje, "Base dir:" + base,
            "INFO  ResourceTracker - Downloading " + f.site.toURI() + "app.jar");
        assertFalse(verbose.output.contains("up to date"));
        assertContains(f.boot("-verbose", "-trace", "-silent", "-import", egje), "DEBUG ResourceTracker - " + f.site.toURI() + "app.jar is up to date");
        // The word after -debug sets the SSL debugging; help makes it print its help text once the
        // https URL is tried.
        assertContains(f.boot("-debug", "help", "-silent", "https://127.0.0.1:9/app.egje"), "print the help messages");
    }

    @Test
    public void systemCacheIsReadOnlyForAPlainLaunch() throws Exception {
        File system = tmp.newFolder("system");
        // system-cache inside information moves the cache to the system folder, so cached and
        // makeRunnable resolve against it.
        File egje = f.egje("app.egje", "<system-cache location=\"" + system + "\"/>", f.j2se("") + BootFixture.jar("app.jar"), "testapp.Main");
        f.boot("-silent", "-import", egje.getPath());
        f.makeRunnable(system);
        Map<String, Long> before = snapshot(system);
        assertTrue(before.containsKey(f.cached(system, "app.jar").getPath()));
        // A plain launch must run from the system cache without writing to it: no file's time or
        // length may change.
        f.boot("-silent", egje.getPath());
        assertContains(f.awaitOut(), "args=one,two");
        assertEquals(before, snapshot(system));

        File missing = new File(tmp.getRoot(), "none");
        // A system cache location that does not exist is reported with the LSystemCacheError text,
        // with its path filled in.
        File bad = f.egje("bad.egje", "<system-cache location=\"" + missing + "\"/>", "", "testapp.Main");
        assertContains(f.boot("-silent", bad.getPath()),
            MessageFormat.format(JNLPRuntime.getMessage("LSystemCacheError"), missing.getPath()));
    }

    /**
     * Maps each file under dir, searched recursively, to lastModified plus length, so a change to
     * either usually shows as a different value.
     */
    private static Map<String, Long> snapshot(File dir) {
        Map<String, Long> files = new TreeMap<>();
        for (File file : FileUtils.listFiles(dir, null, true)) {
            files.put(file.getPath(), file.lastModified() + file.length());
        }
        return files;
    }

    @Test
    public void shortcutLaunchLoadsTheFileAgainFromItsUrl() throws Exception {
        File egje = f.egje("app.egje");
        f.boot("-silent", "-import", egje.getPath());
        f.makeRunnable(base);
        // Only the site's launch file changes. Launching the cached copy fetches it again from its
        // recorded URL, so the application reports one,three.
        String text = read(egje).replace("<argument>two</argument>", "<argument>three</argument>");
        Files.write(egje.toPath(), text.getBytes(StandardCharsets.UTF_8));
        f.boot("-silent", f.cached(base, "app.egje").getPath());
        assertContains(f.awaitOut(), "args=one,three");

        // A cached launch file with an empty .info has no URL to load from; it is refused with
        // RCacheShortcutInvalid and deleted.
        File orphan = new File(f.cached(base, "app.egje").getParentFile(), "orphan.egje");
        Files.write(orphan.toPath(), text.getBytes(StandardCharsets.UTF_8));
        new File(orphan + ".info").createNewFile();
        assertContains(f.boot("-silent", orphan.getPath()), JNLPRuntime.getMessage("RCacheShortcutInvalid"));
        assertFalse(orphan.exists());
    }

    @Test
    public void changedResourcesAreFetchedAndUnpackedAgain() throws Exception {
        File egje = f.egje("app.egje");
        f.boot("-silent", "-import", egje.getPath());
        File oldJre = f.cached(base, "jre");
        // Gives both site resources new content: the jar gets an extra class and the zip gets the
        // note second.
        BootFixture.jar(new File(f.site, "app.jar"), null, "testapp/Main.class", "netx/jnlp/BootIT.class");
        BootFixture.jre(new File(f.site, "jre.zip"), "second");
        f.boot("-silent", "-import", egje.getPath());
        assertTrue(FileUtils.contentEquals(new File(f.site, "app.jar"), f.cached(base, "app.jar")));
        // The old unpacked JRE is removed. The .info of jre.zip names the new directory under
        // unpacked and has no trash entry.
        assertFalse(oldJre.exists());
        PropertiesFile info = new PropertiesFile(new File(f.cached(base, "jre.zip") + ".info"));
        assertEquals("second", read(new File(info.getProperty("unpacked"), "note.txt")));
        assertEquals(null, info.getProperty("trash"));
    }

    @Test
    public void errorsReachTheUser() throws Exception {
        assertContains(f.boot("-silent", f.egje("nojre.egje", "", BootFixture.jar("app.jar"), "testapp.Main").getPath()),
            "Fatal: Launch error: No JRE to run the application was found.");
        File malformed = new File(f.site, "malformed.egje");
        Files.write(malformed.toPath(), "<jnlp><information>".getBytes());
        assertContains(f.boot("-silent", malformed.getPath()), "netx.jnlp.ParseException");
        assertContains(f.boot("-silent", f.egje("broken.egje", "", f.j2se("") + BootFixture.jar("missing.jar"), "testapp.Main").getPath()),
            "java.io.FileNotFoundException", "missing.jar");

        File seen = new File(tmp.getRoot(), "seen.txt");
        // The leading space separates the agent option from the -Dout value in java-vm-args, so
        // here the watcher runs in the application's JVM.
        String agent = " " + watcher(seen).get(0);
        File egje = f.egje("nomain.egje", "", f.j2se(agent) + BootFixture.jar("app.jar"), "testapp.Missing");
        f.boot("-silent", "-import", egje.getPath());
        // Before makeRunnable the cached javaw.exe cannot be started, giving LaunchException with
        // Cannot run program.
        assertContains(f.boot("-silent", egje.getPath()), "LaunchException", "Cannot run program");
        f.makeRunnable(base);
        f.boot("-silent", egje.getPath());
        // Waits up to 200 times 50 ms for the watcher to close the application JVM's error dialog,
        // which has no Launch file tab.
        for (int i = 0; i < 200 && !(seen.exists() && read(seen).contains("closed")); i++) {
            Thread.sleep(50);
        }
        assertContains(read(seen), "label Cannot launch the application",
            "tab Exception: EWS version:" + JNLPRuntime.getImplVersion() + "\r\njava.lang.ClassNotFoundException: testapp.Missing");
        assertFalse(read(seen).contains("tab Launch file"));
    }

    @Test
    public void offlineWorksFromTheCache() throws Exception {
        File egje = f.egje("app.egje");
        f.boot("-silent", "-import", egje.getPath());
        f.makeRunnable(base);
        String url = egje.toURI().toString();
        for (String name : new String[] { "app.egje", "app.jar", "jre.zip" }) {
            new File(f.site, name).delete();
        }
        // With the site files gone an online import fails; -offline uses the cached copies
        // instead, for both import and launch.
        assertContains(f.boot("-silent", "-import", url), "java.io.FileNotFoundException");
        Result imported = f.boot("-silent", "-offline", "-import", url);
        assertEquals(imported.toString(), 0, imported.status);
        assertFalse(imported.output, imported.output.contains("Exception"));
        f.boot("-silent", "-offline", url);
        assertContains(f.awaitOut(), "args=one,two");
    }

    @Test
    public void homeWithoutBaseDirIsReported() throws Exception {
        File home = tmp.newFile("home-file");
        // Given after the fixture's -Duser.home, this value is the one in effect. A plain file as
        // home leaves no place for the base dir, which is reported with the BNoBase text.
        assertContains(f.boot(Collections.singletonList("-Duser.home=" + home), "-silent", "-viewer"),
            JNLPRuntime.getMessage("BNoBase"));
    }
}
