package netx.jnlp.cache;

import java.net.URL;

import javax.jnlp.DownloadServiceListener;

/**
 * Shows the progress of downloads.
 */
public interface DownloadIndicator {

    /**
     * A listener for the downloads of the given resources.
     */
    DownloadServiceListener getListener(String name, URL[] urls);

    void disposeListener(DownloadServiceListener listener);

    /**
     * Milliseconds between progress updates.
     */
    int getUpdateRate();

    /**
     * Milliseconds to wait before a listener is taken.
     */
    int getInitialDelay();
}
