package palio.modules.core;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import palio.Instance;

/**
 * Base of the script modules. One object of each module is made per instance by
 * {@link palio.ModuleManager} with the module's configured properties; it is shared by all the
 * threads of the instance, so per-request state belongs in {@code Current}. Every public method of
 * a module is script API, called by name.
 */
public abstract class Module {

    /** The instance this module object belongs to. */
    protected final Instance instance;

    private final Properties parameters;

    public Module(Instance instance, Properties parameters) {
        this.instance = instance;
        // An empty set stands in for null, so getConfigParam never needs a null check.
        this.parameters = parameters != null ? parameters : new Properties();
    }

    /** The configured value of the key, or null when it is not configured. */
    public String getConfigParam(String key) {
        return parameters.getProperty(key);
    }

    public abstract String getVersion();

    /**
     * The public methods of the module (java.lang.reflect.Method objects, sorted by name and
     * arity), without those of Object and of this base class.
     */
    public Object[] getDescription() {
        List<Method> methods = new ArrayList<Method>();
        // getMethods also lists inherited and static public methods, in no fixed order.
        for (Method method : getClass().getMethods()) {
            // Only the methods a subclass adds or overrides are kept; those of Object and Module
            // are skipped.
            if (method.getDeclaringClass() != Object.class && method.getDeclaringClass() != Module.class) {
                methods.add(method);
            }
        }
        // The sort makes the listing stable between runs. Overloads with the same name and arity
        // keep the unspecified order of getMethods.
        methods.sort(Comparator.comparing(Method::getName).thenComparingInt(Method::getParameterCount));
        return methods.toArray();
    }
}
