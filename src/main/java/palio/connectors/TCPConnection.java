package palio.connectors;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A pooled TCP socket. Dedicated mode needs nothing from the socket, so it only sets the flag.
 */
class TCPConnection extends PooledConnection {

    private Socket socket;

    TCPConnection(TCPConnector connector) {
        super(connector);
    }

    TCPConnection init(Socket socket) {
        super.init();
        this.socket = socket;
        return this;
    }

    Socket getSocket() {
        return socket;
    }

    InputStream getInputStream() throws IOException {
        // These are the socket's own streams; closing either one closes the socket.
        return socket.getInputStream();
    }

    OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    @Override
    protected void setDedicated() {
        dedicated = true;
    }

    @Override
    protected void unsetDedicated() {
        dedicated = false;
    }

    @Override
    protected void resetExtend() {
        // A reset only clears the flag; the socket stays open.
        dedicated = false;
    }

    @Override
    protected void closeNormal() {
        try {
            // Errors on close are ignored.
            socket.close();
        } catch (IOException e) {
        }
    }

    /**
     * A socket close does not block, so this closes at once like closeNormal.
     */
    @Override
    protected void closeParaller() {
        closeNormal();
    }
}
