package palio;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Short-lived objects of an instance (such as generated images) kept under a random id, for a
 * later request (html.imgbuff) to fetch. An object expires LIFETIME ms after it was put.
 */
public class PBuffer {

    /**
     * 15 * 60 * 1000 = 900000 ms, fifteen minutes.
     */
    public static final long LIFETIME = 15 * 60 * 1000L;

    /** id -> {object, expiry time}, oldest first. */
    private final LinkedHashMap<String, Object[]> entries = new LinkedHashMap<String, Object[]>();

    /** Keeps the object and returns its new id. */
    public synchronized String put(Object object) {
        // Expired objects are dropped only when the buffer is used; nothing removes them between
        // calls.
        purge();
        // A random UUID without its dashes: 32 hex characters.
        String id = UUID.randomUUID().toString().replace("-", "");
        entries.put(id, new Object[] {object, System.currentTimeMillis() + LIFETIME});
        return id;
    }

    /** The object of the id, or null when there is none or it expired. */
    public synchronized Object get(String id) {
        purge();
        Object[] entry = id == null ? null : entries.get(id);
        return entry == null ? null : entry[0];
    }

    /** The number of objects held. */
    public synchronized int size() {
        purge();
        return entries.size();
    }

    private void purge() {
        long now = System.currentTimeMillis();
        for (Iterator<Map.Entry<String, Object[]>> it = entries.entrySet().iterator(); it.hasNext();) {
            // Stops at the first live entry: entries are kept in insertion order with one fixed
            // lifetime, so later ones expire later.
            if ((Long) it.next().getValue()[1] > now)
                break;
            it.remove();
        }
    }
}
