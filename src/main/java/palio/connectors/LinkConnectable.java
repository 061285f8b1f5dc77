package palio.connectors;

/**
 * A connector that stands for another one (an alias, or the current member of a cluster).
 */
public interface LinkConnectable {

    /**
     * The connector that does the work.
     */
    Connector getConnector();
}
