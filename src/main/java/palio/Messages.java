package palio;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Texts of the server's error labels, from the bundle palio/messages.properties. */
public class Messages {

    /**
     * Loaded once when the class is initialised; a missing bundle makes the class fail to load,
     * not getLabel.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("palio.messages");

    /** The text of the label, or the key itself when the bundle has none. */
    public static String getLabel(String key) {
        try {
            return BUNDLE.getString(key);
        } catch (MissingResourceException ex) {
            return key;
        }
    }
}
