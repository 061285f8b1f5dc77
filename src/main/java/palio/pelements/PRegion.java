package palio.pelements;

import palio.Instance;
import palio.PalioException;

/** A region (P_REGIONS), in which roles are granted; regions form a tree through their parents. */
public class PRegion implements PIndexedElement {
    private static final long serialVersionUID = 1L;

    private final Long ID;
    private final Long parentID;
    private final String name;
    private final String displayName;

    /** A region read from the database. */
    public PRegion(Long ID, Long parentID, String name, String displayName) {
        this.ID = ID;
        this.parentID = parentID;
        this.name = name;
        this.displayName = displayName;
    }

    /** Creates the region in the database under a new ID and caches it. */
    public PRegion(Instance instance, Long parentID, String name, String displayName) throws PalioException {
        // The new ID is fetched inside this(...) because the fields are final.
        this(instance.getPalioConnector().getFreeRegionID(), parentID, name, displayName);
        // createRegion takes the parent last, unlike this constructor.
        instance.getPalioConnector().createRegion(ID, name, displayName, parentID);
        // Cached under both ID and name, only after the row is written; a failed createRegion
        // caches nothing.
        instance.addToCache(Instance.REGION, this, ID, name);
    }

    @Override
    public Long getID() {
        return ID;
    }

    @Override
    public String getIndexedValue() {
        return name;
    }

    public Long getParentID() {
        return parentID;
    }
}
