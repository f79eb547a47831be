/*
 * Keeps a Properties table tied to one file: the first call to any method overridden here reads
 * the file once, and store writes the whole table back. The read is guarded by the loaded flag
 * under the object's lock, so setProperty, remove and store start from the file's contents instead
 * of replacing them.
 */
package netx.jnlp.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Properties kept in a file: read on first use (an absent file gives none), written by store.
 */
public class PropertiesFile extends Properties {

    private static final long serialVersionUID = 1L;

    private final File file;
    private boolean loaded;

    public PropertiesFile(File file) {
        this.file = file;
    }

    private synchronized void loadOnce() {
        if (!loaded) {
            // Set before reading, so a read that fails is not tried again; the
            // IllegalStateException carries the file's path.
            loaded = true;
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    load(in);
                } catch (IOException e) {
                    throw new IllegalStateException(file.toString(), e);
                }
            }
        }
    }

    @Override
    public String getProperty(String key) {
        loadOnce();
        return super.getProperty(key);
    }

    @Override
    public synchronized Object setProperty(String key, String value) {
        loadOnce();
        return super.setProperty(key, value);
    }

    @Override
    public synchronized Object remove(Object key) {
        loadOnce();
        return super.remove(key);
    }

    /**
     * Writes the file, making its folder.
     */
    public void store() throws IOException {
        loadOnce();
        // Uses the absolute path because a bare relative name has no parent; a folder that already
        // exists is fine.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            store(out, null);
        }
    }
}
