package palio.pelements;

import palio.Instance;
import palio.PalioException;

/** A privilege (P_PRIVS); the instance finds it by its unique code. */
public class PPriv implements PIndexedElement {
    private static final long serialVersionUID = 1L;

    private final Long ID;
    private final Long treeTypeID;
    private final String name;
    private final String code;
    private final String description;

    /** A privilege read from the database. */
    public PPriv(Long ID, Long treeTypeID, String name, String code, String description) {
        this.ID = ID;
        this.treeTypeID = treeTypeID;
        this.name = name;
        this.code = code;
        this.description = description;
    }

    /** Creates the privilege in the database under a new ID and caches it. */
    public PPriv(Instance instance, Long treeTypeID, String name, String code, String description) throws PalioException {
        // The new ID is fetched inside this(...) because the fields are final.
        this(instance.getPalioConnector().getFreePrivID(), treeTypeID, name, code, description);
        instance.getPalioConnector().createPriv(ID, treeTypeID, name, code, description);
        // Cached under both ID and code, and only once the row is written: a failed createPriv
        // leaves nothing cached.
        instance.addToCache(Instance.PRIV, this, ID, code);
    }

    @Override
    public Long getID() {
        return ID;
    }

    /** The code, by which Instance.getPriv(String) finds the privilege. */
    @Override
    public String getIndexedValue() {
        return code;
    }
}
