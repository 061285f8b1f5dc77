// Stand-in for torn.netobjects.Connection of the torn netobjects library (no registry serves it).
package torn.netobjects;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Java object streams over one TCP socket. A synchronous connection (type 0, a client's) answers
 * sendObject with the object the peer sends back. An asynchronous one (type 1, a server's) only
 * writes in sendObject, while a reader thread passes each incoming object to the ReceiveHandler.
 * The output stream forgets the objects it sent (ObjectOutputStream.reset) after every resetCounter
 * objects (0 or 1: after each one), so a changed object is sent again in full.
 * Only classes of java.*, palio.* and torn.* (and primitive arrays) are read from the network.
 */
public class Connection {

    private static final ObjectInputFilter FILTER = ObjectInputFilter.Config.createFilter("java.**;palio.**;torn.**;!*");

    private final Socket socket;
    private final Logger logger;
    private final ServerManager server;
    private final int resetCounter;
    private final AtomicBoolean closed = new AtomicBoolean();
    private volatile ObjectOutputStream out;
    private volatile ObjectInputStream in;
    private volatile ReceiveHandler handler;
    private volatile boolean asynchronous;
    private int written;

    Connection(Socket socket, Logger logger, ServerManager server, int resetCounter) {
        this.socket = socket;
        this.logger = logger;
        this.server = server;
        this.resetCounter = resetCounter;
    }

    /**
     * Opens the streams; the output header is flushed first, so both ends can open at once.
     */
    void open() throws IOException {
        ObjectOutputStream o = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        o.flush();
        out = o;
        ObjectInputStream i = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
        i.setObjectInputFilter(FILTER);
        in = i;
    }

    /**
     * Type 1: starts the reader thread (which opens the streams if not yet open); type 0: opens.
     */
    void start(int connectionType) throws IOException {
        if (connectionType != 1) {
            if (in == null) open();
            return;
        }
        asynchronous = true;
        Thread reader = new Thread(this::read, "netobjects connection " + socket.getRemoteSocketAddress());
        reader.setDaemon(true);
        reader.start();
    }

    public void setReceiveHandler(ReceiveHandler handler) {
        this.handler = handler;
    }

    /**
     * Writes the object; on a synchronous connection waits (up to the socket timeout) for the
     * answer and returns it, otherwise returns null. A failure closes the connection.
     */
    public synchronized Object sendObject(Object object) throws IOException {
        if (closed.get() || out == null) throw new IOException("Connection not open");
        try {
            out.writeObject(object);
            out.flush();
            if (++written >= resetCounter) {
                out.reset();
                written = 0;
            }
            return asynchronous ? null : in.readObject();
        } catch (IOException e) {
            close();
            throw e;
        } catch (ClassNotFoundException e) {
            close();
            throw new IOException(e);
        }
    }

    private void read() {
        try {
            if (in == null) open();
            while (!closed.get()) {
                Object object = in.readObject();
                if (handler == null) {
                    logger.log("No receive handler: object dropped");
                } else {
                    try {
                        handler.objectReceived(this, object);
                    } catch (Throwable e) {
                        logger.log(e);
                    }
                }
            }
        } catch (EOFException e) {
            // the peer closed the connection
        } catch (Throwable e) {
            if (!closed.get()) logger.log(e);
        } finally {
            close();
        }
    }

    /**
     * Closes the socket once; a server connection then tells its ServerManager (event 2).
     */
    public void close() {
        if (!closed.compareAndSet(false, true)) return;
        try {
            socket.close();
        } catch (IOException e) {
        }
        if (server != null) server.closed(this);
    }
}
