/*
 * Stand-in for this project's javax.jnlp.DownloadServiceListener: only the progress call that
 * SimpleDownloadIndicator overrides, which differs from the published interface.
 */
package javax.jnlp;

import java.net.URL;

public interface DownloadServiceListener {
    void downloading(URL url, String version, long readSoFar, long total, float percent);
}
