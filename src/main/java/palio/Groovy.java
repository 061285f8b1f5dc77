package palio;

/**
 * Entry points for Groovy page scripts and classes: the modules and the Groovy classes of the
 * instance of the current request.
 */
public final class Groovy {

    private Groovy() {
    }

    private static Instance instance() {
        Current current = Instance.getCurrent();
        if (current == null) {
            // Groovy code run outside a request thread fails here rather than getting null.
            throw new IllegalStateException("No current request in this thread");
        }
        return current.getInstance();
    }

    /** The module of that name of the current instance; an unknown name throws IllegalArgumentException. */
    public static Object module(String name) {
        try {
            return instance().getModule(name);
        } catch (PalioException e) {
            // The exception is unchecked so scripts need not declare PalioException; the message
            // and cause are kept.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** The class of that name loaded through the current instance's Groovy engine (Groovy objects and Java classes). */
    public static Class<?> getClass(String className) throws ClassNotFoundException {
        // Unlike ClassMapping.palioToJavaClass, this throws when there is no class or no current
        // request.
        return instance().getGroovyEngine().loadClass(className);
    }
}
