package palio.modules;

import java.util.Properties;

import palio.Instance;
import palio.ModuleManager;
import palio.modules.core.Module;

/**
 * Newser module ("newser"): news content kept in the tables N_IMAGES and N_MEDIA of a connector,
 * whose images and media html.media serves. The connector is the module's {@code connector}
 * property, "data" by default.
 */
public class Newser extends Module {

    private static final String VERSION = "1.0.0";

    static {
        ModuleManager.registerModule("newser", Newser.class, 2);
    }

    private final String defaultConnector;

    public Newser(Instance instance, Properties parameters) {
        super(instance, parameters);
        // Only a missing value falls back to "data"; an empty one is kept.
        String connector = getConfigParam("connector");
        defaultConnector = connector != null ? connector : "data";
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    /** The name of the connector that holds the news tables. */
    public String getDefaultConnector() {
        return defaultConnector;
    }
}
