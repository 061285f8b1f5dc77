package palio;

/**
 * Which classes the Groovy code of an instance may reference. Master and standard instances may
 * use every class; the code of a restricted instance may not reach processes, the JVM, files,
 * reflection and class loading, nor the server's own administration.
 */
public final class PalioSecurity {

    /** Class names, or package prefixes ending in '.', denied to restricted instances. */
    private static final String[] RESTRICTED_DENIED = { "java.lang.Runtime", "java.lang.ProcessBuilder", "java.lang.System",
            "java.lang.Thread", "java.lang.ClassLoader", "java.lang.reflect.", "java.lang.invoke.", "java.io.File",
            "java.io.RandomAccessFile", "java.nio.file.", "java.nio.channels.", "sun.", "jdk.internal.", "groovy.lang.GroovyShell",
            "groovy.lang.GroovyClassLoader", "palio.PalioServer", "palio.admin.", "palio.config." };

    private PalioSecurity() {
    }

    public static boolean canReferenceToClass(String className, Instance.InstanceType type) {
        // Everything is allowed for non-restricted types, and so is a null class name.
        if (type != Instance.InstanceType.RESTRICTED || className == null) {
            return true;
        }
        for (String denied : RESTRICTED_DENIED) {
            // Entries ending in '.' match whole packages; the others match the class and its
            // nested classes ("java.lang.Thread$State") but not "java.lang.ThreadLocal".
            if (denied.endsWith(".") ? className.startsWith(denied) : className.equals(denied) || className.startsWith(denied + "$")) {
                return false;
            }
        }
        return true;
    }
}
