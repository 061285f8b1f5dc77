/*
 * Wraps one FTP client as a pooled connection; init must follow construction to reset the pooled
 * state and attach the client. Closing logs out and then disconnects if still connected, ignoring
 * every failure, and the parallel variant does this on a daemon thread so the caller does not
 * wait. Dedicated mode and the reset hook do nothing here.
 */
package palio.connectors;

import org.apache.commons.net.ftp.FTPClient;

import palio.PalioException;

/**
 * Implementation of ftp connection.
 */
class FTPConnection extends PooledConnection {

    FTPClient client;

    FTPConnection(FTPConnector connector) {
        super(connector);
    }

    FTPConnection init(FTPClient client) {
        super.init();
        this.client = client;
        return this;
    }

    FTPClient getClient() {
        return client;
    }

    @Override
    protected void setDedicated() throws PalioException {
    }

    @Override
    protected void unsetDedicated() {
    }

    private void close(FTPClient c) {
        try {
            c.logout();
        } catch (Throwable e) {
            if (c.isConnected()) {
                try {
                    c.disconnect();
                } catch (Throwable ioe) {
                }
            }
            return;
        }
        if (c.isConnected()) {
            try {
                c.disconnect();
            } catch (Throwable ioe) {
            }
        }
    }

    @Override
    protected void closeNormal() {
        close(client);
    }

    @Override
    protected void closeParaller() {
        Thread task = new Thread(closingString) {

            // The client is captured when the thread is created, so a later init with a new client
            // does not change which client this thread closes.
            private final FTPClient c = client;

            @Override
            public void run() {
                close(c);
            }
        };
        task.setDaemon(true);
        task.start();
    }

    @Override
    protected void resetExtend() {
    }
}
