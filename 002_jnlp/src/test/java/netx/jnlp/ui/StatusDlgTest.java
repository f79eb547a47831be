/*
 * Opens StatusDlg's error view and checks its message text, its 64-pixel icon and its details
 * dialog. Labels, buttons, tabs and text areas are found by walking the Swing component tree. The
 * details dialog is reached by clicking the button whose text is the statusErrorDetails message,
 * then polling the open windows for a showing ErrDetails. A second showError call with no launch
 * file checks that the launch file tab is dropped. Each window is disposed on the event thread.
 */
package netx.jnlp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Needs a display: run under xvfb-run.
 */
public class StatusDlgTest {

    @Test
    public void errorViewShowsMessageIconAndDetails() throws Exception {
        // Set before the dialog is built so that the English tab titles asserted below can match.
        Locale.setDefault(Locale.ENGLISH);
        StatusDlg dlg = new StatusDlg();
        dlg.showError("Launch failed", "java.io.IOException: gone", "<jnlp/>", "at Main");
        assertTrue(texts(dlg).contains("Launch failed"));
        boolean iconShown = false;
        for (JLabel label : all(dlg, JLabel.class))
            iconShown |= label.getIcon() != null && label.getIcon().getIconWidth() == 64;
        assertTrue(iconShown);

        // Text areas come back in tree order, so the launch file area comes before the exception
        // area.
        ErrDetails details = openDetails(dlg);
        JTabbedPane tabs = all(details, JTabbedPane.class).get(0);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Launch file", tabs.getTitleAt(0));
        assertEquals("Exception", tabs.getTitleAt(1));
        List<JTextArea> areas = all(details, JTextArea.class);
        assertEquals("<jnlp/>", areas.get(0).getText());
        // The exception area gets an EWS version line and a CRLF ahead of the trace argument.
        assertEquals("EWS version:" + StatusDlg.getImplVersion() + "\r\nat Main", areas.get(1).getText());
        assertTrue(texts(details).contains("java.io.IOException: gone"));
        List<String> shown = texts(dlg);
        shown.addAll(texts(details));
        for (String text : shown)
            assertFalse(text, text.contains("!"));
        close(details);

        // A null launch file leaves only the Exception tab.
        dlg.showError("Launch failed", "detail", null, "at Main");
        details = openDetails(dlg);
        tabs = all(details, JTabbedPane.class).get(0);
        assertEquals(1, tabs.getTabCount());
        assertEquals("Exception", tabs.getTitleAt(0));
        close(details);
        close(dlg);
    }

    private static ErrDetails openDetails(StatusDlg dlg) throws InterruptedException {
        for (AbstractButton button : all(dlg, AbstractButton.class))
            if (Messages.str("statusErrorDetails").equals(button.getText()))
                SwingUtilities.invokeLater(button::doClick);
        // Polls up to 100 times, 50 ms apart, so it waits about five seconds before failing.
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows())
                if (w instanceof ErrDetails && w.isShowing())
                    return (ErrDetails) w;
            Thread.sleep(50);
        }
        throw new AssertionError("no details dialog");
    }

    private static void close(Window w) throws Exception {
        SwingUtilities.invokeAndWait(w::dispose);
    }

    private static List<String> texts(Container c) {
        List<String> texts = new ArrayList<>();
        for (JLabel label : all(c, JLabel.class))
            texts.add(label.getText().replace("<html><b>", "").replace("<html>", ""));
        for (AbstractButton button : all(c, AbstractButton.class))
            texts.add(button.getText());
        if (c instanceof java.awt.Dialog)
            texts.add(((java.awt.Dialog) c).getTitle());
        return texts;
    }

    private static <T> List<T> all(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            // The search is depth-first: a match that is itself a Container is still searched, and
            // c itself is never included.
            if (type.isInstance(child))
                found.add(type.cast(child));
            if (child instanceof Container)
                found.addAll(all((Container) child, type));
        }
        return found;
    }
}
