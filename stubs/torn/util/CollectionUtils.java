// Stand-in for torn.util.CollectionUtils of the torn utility library (no registry serves it).
package torn.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Collection helpers.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * The union of both collections without duplicates: the elements of a, then those of b that
     * are new, in their order.
     */
    public static <T> Collection<T> sum(Collection<? extends T> a, Collection<? extends T> b) {
        LinkedHashSet<T> union = new LinkedHashSet<T>(a);
        union.addAll(b);
        return new ArrayList<T>(union);
    }
}
