package palio;

import java.io.IOException;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;

/**
 * Static front of log4j 1.2. Messages of an instance go to its loggers (the map given to its
 * constructor, see {@link Instance#getLogger(String)}); a name the instance has no logger for, or a
 * message with no instance, goes to the log4j logger "evvotix[.instance].name" (a name "evvotix.x"
 * as "evvotix[.instance].x"). Nothing here throws.
 */
public final class Logger {

    /** The name of the general log of the server and of each instance. */
    public static final String MAIN = "evvotix";

    private Logger() {
    }

    /** The logger of the instance (may be null) under the name; never null. */
    public static org.apache.log4j.Logger getLogger(Instance instance, String name) {
        // A logger the instance configured under exactly this name wins over the log4j hierarchy.
        org.apache.log4j.Logger logger = instance != null ? instance.getLogger(name) : null;
        if (logger != null)
            return logger;
        String prefix = instance != null ? MAIN + "." + instance.getName() : MAIN;
        // A leading "evvotix." is dropped so "evvotix.sql" and "sql" name one logger: with
        // instance "a" both give "evvotix.a.sql".
        if (name != null && name.startsWith(MAIN + "."))
            name = name.substring(MAIN.length() + 1);
        // A null name or MAIN itself gives the prefix alone, the general log of the instance or
        // server.
        return org.apache.log4j.Logger.getLogger(name == null || name.equals(MAIN) ? prefix : prefix + "." + name);
    }

    /** The server-wide logger under the name. */
    public static org.apache.log4j.Logger getLogger(String name) {
        return getLogger(null, name);
    }

    /**
     * Every shorthand below writes to the general log, so an instance logger configured as
     * "evvotix" receives these messages.
     */
    private static org.apache.log4j.Logger main(Instance instance) {
        return getLogger(instance, MAIN);
    }

    public static void info(String message) {
        main(null).info(message);
    }

    public static void info(Instance instance, String message) {
        main(instance).info(message);
    }

    public static void debug(String message) {
        main(null).debug(message);
    }

    public static void debug(String message, Throwable ex) {
        main(null).debug(message, ex);
    }

    public static void debug(Instance instance, String message, Throwable ex) {
        main(instance).debug(message, ex);
    }

    public static void warn(String message) {
        main(null).warn(message);
    }

    public static void warn(String message, Throwable ex) {
        main(null).warn(message, ex);
    }

    public static void warn(Instance instance, String message, Throwable ex) {
        main(instance).warn(message, ex);
    }

    public static void error(String message, Throwable ex) {
        main(null).error(message, ex);
    }

    public static void error(Instance instance, String message) {
        main(instance).error(message);
    }

    public static void error(Instance instance, String message, Throwable ex) {
        main(instance).error(message, ex);
    }

    public static void fatal(String message) {
        main(null).fatal(message);
    }

    public static void fatal(Instance instance, String message) {
        main(instance).fatal(message);
    }

    public static void fatal(Instance instance, String message, Throwable ex) {
        main(instance).fatal(message, ex);
    }

    /**
     * Sets up the log4j logger named by the non-null parts among prefix, name and suffix (joined
     * with '.') at the level (trace: DEBUG when level is not given, else INFO); with a file it also
     * writes there, in the pattern (or a default one).
     */
    public static org.apache.log4j.Logger createLogger(String prefix, String name, String suffix, String level, String file, String pattern, boolean trace) {
        StringBuilder full = new StringBuilder();
        // Null parts leave no empty segment: (evvotix, null, sql) gives "evvotix.sql".
        for (String part : new String[] {prefix, name, suffix})
            if (part != null)
                full.append(full.length() > 0 ? "." : "").append(part);
        org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(full.toString());
        // Level.toLevel falls back to the default on a null or unknown level name.
        logger.setLevel(Level.toLevel(level, trace ? Level.DEBUG : Level.INFO));
        if (file != null) {
            try {
                // Appenders add up: a second call for the same name and file writes each message
                // twice.
                logger.addAppender(new FileAppender(new PatternLayout(pattern != null ? pattern : "%d %-5p [%c] %m%n"), file));
            } catch (IOException ex) {
                // The checked IOException is wrapped as unchecked so callers need not declare it.
                throw new IllegalArgumentException("Cannot open log file " + file, ex);
            }
        }
        return logger;
    }
}
