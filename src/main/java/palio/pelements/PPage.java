package palio.pelements;

import java.util.ArrayList;
import java.util.List;

import palio.Instance;

/**
 * A page (P_PAGES): the objects that make its header and body, its flags, and the privileges that
 * open it when it is protected (P_PAGES_PRIVS). The privilege list is copied on write, so lists
 * handed in may be shared.
 */
public class PPage implements PElement {
    private static final long serialVersionUID = 1L;

    /**
     * Not serialized: null after deserialization until setInstance.
     */
    private transient Instance instance;
    private final Long ID;
    private final Long treeTypeID;
    private final Long mimeTypeID;
    private final Long headerObjectID;
    private final Long bodyObjectID;
    private final Long authorizeScriptID;
    private final String name;
    private final String code;
    private final boolean isProtected;
    private final boolean reqUniqueID;
    private final boolean isBinary;
    private final boolean noChecksum;
    private final boolean langCategory;
    /**
     * Volatile and replaced whole, never changed in place: readers take the current list without
     * locking.
     */
    private volatile List<Long> privIDs;

    /**
     * @param startScript unused (scripts of the old page language), may be null
     * @param stopScript unused, may be null
     * @param initScript unused, may be null
     * @param privIDs the privileges that open the page: IDs or query rows whose first column is one
     */
    public PPage(Instance instance, Long ID, Long treeTypeID, Long mimeTypeID, Long headerObjectID, Long bodyObjectID,
            Object startScript, Object stopScript, Object initScript, Long authorizeScriptID, String name, String code,
            boolean isProtected, boolean reqUniqueID, boolean isBinary, boolean noChecksum, boolean langCategory, List privIDs) {
        this.instance = instance;
        this.ID = ID;
        this.treeTypeID = treeTypeID;
        this.mimeTypeID = mimeTypeID;
        this.headerObjectID = headerObjectID;
        this.bodyObjectID = bodyObjectID;
        this.authorizeScriptID = authorizeScriptID;
        this.name = name;
        this.code = code;
        this.isProtected = isProtected;
        this.reqUniqueID = reqUniqueID;
        this.isBinary = isBinary;
        this.noChecksum = noChecksum;
        this.langCategory = langCategory;
        // A null or empty list becomes the shared immutable empty list, which is why adding must
        // copy.
        this.privIDs = PRole.toIDs(privIDs);
    }

    public void setInstance(Instance instance) {
        this.instance = instance;
    }

    @Override
    public Long getID() {
        return ID;
    }

    public String getCode() {
        return code;
    }

    public Long getMimeTypeID() {
        return mimeTypeID;
    }

    public Long getHeaderObjectID() {
        return headerObjectID;
    }

    public Long getBodyObjectID() {
        return bodyObjectID;
    }

    /** Whether the page writes bytes (to the output stream) rather than text. */
    public boolean isBinary() {
        return isBinary;
    }

    /** Whether the page is served to URLs without a checksum. */
    public boolean getNoChecksum() {
        return noChecksum;
    }

    /** Whether links to the page carry a one-time unique ID (Instance.checkUniqueID). */
    public boolean reqUniqueID() {
        return reqUniqueID;
    }

    /** Adds a privilege that opens the page, in memory (the caller writes P_PAGES_PRIVS). */
    public synchronized void addAccessPriv(Long privID) {
        // Copy, add, publish: the old list may be the shared empty list or the caller's, and
        // canAccess may be reading it. synchronized keeps two concurrent adds from losing one.
        List<Long> copy = new ArrayList<Long>(privIDs);
        copy.add(privID);
        privIDs = copy;
    }

    /**
     * Whether the session may open the page: an unprotected page is open to all; a protected one
     * needs a logged-in user and, when it lists privileges, one of them in the session's region.
     */
    public boolean canAccess(PSession session) {
        if (!isProtected)
            return true;
        // A null, logged-out or anonymous session never opens a protected page.
        if (session == null || !session.isAlive() || session.getUserID() == null)
            return false;
        // Read once so isEmpty and toArray see the same list. An empty list lets in any logged-in
        // user.
        List<Long> privs = privIDs;
        return privs.isEmpty() || session.hasOneOfPrivsID(privs.toArray(), session.getRegionID());
    }

    /**
     * Told by the instance that an object changed. A page keeps no compiled code of its own (its
     * objects are compiled and cached by the instance), so there is nothing to drop here.
     */
    public void notifyObjectChanged(Long objectID) {
    }
}
