package palio.pelements;

import palio.Instance;

/** A node of the repository tree (P_TREE_TYPES) under which pages, objects and media are filed. */
public class PTreeType implements PElement {
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so a deserialized node has no instance until setInstance is called again; only
     * the IDs, name and code are serialized.
     */
    private transient Instance instance;
    private final Long ID;
    private final Long parentID;
    private final String name;
    private final String code;

    public PTreeType(Instance instance, Long ID, Long parentID, String name, String code) {
        this.instance = instance;
        this.ID = ID;
        this.parentID = parentID;
        this.name = name;
        this.code = code;
    }

    public void setInstance(Instance instance) {
        this.instance = instance;
    }

    @Override
    public Long getID() {
        return ID;
    }
}
