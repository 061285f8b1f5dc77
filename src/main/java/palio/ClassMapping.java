package palio;

/**
 * Maps the Palio name of a class (the code of a Groovy object in P_OBJECTS) to the Java class
 * compiled from it by the Groovy engine of the current instance.
 */
public final class ClassMapping {

    private ClassMapping() {
    }

    /** The class of the Groovy object of that code, or null when there is none (or no current instance). */
    public static Class<?> palioToJavaClass(String palioClassName) {
        // Outside a request this gives null rather than throwing, unlike Groovy.getClass.
        Current current = Instance.getCurrent();
        if (current == null || palioClassName == null) {
            return null;
        }
        try {
            return current.getInstance().getGroovyEngine().loadClass(palioClassName);
        } catch (ClassNotFoundException | LinkageError | RuntimeException e) {
            Logger.getLogger(current.getInstance(), "compiler").debug("No class for " + palioClassName + ": " + e);
            return null;
        }
    }
}
