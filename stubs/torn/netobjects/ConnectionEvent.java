// Stand-in for torn.netobjects.ConnectionEvent of the torn netobjects library (no registry serves it).
package torn.netobjects;

import java.util.EventObject;

/**
 * A server connection opened (event 1) or closed (event 2).
 */
public class ConnectionEvent extends EventObject {

    public static final int OPENED = 1;
    public static final int CLOSED = 2;

    private final int event;

    public ConnectionEvent(Connection source, int event) {
        super(source);
        this.event = event;
    }

    public int getEvent() {
        return event;
    }

    @Override
    public Connection getSource() {
        return (Connection) source;
    }
}
