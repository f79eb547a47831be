/*
 * Modal error-details dialog opened from StatusDlg. A bold caption and the message sit in the top
 * row, tabs holding read-only text fill the middle, and a close button sits at the bottom right.
 * The launch-file tab appears only when launch text is given, while the exception tab is always
 * present.
 */
package netx.jnlp.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

public class ErrDetails extends JDialog {

    private static final long serialVersionUID = 1;

    public ErrDetails(JDialog owner, boolean modal, String msg, String jnlp, String exception) {
        super(owner, modal);
        setSize(550, 450);
        // A null argument centers the dialog on the screen, not on its owner.
        setLocationRelativeTo(null);
        // The version comes from StatusDlg.getImplVersion, so it reads "unknown" or "unspecified"
        // when the package carries no implementation version.
        setTitle(Messages.str("errDetailsTitle") + " - Egje Web Start " + StatusDlg.getImplVersion());

        JPanel p = new JPanel();
        getContentPane().add(p);

        p.setLayout(new GridBagLayout());

        JLabel errLbl = new JLabel("<html><b>" + Messages.str("errDetailsError"));
        p.add(errLbl, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(15, 15, 0, 0), 0, 0));

        // The message is wrapped in HTML, so any markup inside it is rendered rather than shown as
        // text.
        JLabel errDetail = new JLabel("<html>" + msg);
        p.add(errDetail, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(15, 5, 0, 15), 0, 0));

        JTabbedPane tabs = new JTabbedPane();
        // Both null and empty launch text skip this tab.
        if (jnlp != null && jnlp.length() > 0) {
            JTextArea jnlpArea = new JTextArea(jnlp);
            jnlpArea.setEditable(false);
            tabs.add(Messages.str("errDetailsLaunchFile"), new JScrollPane(jnlpArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
        }
        JTextArea xcptArea = new JTextArea(exception);
        xcptArea.setEditable(false);
        tabs.add(Messages.str("errDetailsException"), new JScrollPane(xcptArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
        // The tabs span both columns and take all spare width and height (weights 1, 1), so only
        // this row grows when the dialog is larger than its content.
        p.add(tabs, new GridBagConstraints(0, 1, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 15, 5, 15), 0, 0));

        JButton closeBtn = new JButton(Messages.str("errDetailsClose"));
        p.add(closeBtn, new GridBagConstraints(0, 2, 2, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 15, 15, 15), 0, 0));

        // The close button both hides and disposes the dialog, releasing its native resources, and
        // returns control to StatusDlg's details button.
        closeBtn.addActionListener(e -> {
            setVisible(false);
            dispose();
        });
    }
}
