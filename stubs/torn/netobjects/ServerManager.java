// Stand-in for torn.netobjects.ServerManager of the torn netobjects library (no registry serves it).
package torn.netobjects;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Accepts connections on a port. Each accepted connection is announced to the listeners (event 1)
 * before it starts reading, so a listener can set its ReceiveHandler; its end is announced too
 * (event 2).
 */
public class ServerManager {

    private final Logger logger;
    private final List<ConnectionListener> listeners = new CopyOnWriteArrayList<ConnectionListener>();
    private final Set<Connection> connections = Collections.synchronizedSet(new HashSet<Connection>());
    private int connectionType;
    private int servicePort;
    private int resetCounter;
    private volatile ServerSocket serverSocket;

    public ServerManager(Logger logger) {
        this.logger = logger;
    }

    public void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
    }

    public void addConnectionListener(ConnectionListener listener) {
        listeners.add(listener);
    }

    /**
     * The port to listen on (0 = any free port, see getServicePort after initialize).
     */
    public void setServicePort(int servicePort) {
        this.servicePort = servicePort;
    }

    public int getServicePort() {
        ServerSocket s = serverSocket;
        return s != null ? s.getLocalPort() : servicePort;
    }

    /**
     * After how many objects sent a connection resets its object stream (0: after each one).
     */
    public void setResetCounter(int resetCounter) {
        this.resetCounter = resetCounter;
    }

    public void initialize() throws IOException {
        final ServerSocket s = new ServerSocket(servicePort);
        serverSocket = s;
        Thread acceptor = new Thread("netobjects server " + s.getLocalPort()) {
            @Override
            public void run() {
                while (!s.isClosed()) {
                    try {
                        accepted(s.accept());
                    } catch (Throwable e) {
                        if (!s.isClosed()) logger.log(e);
                    }
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void accepted(Socket socket) {
        Connection connection = new Connection(socket, logger, this, resetCounter);
        connections.add(connection);
        fire(connection, ConnectionEvent.OPENED);
        try {
            connection.start(connectionType);
        } catch (Throwable e) {
            logger.log(e);
            connection.close();
        }
    }

    void closed(Connection connection) {
        if (connections.remove(connection)) fire(connection, ConnectionEvent.CLOSED);
    }

    private void fire(Connection connection, int event) {
        ConnectionEvent e = new ConnectionEvent(connection, event);
        for (ConnectionListener l : listeners) {
            try {
                l.connectionEvent(e);
            } catch (Throwable ex) {
                logger.log(ex);
            }
        }
    }

    public int getConnectionCount() {
        return connections.size();
    }

    /**
     * Stops listening and closes every open connection.
     */
    public void shutdown() {
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException e) {
        }
        List<Connection> open;
        synchronized (connections) {
            open = new ArrayList<Connection>(connections);
        }
        for (Connection c : open) c.close();
    }
}
