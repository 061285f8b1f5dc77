package palio.resources;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Texts of the modules' and the server's messages, from the bundle palio/resources/resources.properties. */
public class PResources {

    /**
     * Loaded once, when the class is first used.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("palio.resources.resources");

    public static String get(String key) {
        try {
            return BUNDLE.getString(key);
        } catch (MissingResourceException ex) {
            // A missing key yields the key itself, so callers always get some text.
            return key;
        }
    }

    /** The text with {0} replaced by the argument. */
    public static String get(String key, Object argument) {
        // MessageFormat treats single quotes as escapes, so a text needs '' for a literal
        // apostrophe.
        return MessageFormat.format(get(key), argument);
    }
}
