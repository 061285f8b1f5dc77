// Stand-in for torn.omea.framework.core.ContextListener of the torn omea framework (no registry serves it).
package torn.omea.framework.core;

import torn.omea.framework.transaction.TransactionNotice;

/**
 * Hears the events of an OmeaContext.
 */
public interface ContextListener {

    void contextOpened();

    void contextClosed();

    /**
     * Objects were changed or deleted by a committed transaction.
     */
    void transactionCommited(TransactionNotice notice);
}
