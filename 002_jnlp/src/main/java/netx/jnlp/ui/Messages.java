/*
 * Looks up UI strings from a resource bundle chosen by the default locale, caching one bundle per
 * locale. A missing key or bundle gives a marked placeholder instead of an exception.
 */
package netx.jnlp.ui;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
    /**
     * This field is not final; changing it affects only locales that have not yet been cached.
     */
    protected static String BUNDLE_NAME = "netx.jnlp.ui.messages";
    private static final Map<Locale, ResourceBundle> rbs = new HashMap<Locale, ResourceBundle>();

    public static String str(String key) {
        Locale locale = Locale.getDefault();
        // A default language of "cs" is served from the root bundle.
        if ("cs".equals(locale.getLanguage()))
            locale = Locale.ROOT;
        try {
            return getRB(locale).getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }

    private static ResourceBundle getRB(Locale locale) {
        ResourceBundle resourceBundle = rbs.get(locale);
        if (resourceBundle == null) {
            resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME, locale);
            rbs.put(locale, resourceBundle);
        }
        return resourceBundle;
    }
}
