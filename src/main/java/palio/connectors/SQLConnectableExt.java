package palio.connectors;

/**
 * An SQL connector that can also pin one connection to the calling thread for a transaction.
 */
public interface SQLConnectableExt extends SQLConnectable, DedicatedConnectionSupport {
}
