/*
 * Watches from a daemon thread that looks for a showing StatusDlg every 20 ms. It records the
 * dialog's title, each label's text or icon width, and whether a progress bar has moved. Each line
 * is kept once, in first-seen order, and appended to the file named by the agent argument. Once an
 * OK button shows, it opens the details, records each tab and then closed, and presses OK.
 */
package netx.jnlp;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import netx.jnlp.ui.ErrDetails;
import netx.jnlp.ui.StatusDlg;

/**
 * A Java agent that writes what the launcher's dialogs show to the file it is given, as a person
 * would see it: the status dialog's title, texts, icon and progress; on an error, the details
 * behind the Details button. Then it presses OK.
 */
public class DialogWatcher {

    /**
     * Shared by all passes, so repeated polls add nothing new; guarded by record's lock.
     */
    private static final Set<String> seen = new LinkedHashSet<>();

    public static void premain(String file) {
        Thread thread = new Thread(() -> {
            try {
                // Any exception prints its stack trace and ends the loop, and watching stops.
                while (true) {
                    for (Window w : Window.getWindows()) {
                        if (w instanceof StatusDlg && w.isShowing()) {
                            watch((StatusDlg) w, file);
                        }
                    }
                    Thread.sleep(20);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static void watch(StatusDlg dlg, String file) throws Exception {
        record(file, "title " + dlg.getTitle());
        for (JLabel label : all(dlg, JLabel.class)) {
            // A label with an icon is recorded by its width, e.g. icon 32, not by its text.
            record(file, label.getIcon() != null ? "icon " + label.getIcon().getIconWidth() : "label " + label.getText());
        }
        for (JProgressBar bar : all(dlg, JProgressBar.class)) {
            // record skips null, so progress is written only once the bar shows a value above 0.
            record(file, bar.isShowing() && bar.getValue() > 0 ? "progress" : null);
        }
        for (AbstractButton ok : all(dlg, AbstractButton.class)) {
            // A showing OK button marks the error state; every button titled Details is clicked on
            // the event thread.
            if (ok.isShowing() && "OK".equals(ok.getText())) {
                for (AbstractButton details : all(dlg, AbstractButton.class)) {
                    if ("Details".equals(details.getText())) {
                        SwingUtilities.invokeLater(details::doClick);
                    }
                }
                ErrDetails errDetails = null;
                while (errDetails == null) {
                    Thread.sleep(20);
                    for (Window w : Window.getWindows()) {
                        if (w instanceof ErrDetails && w.isShowing()) {
                            errDetails = (ErrDetails) w;
                        }
                    }
                }
                JTabbedPane tabs = all(errDetails, JTabbedPane.class).get(0);
                List<JTextArea> areas = all(errDetails, JTextArea.class);
                for (int i = 0; i < tabs.getTabCount(); i++) {
                    // Tab i is paired with the i-th text area found, in component order.
                    record(file, "tab " + tabs.getTitleAt(i) + ": " + areas.get(i).getText());
                }
                // invokeAndWait disposes the details window on the event thread before closed is
                // written.
                SwingUtilities.invokeAndWait(errDetails::dispose);
                record(file, "closed");
                SwingUtilities.invokeLater(ok::doClick);
                // The pause lets the dialog close before a later pass could see its OK button
                // again.
                Thread.sleep(5000);
            }
        }
    }

    private static synchronized void record(String file, String line) throws IOException {
        if (line != null && seen.add(line)) {
            try (FileWriter out = new FileWriter(file, true)) {
                out.write(line + "\n");
            }
        }
    }

    /**
     * Searches depth-first: a match is added before anything inside it, and nested containers are
     * searched too.
     */
    private static <T> List<T> all(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(all((Container) child, type));
            }
        }
        return found;
    }
}
