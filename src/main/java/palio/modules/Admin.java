package palio.modules;

import java.util.Properties;

import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.modules.core.Module;

/**
 * Admin module ("admin"): administration data of the instance. The User module files a new
 * privilege under {@link #getFirstTreeTypeID()}.
 */
public class Admin extends Module {

    private static final String VERSION = "1.0.0";

    static {
        // Registration runs when the class is loaded.
        ModuleManager.registerModule("admin", Admin.class, 2);
    }

    public Admin(Instance instance, Properties parameters) {
        super(instance, parameters);
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    /** The lowest ID of P_TREE_TYPES; a PalioException when the instance has no tree type. */
    public Long getFirstTreeTypeID() throws PalioException {
        Object[] row = instance.getPalioConnector().readLine("select min(ID) from P_TREE_TYPES");
        // min over an empty table gives one row holding null, so both checks are needed.
        if (row == null || row[0] == null) {
            throw new PalioException("No tree type defined in P_TREE_TYPES");
        }
        // Read as Number, since drivers return different Number types for a numeric column.
        return ((Number) row[0]).longValue();
    }
}
