package palio.pelements;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import palio.Instance;
import palio.PalioException;
import palio.cluster.Cluster;

/**
 * A role (P_ROLES) with its parent in the roles hierarchy and the privileges it gives
 * (P_PRIVS_ROLES). The privilege list is copied on write, so lists handed in may be shared and
 * readers may iterate while a privilege is added.
 */
public class PRole implements PIndexedElement {
    private static final long serialVersionUID = 1L;

    private Long ID;
    private Long parentID;
    private String name;
    /** The name as stored, under which the instance caches the role. */
    private String storedName;
    private String displayName;
    private String description;
    private volatile List<Long> privs;

    /** A role read from the database; privs holds privilege IDs or query rows whose first column is one. */
    public PRole(Long ID, Long parentID, String name, String displayName, String description, List privs) {
        this.ID = ID;
        this.parentID = parentID;
        this.name = this.storedName = name;
        this.displayName = displayName;
        this.description = description;
        this.privs = toIDs(privs);
    }

    /** Creates the role in the database under a new ID and caches it. */
    public PRole(Instance instance, Long parentID, String name, String displayName, String description)
            throws PalioException {
        // A new role has no privileges yet: null becomes the shared empty list.
        this(instance.getPalioConnector().getFreeRoleID(), parentID, name, displayName, description, null);
        instance.getPalioConnector().createRole(ID, name, displayName, description, parentID);
        instance.addToCache(Instance.ROLE, this, ID, name);
    }

    /** IDs from a list of IDs or of query rows (Object[] with the ID first); an empty list is shared. */
    static List<Long> toIDs(Collection<?> rows) {
        // The shared empty list is immutable; addPriv copies before adding.
        if (rows == null || rows.isEmpty())
            return Collections.emptyList();
        List<Long> ids = new ArrayList<Long>(rows.size());
        for (Object row : rows)
            ids.add((Long) (row instanceof Object[] ? ((Object[]) row)[0] : row));
        return ids;
    }

    @Override
    public Long getID() {
        return ID;
    }

    @Override
    public String getIndexedValue() {
        return storedName;
    }

    public Long getParentID() {
        return parentID;
    }

    public Iterator<Long> getPrivsIterator() {
        // Iterates the list current at the call; a concurrent addPriv publishes a new list, so
        // this iterator neither fails nor sees the new privilege.
        return privs.iterator();
    }

    public boolean hasPriv(Long privID) {
        return privs.contains(privID);
    }

    /** Adds the privilege to this role in memory (the caller writes P_PRIVS_ROLES). */
    public synchronized void addPriv(Long privID) {
        // Copy, add, publish; synchronized so two concurrent adds do not lose one.
        List<Long> copy = new ArrayList<Long>(privs);
        copy.add(privID);
        privs = copy;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setParentID(Long parentID) {
        this.parentID = parentID;
    }

    /**
     * Writes the role to the database of the current request's instance and drops it from that
     * instance's cache (under its stored name) and the cluster's, so that the next lookup reads it
     * again.
     */
    public void save() throws PalioException {
        // Only within a request: the instance comes from Instance.getCurrent(), not from the role.
        Instance instance = Instance.getCurrent().getInstance();
        instance.getPalioConnector().updateRole(ID, name, displayName, description, parentID);
        instance.clear(Instance.ROLE, ID);
        // Updated only after clear, so the cache drops the entry under the old stored name.
        storedName = name;
        Cluster cluster = instance.getCluster();
        if (cluster != null)
            cluster.sendClearCache(Instance.ROLE, ID, true);
    }
}
