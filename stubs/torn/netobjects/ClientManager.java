// Stand-in for torn.netobjects.ClientManager of the torn netobjects library (no registry serves it).
package torn.netobjects;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Opens client connections to one server address.
 */
public class ClientManager {

    private final Logger logger;
    private int socketTimeout;
    private int connectionType;
    private String host;
    private int port;

    public ClientManager(Logger logger) {
        this.logger = logger;
    }

    /**
     * Timeout in ms of connecting and of waiting for an answer (0 = none).
     */
    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    /**
     * 0: sendObject waits for the answer; 1: incoming objects go to a ReceiveHandler.
     */
    public void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
    }

    public void setAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public Connection createConnection() throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), socketTimeout);
            socket.setSoTimeout(socketTimeout);
            Connection connection = new Connection(socket, logger, null, 0);
            connection.open();
            connection.start(connectionType);
            return connection;
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }
}
