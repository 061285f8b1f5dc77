/*
 * Registers as module "hibernate" and hands out Hibernate sessions from a connector chosen by
 * name. Both public methods go through getConnector, which turns an unknown name or a connector of
 * another type into a PalioException before any session is requested.
 */
package palio.modules;

import java.util.Properties;

import evvotix.modules.PalioParam;

import org.hibernate.Session;

import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.connectors.Connector;
import palio.connectors.hibernate.HibernateConnector;
import palio.modules.core.Module;

import pl.com.torn.evvotix.lang.modules.annotations.PalioParamMeaning;

/**
 * Implements API for Hibernate module.
 */
public class Hibernate extends Module {

    static {
        ModuleManager.registerModule("hibernate", Hibernate.class, 2);
    }

    public Hibernate(Instance instance, Properties parameters) {
        super(instance, parameters);
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    public Session getCurrentSession(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connectorName) throws PalioException {
        // Whatever session the connector returns is passed back unchanged; this module does not
        // open or close it.
        return getConnector(connectorName).getCurrentSession();
    }

    public Session getNewSession(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connectorName) throws PalioException {
        return getConnector(connectorName).getNewSession();
    }

    /**
     * Resolves and checks the connector, so callers get a PalioException naming the connector
     * instead of a RuntimeException or ClassCastException.
     */
    private HibernateConnector getConnector(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connectorName) throws PalioException {
        Connector connector;
        try {
            connector = instance.getConnector(connectorName);
        } catch (RuntimeException e) { // Instance.getConnector refuses an unknown name
            connector = null;
        }
        // Covers both a refused lookup, caught above, and a lookup that returns null.
        if (connector == null) {
            throw new PalioException("No connector defined with name: " + connectorName);
        }
        // Any connector that is not a HibernateConnector is rejected here, so the cast below
        // cannot fail.
        if (!(connector instanceof HibernateConnector)) {
            throw new PalioException("Invalid connector type for name " + connectorName + ". " + HibernateConnector.class.getName() + " is required.");
        }
        return (HibernateConnector) connector;
    }
}
