/*
 * Tracks the lifecycle of one connection handed out by a PooledConnector: its open and dedicated
 * flags, its use count, and when it started and was last used. Subclasses supply the actual
 * closing, dedication and reset work. init must run before use, since the constructor leaves the
 * counter and timestamps at zero. shouldClose compares this state with the connector's maxLifeTime
 * and maxUseCount.
 */
package palio.connectors;

import palio.PalioException;

/**
 * Описание работы выдаваемого коннекшена на основе пулла.
 */
abstract class PooledConnection {
    protected final PooledConnector connector;
    protected final String closingString;
    protected boolean dedicated;
    private boolean opened;
    private int counter;
    private long lastUsed;
    private long started;

    PooledConnection(PooledConnector connector) {
        this.connector = connector;
        // Built once here; a null instance from the connector throws NullPointerException.
        closingString = "evvoTix - " + connector.getInstance().getName() + " - Closing connection " + connector.getName();
    }

    PooledConnection init() {
        opened = true;
        dedicated = false;
        this.counter = 0;
        lastUsed = (started = System.currentTimeMillis());
        return this;
    }

    PooledConnector getConnector() {
        return this.connector;
    }

    boolean isDedicated() {
        return dedicated;
    }

    boolean isOpen() {
        return opened;
    }

    final void refresh() throws Exception {
        connector.refreshConnection(this);
    }

    /**
     * Закрытие соединения, вызывается из close().
     */
    protected abstract void closeParaller();

    /**
     * Закрытие соединения, вызывается из massClose().
     */
    protected abstract void closeNormal();

    /**
     * Установка состояния дедика, необходимо для работы транзакций.
     * Выбрасывает ошибку в случае неуспешной установки.
     * @throws palio.PalioException
     */
    protected abstract void setDedicated()
            throws PalioException;

    /**
     * Снятие состояния деликации соединения.
     */
    protected abstract void unsetDedicated();

    /**
     * Вызывается при сбросе соединения через reset().
     */
    protected abstract void resetExtend();

    final void reset() {
        resetExtend();
    }




    final void close() {
        opened = false;
        closeParaller();
    }

    final void massClose() {
        opened = false;
        closeNormal();
    }

    protected  void makeUse() {
        counter++;
        lastUsed = System.currentTimeMillis();
    }

    final long lastUsed() {
        return lastUsed;
    }

    final boolean shouldClose(long now) {
        // A limit of zero or less disables that check; with maxLifeTime 60000 and started at 1000,
        // now 62000 gives age 61000, so it returns true.
        if (connector.maxLifeTime > 0
                && connector.maxLifeTime < now - started) {
            return true;
        }
        if (connector.maxUseCount > 0
                && counter >= connector.maxUseCount) {
            return true;
        }
        return false;
    }

}
