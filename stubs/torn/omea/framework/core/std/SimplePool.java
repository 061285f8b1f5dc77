// Stand-in for torn.omea.framework.core.std.SimplePool of the torn omea framework (no registry serves it).
package torn.omea.framework.core.std;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;

/**
 * A pool whose objects are identified by one key each.
 */
public class SimplePool implements OmeaPool {

    private final String id;

    public SimplePool(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * The identity of one object of a SimplePool.
     */
    public static class Id implements OmeaObjectId {

        private final SimplePool pool;
        private final Object key;

        public Id(SimplePool pool, Object key) {
            this.pool = pool;
            this.key = key;
        }

        @Override
        public SimplePool getPool() {
            return pool;
        }

        public Object getKey() {
            return key;
        }
    }
}
