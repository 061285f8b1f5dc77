package palio.connectors;

import java.sql.Connection;
import java.sql.SQLException;

import palio.PalioException;

/**
 * A pooled JDBC connection. In dedicated mode it is pinned to one thread with autocommit off, so
 * everything done through it is one transaction until commit or rollback; leaving dedicated mode
 * (or a reset) rolls back what was not committed and turns autocommit on again.
 */
class SQLConnection extends PooledConnection {

    private Connection connection;

    SQLConnection(SQLConnector connector) {
        super(connector);
    }

    SQLConnection init(Connection connection) {
        super.init();
        this.connection = connection;
        return this;
    }

    Connection getConnection() {
        return connection;
    }

    void commit() throws SQLException {
        connection.commit();
    }

    void rollback() throws SQLException {
        connection.rollback();
    }

    @Override
    protected void setDedicated() throws PalioException {
        try {
            // Autocommit is turned off first, and the flag is set only if that succeeds, so a
            // failure leaves the connection not dedicated.
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new PalioException(connector.nameForLog, e, connector.fileErrorLog);
        }
        dedicated = true;
    }

    /**
     * Uncommitted work is rolled back first, because switching autocommit on would commit it. If
     * that fails the connection is closed (never committed), and the pool drops it.
     */
    @Override
    protected void unsetDedicated() {
        // The flag is cleared first, so even a failed rollback leaves the connection not
        // dedicated.
        dedicated = false;
        try {
            // Nothing to undo when autocommit is already on.
            if (!connection.getAutoCommit()) {
                connection.rollback();
                connection.setAutoCommit(true);
            }
        } catch (Throwable e) {
            connector.logError("Can't end the transaction", e);
            close();
        }
    }

    @Override
    protected void resetExtend() {
        unsetDedicated();
    }

    private void close(Connection c) {
        try {
            // JDBC leaves it to the driver whether close commits open work; rolling back first
            // keeps it uncommitted. Errors are ignored so close is still attempted.
            if (!c.getAutoCommit()) c.rollback();
        } catch (Throwable e) {
        }
        try {
            c.close();
        } catch (Throwable e) {
        }
    }

    @Override
    protected void closeNormal() {
        close(connection);
    }

    /**
     * Closes on a daemon thread, so a slow server does not hold the caller; the connection is
     * captured now, so a later init does not change which one gets closed.
     */
    @Override
    protected void closeParaller() {
        final Connection c = connection;
        // The thread is named with closingString.
        Thread task = new Thread(closingString) {
            @Override
            public void run() {
                close(c);
            }
        };
        task.setDaemon(true);
        task.start();
    }
}
