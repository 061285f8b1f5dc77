package palio;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import palio.modules.core.Module;

/**
 * Registry and per-instance holder of the script modules. A module class registers itself under
 * its name in a static block ({@link #registerModule}); since such a block runs only when the
 * class is loaded, the manager loads the built-in module classes of {@code palio.modules} (those
 * absent from the build are skipped) and the classes named by the {@code class} property of the
 * configured modules. It then makes one object of each registered module for its instance, with
 * that module's configured properties. A module that cannot be built is logged and left out.
 */
public final class ModuleManager {

    /** The module classes of palio.modules that are loaded when present in the build. */
    private static final String[] BUILT_IN = { "Admin", "Bar", "BugBase", "Cache", "Email", "FTP", "Global",
            "Hibernate", "History", "Mail", "Media", "Newser", "Page", "Palio", "SNMP", "Text", "Time", "User", "Util" };

    /**
     * Shared by every manager and guarded by synchronizing on registered; levels is only changed
     * under the same lock.
     */
    private static final Map<String, Class<? extends Module>> registered = new TreeMap<String, Class<? extends Module>>();
    private static final Map<String, Integer> levels = new TreeMap<String, Integer>();

    /**
     * One module object per registered name for this instance, sorted by name.
     */
    private final Map<String, Module> modules = new TreeMap<String, Module>();

    /** Registers a module class under a script name; level is the module's registration level. */
    public static void registerModule(String name, Class<? extends Module> moduleClass, int level) {
        synchronized (registered) {
            registered.put(name, moduleClass);
            levels.put(name, level);
        }
    }

    public ModuleManager(Instance instance, Map<String, Properties> modulesParams) throws PalioException {
        // Loading a class runs its static block, and that block is what registers a built-in
        // module.
        for (String name : BUILT_IN) {
            try {
                Class.forName("palio.modules." + name);
            } catch (ClassNotFoundException e) {
                // not in this build
            } catch (LinkageError e) {
                // A class that is present but fails to link or initialise is logged; the instance
                // still starts.
                Logger.error(instance, "Module class palio.modules." + name + " cannot be loaded: " + e);
            }
        }
        if (modulesParams != null) {
            for (Map.Entry<String, Properties> entry : modulesParams.entrySet()) {
                // Only entries with a class property are loaded here; the others only give
                // properties to modules already registered.
                String className = entry.getValue() != null ? entry.getValue().getProperty("class") : null;
                if (className != null) {
                    loadConfigured(instance, entry.getKey(), className.trim());
                }
            }
        }
        Map<String, Class<? extends Module>> classes;
        synchronized (registered) {
            // Works on a copy so that registrations made while modules are built cannot disturb
            // this loop.
            classes = new TreeMap<String, Class<? extends Module>>(registered);
        }
        for (Map.Entry<String, Class<? extends Module>> entry : classes.entrySet()) {
            String name = entry.getKey();
            Properties params = modulesParams != null ? modulesParams.get(name) : null;
            try {
                // Each module class needs a public (Instance, Properties) constructor; a module
                // with no configuration gets empty Properties, never null.
                modules.put(name, entry.getValue().getConstructor(Instance.class, Properties.class)
                        .newInstance(instance, params != null ? params : new Properties()));
                Logger.debug(instance, "Module " + name + " (level " + levels.get(name) + ") loaded", null);
            } catch (Throwable e) {
                // Logs the constructor's own exception rather than the reflective wrapper.
                Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
                Logger.warn(instance, "Module " + name + " left out: " + cause, null);
                Logger.debug(instance, "Module " + name + " cannot be built", cause);
            }
        }
    }

    /** Loads a configured module class; a Module that does not register itself is registered under the configured name. */
    @SuppressWarnings("unchecked")
    private static void loadConfigured(Instance instance, String name, String className) {
        try {
            // Initialises the class, so its static block registers it before the check below.
            Class<?> moduleClass = Class.forName(className);
            if (!Module.class.isAssignableFrom(moduleClass)) {
                Logger.error(instance, "Module " + name + ": " + className + " is not a module");
                return;
            }
            synchronized (registered) {
                // A class that registered itself keeps its own name; only otherwise is the
                // configured name used, at level 2.
                if (!registered.containsValue(moduleClass)) {
                    // The cast holds because of the isAssignableFrom check above.
                    registerModule(name, (Class<? extends Module>) moduleClass, 2);
                }
            }
        } catch (ClassNotFoundException | LinkageError e) {
            Logger.error(instance, "Module " + name + ": class " + className + " cannot be loaded: " + e);
        }
    }

    /** The module of that name, or null when the instance has none. */
    public Module getModule(String name) {
        return modules.get(name);
    }

    public Map<String, Module> getModules() {
        // Read-only view of the live map, which is filled only in the constructor.
        return Collections.unmodifiableMap(modules);
    }
}
