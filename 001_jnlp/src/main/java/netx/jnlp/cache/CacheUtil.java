package netx.jnlp.cache;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.jnlp.DownloadServiceListener;

import netx.jnlp.runtime.JNLPRuntime;

/**
 * Where resources lie in the cache, and waiting for their download.
 */
public final class CacheUtil {

    private CacheUtil() {
    }

    /**
     * The cached file of a URL: base dir/cache/protocol/host/path, with the characters Windows
     * forbids in names replaced.
     */
    public static File getCacheFile(URL location) {
        String path = location.getProtocol() + "/" + location.getHost() + "/" + location.getPath();
        return new File(new File(JNLPRuntime.getBaseDir(), "cache"), path.replaceAll("[:*?\"<>|]", "_"));
    }

    /**
     * Deletes the cached file of a URL and its .info.
     */
    public static void deleteEntry(URL location) {
        File file = getCacheFile(location);
        // Results are ignored; a file that is already missing is not an error.
        file.delete();
        new File(file.getPath() + ".info").delete();
    }

    public static boolean isInsideCache(File file) {
        try {
            // The trailing separator keeps a sibling such as "cache2" from matching. Canonical
            // paths resolve ".." and links before the comparison.
            String cache = new File(JNLPRuntime.getBaseDir(), "cache").getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(cache);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }

    /**
     * Blocks until each resource is fetched or failed. When not headless and a download indicator
     * is set, its listener shows the progress once the indicator's initial delay is over.
     */
    public static void waitForResources(ResourceTracker tracker, URL[] urls, String title) throws InterruptedException {
        DownloadIndicator indicator = JNLPRuntime.getDefaultDownloadIndicator();
        if (indicator == null || JNLPRuntime.isHeadless()) {
            // A timeout of 0 waits with no limit.
            tracker.waitForResources(urls, 0);
            return;
        }
        // If everything finishes within the initial delay, no listener is ever taken.
        if (tracker.waitForResources(urls, indicator.getInitialDelay())) {
            return;
        }
        DownloadServiceListener listener = indicator.getListener(title, urls);
        try {
            do {
                long read = 0;
                long total = 0;
                for (URL url : urls) {
                    read += tracker.getAmountRead(url);
                    // A size of -1 (unknown) counts as 0 in the total.
                    total += Math.max(0, tracker.getTotalSize(url));
                }
                // For example, 300 bytes read of 1200 gives 25. A zero total gives 0, and the
                // result is capped at 100.
                float percent = total == 0 ? 0 : Math.min(100, read * 100f / total);
                for (URL url : urls) {
                    // Finished resources get no further updates.
                    if (!tracker.checkResource(url)) {
                        listener.downloading(url, null, tracker.getAmountRead(url), tracker.getTotalSize(url), percent);
                    }
                }
            } while (!tracker.waitForResources(urls, indicator.getUpdateRate()));
        } finally {
            // In finally, so the listener is disposed even when the wait is interrupted.
            indicator.disposeListener(listener);
        }
    }
}
