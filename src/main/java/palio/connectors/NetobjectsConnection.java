package palio.connectors;

import torn.netobjects.Connection;

/**
 * A pooled netobjects client connection of a RemoteConnector. Dedicated mode only sets the flag:
 * the remote side keeps the transaction, and the flag keeps the connection with its thread.
 */
class NetobjectsConnection extends PooledConnection {

    private Connection connection;

    NetobjectsConnection(RemoteConnector connector) {
        super(connector);
    }

    NetobjectsConnection init(Connection connection) {
        // The base state is reset first, then the new connection is attached; returning this lets
        // the pool chain the call.
        super.init();
        this.connection = connection;
        return this;
    }

    Connection getConnection() {
        return connection;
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
        // A reset only clears the flag; the netobjects connection stays open.
        dedicated = false;
    }

    @Override
    protected void closeNormal() {
        connection.close();
    }

    @Override
    protected void closeParaller() {
        // Done like closeNormal, on the caller's thread.
        connection.close();
    }
}
