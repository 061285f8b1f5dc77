package palio.compiler;

/**
 * Stand-in for the method caller of the old Palio page language: only its per-thread "try
 * handling" switch, which a caller turns on around a run whose errors it handles itself (so they
 * are to be thrown to it rather than written to the page). Calls nest.
 */
public final class MethodCaller {

    private static final ThreadLocal<int[]> depth = ThreadLocal.withInitial(() -> new int[1]);

    private MethodCaller() {
    }

    public static void enableTryHandling() {
        depth.get()[0]++;
    }

    public static void disableTryHandling() {
        int[] d = depth.get();
        if (d[0] > 0) {
            d[0]--;
        }
    }
}
