package palio.util;

import java.util.regex.Pattern;

import palio.Current;
import palio.Instance;
import palio.Logger;
import palio.ObjectExecutionContext;
import palio.pelements.PPage;
import palio.pelements.PSession;

/**
 * Spots SQL parameter values that look like an injection attempt (a quoted tautology, a UNION
 * SELECT, a stacked statement, a comment after a quote, a timing function) and logs them with
 * their context to the "attack" log of the instance. Values are bound as parameters, so nothing
 * is refused: this only reports.
 */
public final class AttackDetection {

    /**
     * Case-insensitive, and find() below matches anywhere in the value. The named group n with the
     * backreference catches "or 1=1" but not "or 1=2".
     */
    private static final Pattern SQL_INJECTION = Pattern.compile(
            "'\\s*(or|and)\\s+('[^']*'|\\d+|\\w+)\\s*(=|<|>|like\\b)"
            + "|\\b(or|and)\\s+(?<n>\\d+)\\s*=\\s*\\k<n>\\b"
            + "|\\bunion\\b(\\s+all)?\\s+select\\b"
            + "|;\\s*(select|insert|update|delete|drop|alter|create|truncate|exec|execute|grant|shutdown)\\b"
            + "|'\\s*(--|#|/\\*)"
            + "|\\b(sleep|pg_sleep|benchmark|dbms_pipe\\.receive_message)\\s*\\("
            + "|\\bwaitfor\\s+delay\\b|\\bxp_cmdshell\\b",
            Pattern.CASE_INSENSITIVE);

    private AttackDetection() {
    }

    /** True when the value looks like SQL injection. */
    public static boolean isSqlInjection(String value) {
        // A null value never counts as an attempt.
        return value != null && SQL_INJECTION.matcher(value).find();
    }

    /** Checks a parameter of the query run within the request of the current. */
    public static void detectSqlInjection(String param, String query, Current current) {
        // Within a request, the client IP is added to the report as well.
        if (isSqlInjection(param))
            report(param, query, current.getSession(), current.getInstance(), current.getPage(), current.getObjectExecutionContext(), current.getClientIP());
    }

    /** Checks a parameter of the query run outside a request (any of the context may be null). */
    public static void detectSqlInjection(String param, String query, PSession session, Instance instance, PPage page, ObjectExecutionContext object) {
        // Outside a request there is no client IP, so the report leaves it out.
        if (isSqlInjection(param))
            report(param, query, session, instance, page, object, null);
    }

    /**
     * Each context part is appended only when present, e.g. "Suspected SQL injection | SessionID 5
     * | ["select ..."] | value [x' or 'a'='a]".
     */
    private static void report(String param, String query, PSession session, Instance instance, PPage page, ObjectExecutionContext object, String clientIP) {
        StringBuilder text = new StringBuilder("Suspected SQL injection");
        if (clientIP != null)
            text.append(" | IP ").append(clientIP);
        if (session != null)
            text.append(" | SessionID ").append(session.getID());
        if (page != null)
            text.append(" | Page ").append(page.getID()).append(" (").append(page.getCode()).append(')');
        if (object != null)
            text.append(" | Object ").append(object.getID()).append(" (").append(object.getCode()).append(')');
        // The whole query and the value go last, inside brackets, as they were given.
        text.append(" | [\"").append(query).append("\"] | value [").append(param).append(']');
        Logger.getLogger(instance, "attack").warn(text.toString());
    }
}
