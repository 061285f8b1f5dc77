// Stand-in for torn.netobjects.ReceiveHandler of the torn netobjects library (no registry serves it).
package torn.netobjects;

/**
 * Gets each object that arrives on an asynchronous (server) connection.
 */
public interface ReceiveHandler {

    void objectReceived(Connection conn, Object object);
}
