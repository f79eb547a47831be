package netx.jnlp.cache;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import netx.jnlp.runtime.JNLPRuntime;
import netx.jnlp.util.PropertiesFile;

/**
 * What the cache knows of a cached file, kept in the properties file beside it (.info).
 */
public class CacheEntry {

    private static final String KEY_URL = "url";
    private static final String KEY_LAST_MODIFIED = "lastModified";
    private static final String KEY_LENGTH = "length";
    private static final String KEY_UNPACKED = "unpacked";
    private static final String KEY_TRASH = "trash";
    private static final String KEY_SHORTCUTS = "shortcuts";

    private final URL location;
    private final PropertiesFile properties;

    public CacheEntry(URL location) {
        this.location = location;
        // The .info path is the cached file's path plus the suffix, for example .../a.jar.info.
        this.properties = new PropertiesFile(new File(CacheUtil.getCacheFile(location).getPath() + ".info"));
    }

    public CacheEntry(File cachedFile) {
        this.location = null;
        // This entry has a null location, so only the properties-based methods apply to it, not
        // setDownloaded.
        this.properties = new PropertiesFile(new File(cachedFile.getPath() + ".info"));
    }

    /**
     * The location of the resource; null for an entry made from a cached file.
     */
    public URL getLocation() {
        return location;
    }

    /**
     * The folder the resource (a JRE zip) is unpacked into.
     */
    public String getUnpacked() {
        return properties.getProperty(KEY_UNPACKED);
    }

    public void setUnpacked(String unpacked) {
        set(KEY_UNPACKED, unpacked);
    }

    /**
     * A folder to be deleted: the one a JRE zip was unpacked into before it was downloaded anew.
     */
    public String getTrash() {
        return properties.getProperty(KEY_TRASH);
    }

    public void setTrash(String trash) {
        set(KEY_TRASH, trash);
    }

    private void set(String key, String value) {
        // Null removes the key, so the getter then returns null rather than "".
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
    }

    /**
     * The shortcuts made for the launch file; empty when none.
     */
    public List<String> getShortcutLocations() {
        String shortcuts = properties.getProperty(KEY_SHORTCUTS);
        // Split on newlines, so a location containing a newline reads back as two. The non-empty
        // result is fixed-size.
        return shortcuts == null || shortcuts.isEmpty() ? new ArrayList<>() : Arrays.asList(shortcuts.split("\n"));
    }

    public void setShortcutLocations(List<String> locations) {
        // An empty list stores "", which still counts as created.
        properties.setProperty(KEY_SHORTCUTS, String.join("\n", locations));
    }

    /**
     * True once the shortcut locations were stored, even none.
     */
    public boolean isShortcutCreated() {
        return properties.getProperty(KEY_SHORTCUTS) != null;
    }

    /**
     * Whether the cached copy has the server's Last-Modified time and length.
     */
    boolean isCurrent(long lastModified, long length) {
        // Compared as strings. A missing key never matches, so an entry without a record is always
        // downloaded again.
        return String.valueOf(lastModified).equals(properties.getProperty(KEY_LAST_MODIFIED))
            && String.valueOf(length).equals(properties.getProperty(KEY_LENGTH));
    }

    /**
     * Records a download of the resource with the server's Last-Modified time and length.
     */
    void setDownloaded(long lastModified, long length) {
        // The URL is written alongside the check values, so the .info names its source.
        properties.setProperty(KEY_URL, location.toString());
        properties.setProperty(KEY_LAST_MODIFIED, String.valueOf(lastModified));
        properties.setProperty(KEY_LENGTH, String.valueOf(length));
    }

    /**
     * Writes the entry; nothing while the cache is read-only.
     */
    public void store() throws IOException {
        if (!JNLPRuntime.isCacheReadOnly()) {
            properties.store();
        }
    }
}
