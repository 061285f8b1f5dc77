package palio.services.designer;

import java.util.Map;
import java.util.WeakHashMap;

import palio.Instance;

import torn.omea.framework.cache.ConnectableContext;

/**
 * Stand-in for the designer host (not part of this program): it hands out, per instance, a plain
 * context that modules listen to for the designer's changes. The context stays unconnected (no
 * events) until a designer host connects its own context to it.
 */
public final class DesignerServices {

    /**
     * Weak keys: a context goes away once its instance is no longer referenced elsewhere.
     */
    private static final Map<Instance, ConnectableContext> servers = new WeakHashMap<Instance, ConnectableContext>();

    private DesignerServices() {
    }

    /** The designer context of the instance, made on first use. */
    public static synchronized ConnectableContext getPalioDesignerServer(Instance instance) {
        // Synchronized because WeakHashMap is not thread-safe; each instance gets the same context
        // on every call.
        return servers.computeIfAbsent(instance, i -> new ConnectableContext(DesignerServices.class));
    }
}
