/*
 * Modal status dialog owned by a fresh DummyFrame. A bold status line and a fixed 64-pixel icon
 * sit on white, then comes a one-pixel grey divider, then a bottom area that switches between two
 * cards. showError fills the error card and stores the texts that its details button hands to
 * ErrDetails, while showProgress switches to the location-and-progress card. Because the dialog is
 * modal, setVisible(true) blocks its caller until the dialog is hidden. LaunchMain calls showError
 * and then setVisible(true). Closing the dialog also hides and disposes the owner frame.
 */
package netx.jnlp.ui;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.UIManager;

public class StatusDlg extends JDialog {

    private static final String ERR_DETAIL = "errDetail";
    private static final String PROGRESS_DETAIL = "progressDetail";

    private JLabel statusLabel;
    private JLabel iconLbl;
    /**
     * detailMsg, jnlp and exception are set only by showError and read when the details button is
     * pressed; they are null before that.
     */
    private String detailMsg;
    private String jnlp;
    private String exception;
    private JPanel bottomPanel;
    private JLabel lblLocation;
    private JProgressBar progressBar;

    private static final long serialVersionUID = 1;

    public StatusDlg() {
        // The owner frame is created and shown here, so every StatusDlg brings its own visible
        // DummyFrame.
        super(new DummyFrame("EGJE Web Start"), true);
        setTitle("Egje Web Start " + getImplVersion());
        setResizable(false);
        setSize(600, 180);
        setLocationRelativeTo(null);

        JPanel body = new JPanel();
        body.setLayout(new GridBagLayout());

        JPanel top = new JPanel();
        // Rows of the body split spare height by weight: top 1, divider 0, bottom 2. For example,
        // 90 spare pixels give 30 to the top and 60 to the bottom.
        body.add(top, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        top.setBackground(Color.WHITE);
        top.setLayout(new GridBagLayout());

        statusLabel = new JLabel();
        statusLabel.setFont(new Font(statusLabel.getFont().getName(), Font.BOLD, 15));
        top.add(statusLabel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 15, 0, 0), 0, 0));
        iconLbl = new JLabel();
        top.add(iconLbl, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 20), 0, 0));
        // Setting all three sizes to 64 by 64 keeps the status text from moving when an icon is
        // set or changed.
        iconLbl.setMinimumSize(new Dimension(64, 64));
        iconLbl.setMaximumSize(new Dimension(64, 64));
        iconLbl.setPreferredSize(new Dimension(64, 64));

        JPanel line = new JPanel();
        line.setSize(100, 1);
        line.setPreferredSize(new Dimension(100, 1));
        line.setMaximumSize(new Dimension(1, 100));
        line.setBackground(new Color(0xa0a0a0));
        body.add(line, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        bottomPanel = new JPanel();
        bottomPanel.setLayout(new CardLayout());
        // CardLayout shows the first card added, so the error buttons are visible until
        // showProgress switches cards.
        bottomPanel.add(createErrDetail(), ERR_DETAIL);
        bottomPanel.add(createProgressDetail(), PROGRESS_DETAIL);

        body.add(bottomPanel, new GridBagConstraints(0, 2, 1, 1, 1, 2, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        getContentPane().add(body);
        // Closing the dialog disposes it, and the listener then hides and disposes the owner frame.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                dispose();
                getOwner().setVisible(false);
                getOwner().dispose();
            }
        });
    }

    private JPanel createErrDetail() {
        JPanel errDetails = new JPanel();
        GridBagLayout mgr = new GridBagLayout();
        // Column 0 and row 0 are empty and take the spare space, which pushes both buttons to the
        // bottom right.
        mgr.columnWeights = new double[]{.1, 0, 0};
        mgr.rowWeights = new double[]{.1, 0};
        errDetails.setLayout(mgr);

        JButton okBtn = new JButton(Messages.str("statusOK"));
        // OK closes this dialog and also hides and disposes the owner frame.
        okBtn.addActionListener(e -> {
            setVisible(false);
            dispose();
            getOwner().setVisible(false);
            getOwner().dispose();
        });
        JButton detailBtn = new JButton(Messages.str("statusErrorDetails"));
        // Opens a modal ErrDetails with the texts saved by the last showError call; before that
        // call all three are null.
        detailBtn.addActionListener(e -> new ErrDetails(this, true, detailMsg, jnlp, exception).setVisible(true));
        errDetails.add(okBtn, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 15, 7), 0, 0));
        errDetails.add(detailBtn, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 15, 15), 0, 0));
        return errDetails;
    }

    private JPanel createProgressDetail() {
        JPanel pane = new JPanel();
        GridBagLayout mgr = new GridBagLayout();
        mgr.columnWeights = new double[]{0, 1, 0};
        pane.setLayout(mgr);

        JButton cancelBtn = new JButton(Messages.str("statusCancel"));
        // Cancel only hides the dialog, which releases a caller blocked in setVisible(true). It
        // does not dispose the dialog or its owner.
        cancelBtn.addActionListener(e -> setVisible(false));

        JLabel loc = new JLabel(Messages.str("statusLocation"));

        lblLocation = new JLabel();
        // Clears only the bold bit and keeps any other style bits of the current font.
        lblLocation.setFont(lblLocation.getFont().deriveFont(lblLocation.getFont().getStyle() & ~Font.BOLD));

        // This changes a global look-and-feel default. It must be set before the bar is created,
        // and it also affects progress bars created later elsewhere.
        UIManager.put("ProgressBar.foreground", new Color(0x06b025));
        progressBar = new JProgressBar();
        progressBar.setMaximum(1000);
        progressBar.setStringPainted(true);
        // The blank string replaces the default percentage text, so no number is painted on the
        // bar.
        progressBar.setString("  ");

        pane.add(loc, new GridBagConstraints(0, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 15, 0, 0), 0, 0));
        pane.add(lblLocation, new GridBagConstraints(1, 0, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 15), 0, 0));
        pane.add(progressBar, new GridBagConstraints(0, 1, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 15, 15, 5), 0, 0));
        pane.add(cancelBtn, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 15, 15), 0, 0));
        return pane;
    }

    public void setStatusMsg(String statusMsg) {
        statusLabel.setText(statusMsg);
    }

    public void setIcon(Icon icon) {
        iconLbl.setIcon(icon);
    }

    public void setDownloadLocation(String location) {
        lblLocation.setText(location);
    }

    public static String getImplVersion() {
        // Reads the package's Implementation-Version. It returns "unknown" when no package is
        // found and "unspecified" when the package has no version.
        Package pack = Package.getPackage(StatusDlg.class.getPackage().getName());
        String implVersion = pack != null ? pack.getImplementationVersion() : "unknown";
        if (implVersion == null) {
            implVersion = "unspecified";
        }
        return implVersion;
    }

    public void showError(String statusMsg, String detailMsg, String jnlp, String exception) {
        statusLabel.setText(statusMsg);
        this.detailMsg = detailMsg;
        this.jnlp = jnlp;
        // The stored exception text gets a version line prepended, so ErrDetails always shows the
        // version first.
        this.exception = "EWS version:" + getImplVersion() + "\r\n" + exception;
        // The image is loaded relative to this class's package.
        setIcon(new ImageIcon(StatusDlg.class.getResource("exclamation-mark-red-th.png")));
        ((CardLayout) bottomPanel.getLayout()).show(bottomPanel, ERR_DETAIL);
    }

    public void showProgress(String statusMsg) {
        statusLabel.setText(statusMsg);
        ((CardLayout) bottomPanel.getLayout()).show(bottomPanel, PROGRESS_DETAIL);
    }

    // progress is given in percent, the bar runs from 0 to 1000
    public void updateProgress(float percent) {
        // For example, 42.57 percent gives 425 after truncation. The bar's model clamps values to
        // its 0 to 1000 range, so 150 percent shows a full bar.
        progressBar.setValue((int) (percent * 10));
    }
}
