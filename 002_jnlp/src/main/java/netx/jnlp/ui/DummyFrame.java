/*
 * Undecorated, centered frame that is made visible as soon as it is built. StatusDlg uses it as
 * the owner of its modal dialog and hides and disposes it when the dialog closes.
 */
package netx.jnlp.ui;

import java.awt.Image;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

class DummyFrame extends JFrame {
    private static final long serialVersionUID = 1;

    DummyFrame(String title) {
        super(title);
        setUndecorated(true);
        // center on the screen
        setLocationRelativeTo(null);

        // The three icon files are loaded relative to this class's package, so they must sit
        // beside it on the classpath.
        setIconImages(Arrays.asList(
                new ImageIcon(getClass().getResource("e_ico16.gif")).getImage(),
                new ImageIcon(getClass().getResource("e_ico32.gif")).getImage(),
                new ImageIcon(getClass().getResource("e_ico64.gif")).getImage()));
        setVisible(true);
    }
}
