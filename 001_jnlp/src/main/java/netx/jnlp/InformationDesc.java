package netx.jnlp;

/**
 * The information element of a launch file.
 */
public class InformationDesc {

    /**
     * The trimmed text of the last title element, or null when there is none.
     */
    private final String title;
    private final IconDesc[] icons;
    /**
     * One entry per child element of every shortcut element, in file order.
     */
    private final Shortcut[] shortcut;
    private final String systemCacheLocation;

    public InformationDesc(String title, IconDesc[] icons, Shortcut[] shortcut, String systemCacheLocation) {
        this.title = title;
        this.icons = icons;
        this.shortcut = shortcut;
        this.systemCacheLocation = systemCacheLocation;
    }

    public String getTitle() {
        return title;
    }

    public IconDesc[] getAllIcons() {
        return icons;
    }

    public Shortcut[] getShortcut() {
        return shortcut;
    }

    /**
     * The location of the system cache, or null when the file names none.
     */
    public String getSystemCacheLocation() {
        return systemCacheLocation;
    }
}
