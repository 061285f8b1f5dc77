package palio.modules;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import palio.Instance;
import palio.ModuleManager;
import palio.listeners.PalioListener;
import palio.modules.core.Module;

/**
 * SNMP module ("snmp"). It holds the global SNMP listeners (those made without an instance), which
 * register themselves here by name once their engine has started.
 */
public class SNMP extends Module {

    /**
     * Reported by getVersion; this module has no other state of its own to version.
     */
    private static final String VERSION = "1.0.0";

    /** The started global SNMP listeners by name. */
    public static final Map<String, PalioListener> globalListeners = new ConcurrentHashMap<String, PalioListener>();

    static {
        // Scripts reach the module by the name "snmp".
        ModuleManager.registerModule("snmp", SNMP.class, 2);
    }

    public SNMP(Instance instance, Properties parameters) {
        super(instance, parameters);
    }

    @Override
    public String getVersion() {
        return VERSION;
    }
}
