package palio.modules;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import groovy.lang.Binding;
import groovy.lang.Script;
import org.codehaus.groovy.runtime.InvokerHelper;

import palio.Current;
import palio.Instance;
import palio.Messages;
import palio.ModuleManager;
import palio.ObjectExecutionContext;
import palio.PalioException;
import palio.modules.core.Module;
import palio.pelements.PObject;

/**
 * The core script API ("palio"): request and object parameters of the current request, value
 * conversions, and running stored objects. Parameters live in {@code Instance.getCurrent()}: a
 * name starting with '@' is a local variable of the running object, any other a global parameter
 * of the request (a request parameter or one set by a script).
 */
public class Palio extends Module {

    private static final String VERSION = "8.0.0";

    static {
        // Registered when the class is loaded.
        ModuleManager.registerModule("palio", Palio.class, 2);
    }

    public Palio(Instance instance, Properties parameters) {
        super(instance, parameters);
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    /**
     * Every parameter method needs a request in this thread and throws IllegalStateException
     * without one.
     */
    private static Current current() {
        Current current = Instance.getCurrent();
        if (current == null) {
            throw new IllegalStateException("No current request in this thread");
        }
        return current;
    }

    // ------------------------------------------------------------------ parameters

    /** The value of a parameter (the first one of a multi-valued request parameter), or null. */
    public static Object getParam(String name) {
        return current().getUniversalParam(name);
    }

    /** Sets a parameter to one value (an array is kept whole as that one value). */
    public static void setParam(String name, Object value) {
        current().setUniversalParam(name, value);
    }

    /** All the values of a parameter (an uploaded file is {content, file name, size, content type}). */
    public static Object[] getParamTable(String name) {
        return current().getUniversalParamTable(name);
    }

    /** The parameter as a Long; null when missing or empty. A value that is no number throws NumberFormatException. */
    public static Long getLongParam(String name) {
        Object value = getParam(name);
        // A Number is truncated, e.g. 2.7 gives 2; any other value is read from its text, so ""
        // gives null.
        return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : value == null ? null : toLong(value.toString());
    }

    /** The parameter as a Boolean: true for true, on, 1, y and yes (any case); null when missing or empty. */
    public static Boolean getBooleanParam(String name) {
        Object value = getParam(name);
        // Null or an empty string gives null; a Boolean is returned as it is.
        if (value instanceof Boolean || isNull(value)) {
            return isNull(value) ? null : (Boolean) value;
        }
        String text = value.toString().trim().toLowerCase();
        // Anything else is false, e.g. "no", "2" or "off".
        return text.equals("true") || text.equals("on") || text.equals("1") || text.equals("y") || text.equals("yes");
    }

    /**
     * The parameter as a Date read with format (the instance's date format when null or empty);
     * null when missing or empty. A value that does not fit the format throws IllegalArgumentException.
     */
    public static Date getDateParam(String name, String format) {
        Object value = getParam(name);
        if (value instanceof Date || isNull(value)) {
            return isNull(value) ? null : (Date) value;
        }
        try {
            return toDate(value.toString(), format);
        } catch (PalioException e) {
            // Unchecked, so callers of the parameter methods need not handle PalioException.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** The content of an uploaded file parameter, or null when the parameter holds no binary value. */
    public static byte[] getBinaryParam(String name) {
        Object[] values = getParamTable(name);
        // Only the first value counts, and a text parameter gives null.
        return values != null && values.length > 0 && values[0] instanceof byte[] ? (byte[]) values[0] : null;
    }

    // ------------------------------------------------------------------ tests and conversions

    /** True for null and for an empty string. */
    public static Boolean isNull(Object value) {
        // Only the empty string counts: " " is not null.
        return value == null || value instanceof String && ((String) value).length() == 0;
    }

    public static Boolean isNotNull(Object value) {
        return !isNull(value);
    }

    /** The value as text; a date is written with the instance's date format. */
    public static String toString(Object value) {
        if (value instanceof Date) {
            return dateFormat(null).format((Date) value);
        }
        return value == null ? null : value.toString();
    }

    /** The text as a Long; null for null or blank text. Text that is no number throws NumberFormatException. */
    public static Long toLong(String value) {
        // Long.valueOf refuses "1.5" and "1 000"; only surrounding spaces are trimmed.
        return value == null || value.trim().length() == 0 ? null : Long.valueOf(value.trim());
    }

    /** The text read as a date with format (the instance's date format when null or empty); null for null or blank text. */
    public static Date toDate(String value, String format) throws PalioException {
        if (value == null || value.trim().length() == 0) {
            return null;
        }
        try {
            // Strict parsing refuses a day 32 rather than rolling it into the next month, but
            // parse ignores any text after a match.
            return dateFormat(format).parse(value.trim());
        } catch (ParseException e) {
            throw new PalioException("Not a date of the format " + format + ": " + value, e);
        }
    }

    private static SimpleDateFormat dateFormat(String format) {
        // Without a request there is no instance: the format falls back to dd-MM-yyyy and the zone
        // to the JVM's default.
        Current current = Instance.getCurrent();
        Instance instance = current != null ? current.getInstance() : null;
        if (format == null || format.length() == 0) {
            format = instance != null ? instance.getStringDateFormat() : "dd-MM-yyyy";
        }
        // A new format per call, because SimpleDateFormat must not be shared between threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        dateFormat.setLenient(false);
        if (instance != null) {
            dateFormat.setTimeZone(instance.getTimeZone());
        }
        return dateFormat;
    }

    // ------------------------------------------------------------------ objects

    /** Runs the stored object of that code in the current request and returns its result. */
    public Object object(String code) throws PalioException {
        return object(code, null);
    }

    /** Runs the stored object of that code with parameters in the current request and returns its result. */
    public Object object(String code, Object[] params) throws PalioException {
        // A code without an element and an element without an object both end in Error.NoObject.
        Long id = instance.getElementByCodeCache().getElementByCode(Instance.OBJECT, code);
        PObject object = id != null ? instance.getObject(id) : null;
        if (object == null) {
            throw new PalioException(Messages.getLabel("Error.NoObject"), code);
        }
        return execute(object, params);
    }

    /**
     * Runs an object in the current request: its execution context (parameters, local variables)
     * is pushed on the request's stack for the run. A Groovy script object runs its body, with
     * {@code instance}, {@code current}, {@code args} and {@code out} (the page's writer, so that
     * print and println write to the page) bound; a Groovy class runs its static
     * no-argument {@code run()}. An object in the old Palio language is refused.
     */
    public static Object execute(PObject object, Object[] params) throws PalioException {
        Current current = current();
        Number type = object.getLanguageTypeId();
        // Only language types within the GROOVY range run; a null type is refused as well.
        if (type == null || type.longValue() < PObject.TypeFamily.GROOVY.getIdLowerLimit()
                || type.longValue() > PObject.TypeFamily.GROOVY.getIdUpperLimit()) {
            throw new PalioException("Object " + object.getCode() + " is written in the old Palio language, which this server does not run (type "
                    + type + "); rewrite it in Groovy");
        }
        current.counterCheck();
        // Pushed here and removed in finally, so the stack stays balanced however the run ends.
        current.addObjectExecutionContext(new ObjectExecutionContext(object, params));
        try {
            Class<?> objectClass = object.getGroovyClass();
            if (Script.class.isAssignableFrom(objectClass)) {
                Binding binding = new Binding();
                binding.setVariable("instance", current.getInstance());
                binding.setVariable("current", current);
                // args is null when the object is run through object(code).
                binding.setVariable("args", params);
                // Without a writer, out is left unbound.
                if (current.getWriter() != null) {
                    binding.setVariable("out", current.getWriter()); // print/println go to the page
                }
                // A new script instance with a new binding per run, so runs share no variables.
                return InvokerHelper.createScript(objectClass, binding).run();
            }
            Method run = objectClass.getMethod("run");
            // An instance method run is treated as missing and gives the same message.
            if (!Modifier.isStatic(run.getModifiers())) {
                throw new NoSuchMethodException();
            }
            // The parameters are not passed to a class's run().
            return run.invoke(null);
        } catch (NoSuchMethodException e) {
            throw new PalioException("Object " + object.getCode() + " is neither a script nor a class with a static run() method");
        } catch (InvocationTargetException e) {
            // The cause is unwrapped, so the object's own exception is reported.
            throw PalioException.putException(e.getCause());
        } catch (PalioException | RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw PalioException.putException(e);
        } finally {
            current.removeObjectExecutionContext();
        }
    }
}
