// Stand-in for torn.netobjects.ConnectionListener of the torn netobjects library (no registry serves it).
package torn.netobjects;

/**
 * Told when a server connection opens or closes.
 */
public interface ConnectionListener {

    void connectionEvent(ConnectionEvent e);
}
