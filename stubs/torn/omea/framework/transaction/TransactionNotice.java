// Stand-in for torn.omea.framework.transaction.TransactionNotice of the torn omea framework (no registry serves it).
package torn.omea.framework.transaction;

import torn.omea.framework.core.OmeaObjectId;

/**
 * What a committed transaction changed and deleted (ids of OmeaObjectId).
 */
public class TransactionNotice {

    private final Iterable<? extends OmeaObjectId> changed;
    private final Iterable<? extends OmeaObjectId> deleted;

    public TransactionNotice(Iterable<? extends OmeaObjectId> changed, Iterable<? extends OmeaObjectId> deleted) {
        this.changed = changed;
        this.deleted = deleted;
    }

    public Iterable<? extends OmeaObjectId> getChangedObjects() {
        return changed;
    }

    public Iterable<? extends OmeaObjectId> getDeletedObjects() {
        return deleted;
    }
}
