package netx.jnlp.cache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipFile;

import netx.jnlp.runtime.JNLPRuntime;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Fetches resources into the cache. With prefetch a resource is fetched on a background thread as
 * soon as it is added; without it, only when it is waited for.
 */
public class ResourceTracker {

    private static final Logger logger = LogManager.getLogger(ResourceTracker.class);

    private final boolean prefetch;
    private final List<Resource> resources = new ArrayList<>();

    public ResourceTracker() {
        this(true);
    }

    public ResourceTracker(boolean prefetch) {
        this.prefetch = prefetch;
    }

    /**
     * Registers the resource. IMMEDIATELLY fetches it before returning.
     */
    public void addResource(URL location, UpdatePolicy policy, VerificationType verification) {
        Resource resource = Resource.getResource(location, policy, verification);
        resources.add(resource);
        // Fetched on the caller's thread. If another caller has already started it, this returns
        // without waiting for it.
        if (policy == UpdatePolicy.IMMEDIATELLY) {
            if (resource.start()) {
                download(resource);
            }
        } else if (prefetch) {
            startDownload(resource);
        }
    }

    private void startDownload(Resource resource) {
        if (resource.start()) {
            Thread thread = new Thread(() -> download(resource), "fetch " + resource.getLocation());
            // Daemon, so an unfinished fetch does not keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Starts the fetch of each resource not started yet, and waits until all are fetched or
     * failed, or the time (0: none) is up.
     *
     * @return whether all are fetched or failed
     */
    public boolean waitForResources(URL[] urls, long timeout) throws InterruptedException {
        // One deadline for all the URLs, so the timeout bounds the whole call. For example, 500 ms
        // with three URLs waits at most about 500 ms in total.
        long deadline = timeout == 0 ? 0 : System.currentTimeMillis() + timeout;
        for (URL url : urls) {
            // A URL not added to this tracker gets a Resource with the default policy.
            startDownload(get(url));
        }
        for (URL url : urls) {
            // Returns at the first URL that is still unfinished at the deadline.
            if (!get(url).waitDone(deadline)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the resource is fetched or failed.
     */
    public boolean checkResource(URL url) {
        return get(url).isDone();
    }

    public long getAmountRead(URL url) {
        return get(url).amountRead;
    }

    /**
     * The size of the resource, -1 while unknown.
     */
    public long getTotalSize(URL url) {
        return get(url).size;
    }

    private Resource get(URL url) {
        return Resource.getResource(url, JNLPRuntime.getDefaultUpdatePolicy(), VerificationType.NONE);
    }

    /**
     * Every failed fetch or check of this tracker's resources.
     */
    public List<Exception> getDownloadErrors() {
        List<Exception> errors = new ArrayList<>();
        // Only resources passed to addResource are reported; a URL that was only waited for is
        // not.
        for (Resource resource : resources) {
            if (resource.getError() != null) {
                errors.add(resource.getError());
            }
        }
        return errors;
    }

    /**
     * Fetches the resource into the cache, unless the cached copy is current. A file that fails
     * its check does not replace the cached copy.
     */
    private static void download(Resource resource) {
        Exception error = null;
        try {
            URL location = resource.getLocation();
            File file = CacheUtil.getCacheFile(location);
            // A read-only cache, or NEVER with a cached copy, uses the cache without contacting
            // the server.
            if (JNLPRuntime.isCacheReadOnly() || resource.policy == UpdatePolicy.NEVER && file.exists()) {
                if (!file.exists()) {
                    throw new IOException("Not in the cache: " + location);
                }
                return;
            }
            CacheEntry entry = new CacheEntry(location);
            URLConnection connection = location.openConnection();
            long lastModified = connection.getLastModified();
            long length = connection.getContentLengthLong();
            resource.size = length;
            // No download when both Last-Modified and length match. The stream is still opened and
            // closed so the connection is released.
            if (file.exists() && entry.isCurrent(lastModified, length)) {
                logger.debug("{} is up to date", location);
                connection.getInputStream().close();
                return;
            }
            logger.info("Downloading {}", location);
            // The download goes to .part and is moved in only after the check, so a failed or
            // rejected download never replaces the cached copy.
            File part = new File(file.getPath() + ".part");
            part.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1;) {
                    out.write(buffer, 0, n);
                    resource.amountRead += n;
                }
            }
            try {
                verify(part, resource.verification);
            } catch (Exception e) {
                part.delete();
                throw e;
            }
            String unpacked = entry.getUnpacked();
            // The old unpacked folder no longer matches the new zip, so it is recorded as trash
            // and cleared.
            if (unpacked != null && !unpacked.isEmpty()) {
                entry.setTrash(unpacked);
                entry.setUnpacked(null);
            }
            // REPLACE_EXISTING overwrites the previous cached copy.
            Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Recorded only after the move, so the .info never describes a file that is not in
            // place.
            entry.setDownloaded(lastModified, length);
            entry.store();
        } catch (Exception e) {
            error = e;
        } finally {
            // In finally, so waiters wake on every path, including the early returns with no
            // error.
            resource.finish(error);
        }
    }

    /**
     * ZIP requires a zip, JAR a jar whose entries all read (and verify, when signed).
     */
    private static void verify(File file, VerificationType verification) throws IOException {
        if (verification == VerificationType.ZIP) {
            // Opening is the check: a file that is not a zip throws.
            new ZipFile(file).close();
        } else if (verification == VerificationType.JAR) {
            // true checks signatures. Each entry is verified only as it is read to the end, hence
            // the full read.
            try (JarFile jar = new JarFile(file, true)) {
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                    try (InputStream in = jar.getInputStream(e.nextElement())) {
                        IOUtils.consume(in);
                    }
                }
            }
        }
    }
}
