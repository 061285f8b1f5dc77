package palio;

import java.io.Serializable;

/**
 * The checked exception of the whole server. It may carry an HTTP-like code (500 when none is set)
 * and the name of the logger that the error is to be written to.
 */
public class PalioException extends Exception implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Only the int constructors and setCode change this default.
     */
    private int code = 500;
    /**
     * Kept here because getMessage is overridden; setMessage changes what callers see, not the
     * message held by Throwable.
     */
    private String message;
    private String logger;

    public PalioException(String message) {
        super(message);
        this.message = message;
    }

    public PalioException(Throwable cause) {
        super(cause);
        // Falls back to toString for a cause with no message, e.g. a bare NullPointerException
        // gives "java.lang.NullPointerException".
        this.message = cause == null ? null : cause.getMessage() != null ? cause.getMessage() : cause.toString();
    }

    /** A message with an extension (an id, a name) appended to it. */
    public PalioException(String message, Object extension) {
        this(extension == null ? message : message + " " + extension);
    }

    public PalioException(String message, Throwable cause) {
        super(message, cause);
        this.message = message;
    }

    /** An error of the named operation, caused by cause, to be logged to the logger named. */
    public PalioException(String nameForLog, Throwable cause, String loggerName) {
        // Example: ("load", an IOException "disk full") gives "load: disk full"; a null name
        // leaves the message null.
        this(nameForLog == null ? null : cause == null ? nameForLog : nameForLog + ": " + cause.getMessage(), cause);
        this.logger = loggerName;
    }

    public PalioException(int code, String message) {
        this(message);
        this.code = code;
    }

    public PalioException(int code, String nameForLog, Throwable cause) {
        this(nameForLog, cause, null);
        this.code = code;
    }

    /** The exception itself when it already is a PalioException, else one that wraps it. */
    public static PalioException putException(Throwable ex) {
        // An existing PalioException passes through unchanged, keeping its code and logger.
        return ex instanceof PalioException ? (PalioException) ex : new PalioException(ex);
    }

    public static PalioException putException(String nameForLog, Throwable ex, String loggerName) {
        // nameForLog and loggerName are ignored when ex already is a PalioException.
        return ex instanceof PalioException ? (PalioException) ex : new PalioException(nameForLog, ex, loggerName);
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** The name of the logger this error goes to; null for the default one. */
    public String getLogger() {
        return logger;
    }
}
