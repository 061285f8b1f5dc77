package palio.pelements;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import palio.Current;
import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.cluster.Cluster;
import palio.connectors.PalioConnectable;

/**
 * A client session (P_SESSIONS): an ID and a secret key, the user once logged in, the region, the
 * HTTP headers kept with it and its parameters (P_SESSION_PARAMS). It is alive until logged out;
 * it times out after the user's or else the instance's idle timeout or maximum duration. Its
 * authorization is its user's.
 */
public class PSession extends Authorization implements PElement {
    private static final long serialVersionUID = 1L;

    /**
     * One shared generator; SecureRandom is thread-safe.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Long ID;
    private final String key;
    private final Date loginDate;
    private final String clientIP;
    private final Map<String, String> headers;
    private final HashMap<String, Object> params;
    private volatile Long userID;
    private volatile Long regionID;
    private volatile Date lastActivated;
    private volatile Date logoutDate;

    /**
     * Opens a new session: a free ID from the palio connector and a random key; it is stored and
     * cached. The headers are kept for the instance's request headers (the P_SESSIONS columns).
     *
     * @param user the logged-in user, or null for an anonymous session
     */
    public PSession(Instance instance, PUser user, String clientIP, Long regionID, Map<String, String> headers)
            throws PalioException {
        this.instance = instance;
        PalioConnectable palio = instance.getPalioConnector();
        this.ID = palio.getFreeSessionID();
        // 128 random bits in base 36: up to 25 characters, fewer when the high digits are zero.
        this.key = new BigInteger(128, RANDOM).toString(36);
        this.userID = user != null ? user.getID() : null;
        this.loginDate = this.lastActivated = new Date();
        this.clientIP = clientIP;
        this.regionID = regionID;
        Map<String, String> columns = instance.getRequestHeaders();
        // Only the instance's header columns are kept, in their order; a column the request lacks
        // gets null, and other request headers are dropped. No columns means no headers.
        if (columns != null) {
            // in the order of the instance's header columns, which putSession binds them in
            this.headers = new LinkedHashMap<String, String>();
            for (String header : columns.keySet())
                this.headers.put(header, headers != null ? headers.get(header) : null);
        } else
            this.headers = null;
        this.params = new HashMap<String, Object>();
        // Stored before it is cached; if putSession throws, the session is not cached.
        palio.putSession(this);
        instance.addToCache(Instance.SESSION, this, ID);
    }

    /**
     * A session read from the database; an open one with a user is listed among the user's
     * sessions.
     */
    public PSession(Instance instance, Long ID, Long userID, Date loginDate, Date lastActivated, Date logoutDate,
            String key, String clientIP, Long regionID, Map<String, String> headers, HashMap params) {
        this.instance = instance;
        this.ID = ID;
        this.userID = userID;
        this.loginDate = loginDate;
        this.lastActivated = lastActivated;
        this.logoutDate = logoutDate;
        this.key = key;
        this.clientIP = clientIP;
        this.regionID = regionID;
        this.headers = headers;
        this.params = params != null ? params : new HashMap<String, Object>();
        // Only open sessions are registered with their user; user() may read the user from the
        // database and logs a failure.
        PUser user = logoutDate == null ? user() : null;
        if (user != null)
            user.addSession(ID);
    }

    @Override
    public Long getID() {
        return ID;
    }

    public String getKey() {
        return key;
    }

    public Long getUserID() {
        return userID;
    }

    /** The session's user, or null when anonymous or when the user cannot be read (logged). */
    private PUser user() {
        if (userID == null)
            return null;
        // The cache is tried first, so a cached user costs no database read.
        PUser user = instance.getCachedUser(userID);
        try {
            return user != null ? user : instance.getUser(userID);
        } catch (PalioException e) {
            Logger.error(instance, "Session " + ID + ": cannot read its user " + userID, e);
            return null;
        }
    }

    /** The login of the session's user, or null for an anonymous session. */
    public String getUserName() {
        PUser user = user();
        return user != null ? user.getName() : null;
    }

    public Date getLoginDate() {
        return loginDate;
    }

    public Date getLastActivated() {
        return lastActivated;
    }

    public Date getLogoutDate() {
        return logoutDate;
    }

    public String getClientIP() {
        return clientIP;
    }

    public Map<String, String> getHTTPHeaders() {
        return headers;
    }

    public Long getRegionID() {
        return regionID;
    }

    /** Sets the region in memory only (e.g. to check access in it before switching). */
    public void preSetRegionID(Long regionID) {
        this.regionID = regionID;
    }

    /** Switches the region; it is stored when the instance keeps regions with the sessions. */
    public void setRegionID(Long regionID) throws PalioException {
        this.regionID = regionID;
        if (instance.isSessionStoreRegion())
            instance.getPalioConnector().setSessionRegion(this);
    }

    /** Binds the session to the user (login in an anonymous session) and stores it. */
    public void setUser(PUser user) throws PalioException {
        userID = user.getID();
        instance.getPalioConnector().setUserSession(this);
    }

    /** The roles of the session's user while the session is alive; none otherwise. */
    @Override
    protected Map<Long, Map<Long, Date>> heldRoles() {
        // A logged-out session holds no roles, even if its user does.
        PUser user = isAlive() ? user() : null;
        return user != null ? user.rolesRegions : null;
    }

    public Object getParam(String name) {
        // params is a plain HashMap shared across requests; every access locks it.
        synchronized (params) {
            return params.get(name);
        }
    }

    /** Sets a parameter; it is also stored when the instance writes session parameters. */
    public void setParam(String name, Object value) {
        boolean known;
        // The check and the put share one lock, so of concurrent first writers of a name only one
        // sees it unknown and inserts; the database write runs outside the lock.
        synchronized (params) {
            known = params.containsKey(name);
            params.put(name, value);
        }
        if (instance.isSessionWriteParams()) {
            try {
                if (known)
                    instance.getPalioConnector().updateSessionParam(this, name, value);
                else
                    instance.getPalioConnector().addSessionParam(this, name, value);
            } catch (PalioException e) {
                // A storage failure is only logged; the value stays set in memory.
                Logger.error(instance, "Session " + ID + ": cannot store parameter " + name, e);
            }
        }
    }

    /** Whether the session has not been logged out. */
    public boolean isAlive() {
        return logoutDate == null;
    }

    /**
     * Whether the session has been idle longer than the timeout, or open longer than the maximum
     * duration: the user's own limits when set, else the instance's (0: none).
     */
    public boolean isTimeOut() {
        PUser user = user();
        // A user limit above 0 overrides the instance's. E.g. a user timeout of 0 and an instance
        // timeout of 30 minutes: 31 idle minutes time the session out.
        long timeout = user != null && user.getSessionTimeoutInMillis() > 0 ? user.getSessionTimeoutInMillis()
                : instance.getSessionTimeoutInMillis();
        long duration = user != null && user.getMaxSessionDurationInMillis() > 0 ? user.getMaxSessionDurationInMillis()
                : instance.getSessionMaxDurationInMillis();
        long now = System.currentTimeMillis();
        // Either limit suffices; a 0 limit or a missing date disables its check.
        return timeout > 0 && lastActivated != null && now - lastActivated.getTime() > timeout
                || duration > 0 && loginDate != null && now - loginDate.getTime() > duration;
    }

    /**
     * Marks a request in the session: a timed-out session is logged out; a live one gets
     * LAST_ACTIVATED and, when the instance logs activity, a P_SESSION_ACTIVITY row with the
     * current page and the request parameters.
     */
    public void activate() throws PalioException {
        // A logged-out session is left as it is; nothing is written.
        if (!isAlive())
            return;
        if (isTimeOut()) {
            // activate then returns without an error, with the session no longer alive.
            logout();
            return;
        }
        lastActivated = new Date();
        Current current = Instance.getCurrent();
        // Activity rows need a current request with a page; otherwise page and parameters are
        // passed as null.
        boolean log = instance.isSessionActivityLog() && current != null && current.getPageID() != null;
        instance.getPalioConnector().activateSession(this, log ? current.getPageID() : null,
                log ? current.getParamsAsString() : null);
    }

    public void logout() {
        logout(true);
    }

    /**
     * Closes the session (LOGOUT_DATE, parameters deleted) and drops it from the cache.
     *
     * @param removeFromUser whether to take it off its user's list of sessions; false when the user
     *            is closing its own sessions and maintains that list itself
     */
    public void logout(boolean removeFromUser) {
        // Check and set under the lock, so only the first caller closes the session; the slower
        // steps run outside it.
        synchronized (this) {
            if (logoutDate != null)
                return;
            logoutDate = new Date();
        }
        try {
            instance.getPalioConnector().closeSession(this);
        } catch (PalioException e) {
            // A failed database write is only logged; the session still counts as logged out and
            // is dropped from the caches.
            Logger.error(instance, "Session " + ID + ": cannot store the logout", e);
        }
        if (removeFromUser && userID != null) {
            // Only a cached user is updated; no user is read from the database for this.
            PUser user = instance.getCachedUser(userID);
            if (user != null)
                user.removeSession(ID);
        }
        // Dropped locally first, then from the other cluster nodes.
        instance.clear(Instance.SESSION, ID);
        Cluster cluster = instance.getCluster();
        if (cluster != null)
            cluster.sendClearCache(Instance.SESSION, ID);
    }
}
