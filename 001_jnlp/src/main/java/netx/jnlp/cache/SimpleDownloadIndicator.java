/*
 * Shows download progress in a status dialog: the constructor puts the dialog into progress mode,
 * every download gets this same object as its listener, and each progress report passes the
 * source's protocol and host plus the percentage to the dialog.
 */
package netx.jnlp.cache;

import java.net.URL;

import javax.jnlp.DownloadServiceListener;
import javax.swing.SwingUtilities;

import netx.jnlp.ui.Messages;
import netx.jnlp.ui.StatusDlg;

public class SimpleDownloadIndicator implements DownloadIndicator, DownloadServiceListener {

    private StatusDlg statusDlg;

    public SimpleDownloadIndicator(StatusDlg statusDlg) {
        this.statusDlg = statusDlg;
        statusDlg.showProgress(Messages.str("statusDownloading"));
    }

    @Override
    public DownloadServiceListener getListener(String name, URL[] urls) {
        return this;
    }

    @Override
    public void disposeListener(DownloadServiceListener listener) {
        // don't do anything
    }

    @Override
    public int getUpdateRate() {
        return 150;
    }

    @Override
    public int getInitialDelay() {
        return 300;
    }

    @Override
    public void downloading(URL url, String version, long readSoFar, long total, float percent) {
        // Posted to the Swing event thread, so the dialog is changed there whichever thread
        // reports progress.
        SwingUtilities.invokeLater(() -> {
            this.statusDlg.setDownloadLocation(url.getProtocol() + "://" + url.getHost());
            this.statusDlg.updateProgress(percent);
        });
    }
}
