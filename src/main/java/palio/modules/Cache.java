package palio.modules;

import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import palio.Instance;
import palio.ModuleManager;
import palio.modules.core.Module;

/**
 * Cache module ("cache"): a general cache and named user caches of the instance. html.info shows
 * their element counts and clears them.
 */
public class Cache extends Module {

    private static final String VERSION = "1.0.0";

    static {
        ModuleManager.registerModule("cache", Cache.class, 2);
    }

    /**
     * ConcurrentHashMap takes no null key or value, and allows calls from concurrent requests.
     */
    private final Map<Object, Object> general = new ConcurrentHashMap<Object, Object>();
    private final Map<String, Map<Object, Object>> userCaches = new ConcurrentHashMap<String, Map<Object, Object>>();

    public Cache(Instance instance, Properties parameters) {
        super(instance, parameters);
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    /** Empties the general cache. */
    public void clear() {
        general.clear();
    }

    /** Drops the named user cache. */
    public void clear(String cacheName) {
        // An unknown name does nothing.
        userCaches.remove(cacheName);
    }

    /** Empties the general cache and drops every user cache. */
    public void clearAll() {
        general.clear();
        // The two clears are separate steps; a put made between them stays in the general cache.
        userCaches.clear();
    }

    public int getElementCount() {
        return general.size();
    }

    public int getElementCount(String cacheName) {
        Map<Object, Object> cache = userCaches.get(cacheName);
        // An unknown cache counts 0.
        return cache != null ? cache.size() : 0;
    }

    /** The names of the user caches, sorted. */
    public Collection<String> getUserCacheNames() {
        // A sorted copy, which does not show later changes.
        return new TreeSet<String>(userCaches.keySet());
    }
}
