/*
 * Builds a site in a JUnit temporary folder with app.jar holding testapp/Main.class, jre.zip and
 * app.png, and writes launch files into it whose codebase is the codebase field, which can be
 * changed. boot runs the launcher as a separate java process with the fixture's home as user.home.
 * The launched application reports to the out file, which awaitOut polls. serveSlowly switches
 * codebase to an HTTP address, so launch files written afterwards point at the server until a
 * caller sets codebase back.
 */
package netx.jnlp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.junit.rules.TemporaryFolder;

/**
 * A site with an application (testapp.Main), a JRE zip of the javaw.exe stand-in and an icon, a
 * user home, and the launcher started from the packaged jars in a JVM of its own.
 */
class BootFixture {

    final File home;
    final File site;
    final File out;
    /**
     * Written into every launch file by egje. It begins as the site's file URI, e.g.
     * file:/tmp/junit1/site/, and serveSlowly replaces it.
     */
    String codebase;

    BootFixture(TemporaryFolder tmp) throws Exception {
        home = tmp.newFolder("user home");
        site = tmp.newFolder("site");
        out = new File(tmp.getRoot(), "out.txt");
        codebase = site.toURI().toString();
        jar(new File(site, "app.jar"), null, "testapp/Main.class");
        jre(new File(site, "jre.zip"), "");
        Files.copy(new File(testClasses(), "app.png").toPath(), new File(site, "app.png").toPath());
    }

    static File testClasses() throws URISyntaxException {
        // The code source of the test classes, turned into a File through a URI so escaped
        // characters such as %20 are decoded.
        return new File(BootFixture.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    /**
     * A jar of test classes; with a premain class it is a Java agent.
     */
    static File jar(File jar, String premain, String... classes) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (premain != null) {
            manifest.getMainAttributes().putValue("Premain-Class", premain);
        }
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
            for (String name : classes) {
                // Each name is both the entry name and the path under the test classes, so
                // testapp/Main.class keeps its package path inside the jar.
                out.putNextEntry(new JarEntry(name));
                out.write(Files.readAllBytes(new File(testClasses(), name).toPath()));
            }
        }
        return jar;
    }

    /**
     * A JRE zip holding the javaw.exe stand-in, and a note that tells one zip from another.
     */
    static void jre(File zip, String note) throws Exception {
        // Resolved three directories up from the test classes, under stubs/jre/bin.
        File javaw = new File(testClasses(), "../../../stubs/jre/bin/javaw.exe");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("bin/javaw.exe"));
            out.write(Files.readAllBytes(javaw.toPath()));
            out.putNextEntry(new ZipEntry("note.txt"));
            // An empty note gives an empty entry; BootIT tells the second zip apart by reading
            // this entry back.
            out.write(note.getBytes(StandardCharsets.UTF_8));
        }
    }

    File egje(String name) throws IOException {
        // The default launch file has a j2se element with no extra VM arguments, app.jar, and
        // testapp.Main as its main class.
        return egje(name, "", j2se("") + jar("app.jar"), "testapp.Main");
    }

    String j2se(String vmargs) {
        // vmargs is appended right after the out path with no separator, so it must start with a
        // space. The heap sizes reach the application as -Xms32m and -Xmx256m.
        return "<j2se version=\"1.8+\" href=\"jre.zip\" initial-heap-size=\"32m\" max-heap-size=\"256m\""
            + " java-vm-args=\"-Duser.language=en -Dout=" + out + vmargs + "\"/>";
    }

    static String jar(String name) {
        return "<jar href=\"" + name + "\"/><property name=\"key\" value=\"value\"/>";
    }

    /**
     * Writes name.egje into the site, with the extra information and the resources given.
     */
    File egje(String name, String information, String resources, String main) throws IOException {
        // information goes inside the information element after the shortcut, which is how BootIT
        // adds a system-cache element. The arguments one and two are fixed.
        String text = "<jnlp codebase=\"" + codebase + "\">\n"
            + "  <information><title>Test App</title><icon href=\"app.png\"/>\n"
            + "    <shortcut><desktop/><menu submenu=\"Apps\"/></shortcut>" + information + "</information>\n"
            + "  <resources>" + resources + "</resources>\n"
            + "  <application-desc main-class=\"" + main + "\"><argument>one</argument><argument>two</argument></application-desc>\n"
            + "</jnlp>\n";
        File file = new File(site, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Serves the site on 127.0.0.1, each file in four parts a quarter of a second apart, and
     * makes it the codebase.
     */
    HttpServer serveSlowly() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(site, exchange.getRequestURI().getPath());
            // A missing file gets an empty body and a 404; -1 below tells HttpServer there is no
            // body.
            byte[] bytes = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.getResponseHeaders().set("Last-Modified",
                DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(file.lastModified()).atZone(ZoneOffset.UTC)));
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 4; i++) {
                    // Integer division makes the four parts add up to the whole file. For 10 bytes
                    // the offsets are 0, 2, 5, 7 and the lengths are 2, 3, 2, 3.
                    out.write(bytes, i * bytes.length / 4, (i + 1) * bytes.length / 4 - i * bytes.length / 4);
                    out.flush();
                    // Each file thus takes at least a second, long enough for the status dialog's
                    // progress bar to move.
                    Thread.sleep(250);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        codebase = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return server;
    }

    /**
     * The cached copy of a site file under the base dir.
     */
    File cached(File base, String name) {
        // The cache mirrors the site file's absolute path under cache/file. With base /h/.egje and
        // site /t/site, app.jar maps to /h/.egje/cache/file/t/site/app.jar; names under jre point
        // into the unpacked zip.
        return new File(base, "cache/file" + new File(site, name).getAbsolutePath());
    }

    /**
     * Unpacking keeps no run bit; Windows needs none.
     */
    void makeRunnable(File base) {
        cached(base, "jre/bin/javaw.exe").setExecutable(true);
    }

    Result boot(String... args) throws Exception {
        return boot(new ArrayList<>(), args);
    }

    /**
     * Runs the launcher as the README starts it, with the fixture's home as the user's home.
     */
    Result boot(List<String> jvmArgs, String... args) throws Exception {
        // Uses the test JVM's own java. user.language=en keeps messages English for the text
        // assertions, and user.home puts the launcher's base dir under the fixture home.
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
            "-Duser.home=" + home, "-Duser.language=en"));
        // Extra JVM arguments follow the defaults, so a later -Duser.home overrides the fixture's.
        cmd.addAll(jvmArgs);
        cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), "netx.jnlp.runtime.Boot"));
        cmd.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            // Output is read to its end before waiting, so the child never stalls on a full pipe;
            // stderr is merged into it.
            IOUtils.copy(in, output);
        }
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return new Result(process.exitValue(), output.toString("UTF-8"));
    }

    /**
     * Waits for the launched application's report.
     */
    String awaitOut() throws Exception {
        // Polls every 50 ms, up to 200 times (about 10 seconds), until the application has written
        // something; the extra 100 ms lets it finish writing.
        for (int i = 0; i < 200 && out.length() == 0; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
        return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    }

    static class Result {
        final int status;
        final String output;

        Result(int status, String output) {
            this.status = status;
            this.output = output;
        }

        @Override
        public String toString() {
            return "status " + status + ":\n" + output;
        }
    }
}
