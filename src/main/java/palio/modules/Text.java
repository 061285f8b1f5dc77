package palio.modules;

import java.util.Properties;

import palio.Instance;
import palio.ModuleManager;
import palio.modules.core.Module;

/**
 * Text module ("text"): escaping and replacing in strings.
 */
public class Text extends Module {

    private static final String VERSION = "1.0.0";

    static {
        ModuleManager.registerModule("text", Text.class, 2);
    }

    public Text(Instance instance, Properties parameters) {
        super(instance, parameters);
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    /** The text with the HTML special characters (&amp; &lt; &gt; &quot; ') escaped; null for null. */
    public static String toHTML(String text) {
        if (text == null) {
            return null;
        }
        // The 16 spare chars leave room for a few entities before the builder has to grow.
        StringBuilder html = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A single pass over the input, so an ampersand written as part of an entity is never
            // escaped a second time.
            switch (c) {
            case '&': html.append("&amp;"); break;
            case '<': html.append("&lt;"); break;
            case '>': html.append("&gt;"); break;
            case '"': html.append("&quot;"); break;
            case '\'': html.append("&#39;"); break;
            default: html.append(c);
            }
        }
        return html.toString();
    }

    /** The text with every occurrence of what replaced by with (nothing for a null with); src itself when src or what is null or what is empty. */
    public static String replace(String src, String what, String with) {
        // An empty what must be caught here, because String.replace("", "x") on "ab" gives
        // "xaxbx".
        if (src == null || what == null || what.length() == 0) {
            return src;
        }
        // A null with deletes every occurrence, e.g. ("a-b-c", "-", null) gives "abc".
        return src.replace(what, with == null ? "" : with);
    }
}
