package palio;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes an execution error into the page output (see {@link Current#writeError}). {@link #HTML}
 * is the formatter of HTML pages.
 */
public interface ErrorFormatter {

    /** Writes the message and the exception's stack trace (exception may be null). */
    void writeError(PrintWriter out, String message, Throwable exception);

    /** Writes the message and the error text (error may be null). */
    void writeError(PrintWriter out, String message, String error);

    /** Errors as an HTML block, the texts escaped. */
    ErrorFormatter HTML = new ErrorFormatter() {

        public void writeError(PrintWriter out, String message, Throwable exception) {
            String trace = null;
            if (exception != null) {
                StringWriter buffer = new StringWriter();
                // printStackTrace includes the causes.
                exception.printStackTrace(new PrintWriter(buffer));
                trace = buffer.toString();
            }
            write(out, message, trace, true);
        }

        public void writeError(PrintWriter out, String message, String error) {
            write(out, message, error, false);
        }

        private void write(PrintWriter out, String message, String detail, boolean pre) {
            // The label is printed unescaped; only the message and detail are escaped.
            out.print("<div class=\"evvotix-error\"><b>" + Messages.getLabel("Error.Name") + "</b>: ");
            out.print(escape(message));
            // The pre block keeps the trace's line breaks; a plain error text follows a line
            // break.
            if (detail != null)
                out.print(pre ? "<pre>" + escape(detail) + "</pre>" : "<br/>" + escape(detail));
            out.println("</div>");
            // The error is flushed so it reaches the client even if the page stops here.
            out.flush();
        }

        private String escape(String text) {
            // "&" is replaced first so the entities added after are not escaped again: "<" becomes
            // "&lt;", not "&amp;lt;".
            return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }
    };
}
