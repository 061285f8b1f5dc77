package palio;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import palio.modules.Text;

/** Messages for the administrator (database state, errors at start), shown by html.info. */
public class UserMessages {

    private static final int MAX_MESSAGES = 100;

    private final List<String[]> messages = new ArrayList<String[]>();

    public void addInfo(String message) {
        add("info", message);
    }

    public void addError(String message) {
        add("error", message);
    }

    public void addError(String message, Throwable ex) {
        add("error", message + ": " + ex);
    }

    private synchronized void add(String kind, String message) {
        // At most 100 messages are kept: the oldest is dropped before a new one is added.
        if (messages.size() == MAX_MESSAGES)
            messages.remove(0);
        // Each entry is {kind, time stamp, text}; the kind becomes the CSS class of its line in
        // print.
        messages.add(new String[] {kind, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), message});
    }

    /** Prints the messages as HTML under the title; with no messages the title is printed only when always is set. */
    public synchronized void print(PrintWriter out, String title, boolean always) {
        if (messages.isEmpty() && !always)
            return;
        out.print("<br/><b>" + title + "</b><br/>");
        for (String[] message : messages) {
            // Only the text is escaped; the kind and the time stamp are set by this class.
            out.print("<span class=\"" + message[0] + "\">" + message[1] + " " + Text.toHTML(message[2]) + "</span><br/>");
        }
    }
}
