// Stand-in for torn.omea.utils.JavaUtils of the torn omea framework (no registry serves it).
package torn.omea.utils;

/**
 * Small Java helpers.
 */
public final class JavaUtils {

    private JavaUtils() {
    }

    /**
     * True for null, "" and blank text.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
