package palio.admin;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps track of the classes compiled at run time (Groovy objects), weakly, so that the number of
 * those still loaded shows whether old versions are released after recompilation.
 */
public final class PermanentGenerationMonitor {

    /**
     * Weak keys, so tracing never keeps a class loaded; synchronized because a WeakHashMap is not
     * thread-safe.
     */
    private static final Map<Class<?>, Boolean> traced = Collections.synchronizedMap(new WeakHashMap<Class<?>, Boolean>());

    private PermanentGenerationMonitor() {
    }

    public static void traceClass(Class<?> compiledClass) {
        // Null is ignored.
        if (compiledClass != null) {
            traced.put(compiledClass, Boolean.TRUE);
        }
    }
}
