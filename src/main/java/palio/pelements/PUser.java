package palio.pelements;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import palio.Instance;
import palio.PalioException;
import palio.cluster.Cluster;
import palio.connectors.PalioConnectable;
import palio.util.Passwords;

/**
 * PUser implements database user interface of Palio.
 * Class provides functionality for storing information
 * about the user and performing some tasks
 * related to user management like logging in, checking the password,
 * checking for account expiration etc.
*/
public class PUser extends Authorization implements Serializable, PIndexedElement {
    private static final long serialVersionUID = 8433256937101135498L;
    /** The user's ID. */
    private Long ID;
    /** The user's name. */
    private String userName;
    /** The user's account expire date. */
    private java.util.Date expireDate;
    /** The user's last successful login date. */
    private java.util.Date lastLogin;
    /** The user's last wrong login date. */
    private java.util.Date lastWrongLogin;
    /** The encoded user's password. */
    private byte[] password;
    /** Internal representation of time of the user's account expiration. */
    private long expireTime;
    /** Remaining number of successful logins before account expires. */
    private int expireSessions;
    /** Maximum number of concurent sessions for the user. */
    private int maxSessions;
    /** Session timeout after which a session is killed.*/
    private Long sessionTimeout;
    /** Internal representation of session timeout between hits.*/
    private long sessionTimeoutInMillis;
    /** Maximum session duration in minutes.*/
    private Long maxSessionDuration;
    /** Maximum session duration in milliseconds.*/
    private long maxSessionDurationInMillis;
    /** User's account status */
    private String status;
    private Locale locale;
    /** List of open sessions. */
    private LinkedList<Long> sessions = new LinkedList<Long>();

    private void init(Long userID, String userName, byte[] password,
                    Date expireDate, Long expireSessions,
                    Long maxSessions, Long sessionTimeout,
                    Long maxSessionDuration,
                    Date lastLogin, Date lastWrongLogin,
                    String status, String language) {

        this.ID = userID;
        this.userName = userName;
        this.password = password;
        // Null limits are stored as -1, which the rest of the class reads as "no limit"; the
        // getters turn negative values back into null.
        this.expireSessions = (expireSessions != null ?
                expireSessions.intValue() : -1);

        this.maxSessions = (maxSessions != null ? maxSessions.intValue() : -1);

        this.sessionTimeout = sessionTimeout;
        // Minutes are converted to milliseconds, e.g. a timeout of 30 gives 30 * 60000 = 1800000
        // ms; null gives -1.
        this.sessionTimeoutInMillis =
                                    (sessionTimeout != null ?
                                    60000L * sessionTimeout.longValue() : -1);

        this.maxSessionDuration = maxSessionDuration;
        this.maxSessionDurationInMillis =
                                    (maxSessionDuration != null ?
                                    60000L * maxSessionDuration.longValue() : -1);

        this.expireDate = expireDate;
        // expireTime mirrors expireDate in milliseconds so isExpired() can compare it with
        // System.currentTimeMillis(); -1 means no expiry date.
        this.expireTime = (expireDate != null ?
                    expireDate.getTime() : -1L);
        this.lastLogin = lastLogin;
        this.lastWrongLogin = lastWrongLogin;
        this.status = status;
        // A null language leaves locale null, and getLocale() then falls back to the instance
        // locale.
        this.locale = (language != null ? new Locale(language) : null);
    }

    /**
     * Creates new PUser that will be stored in the database.
     * As an parameter Palio provides an unique ID of the user.
     * The password is encoded and date of the account expiration is set.
     *
     * @throws palio.PalioException when exception caused by problems with user management occurred.
     * @param instance Palio instance.
     * @param userName user's login.
     * @param password user's password.
     *
     */
    public PUser(Instance instance, String userName, String password)
            throws PalioException {
        this(instance, userName, password, null, null, null, null, "N");
    }

    /**
     * Creates new PUser that will be stored in the database.
     * As an parameter Palio provides an unique ID of the user.
     * The password is encoded and date of the account expiration is set.
     *
     * @throws palio.PalioException when exception caused by problems with user management occurred.
     * @param instance Palio instance.
     * @param userName user's login.
     * @param password user's password.
     * @param status user status status
     *
     */
    public PUser(Instance instance, String userName, String password, String status)
            throws PalioException {
        this(instance, userName, password, null, null, null, null, status);
    }

    /**
     * Creates new PUser that will be stored in the database.
     * As an parameter Palio provides an unique ID of the user.
     * The password is encoded and date of the account expiration is set.
     *
     * @throws palio.PalioException when exception caused by problems with user management occurred.
     * @param instance Palio instance.
     * @param userName user's login.
     * @param password user's password.
     * @param expireDate the date after which the account expires and cannot be used for logging in.
     * @param expireSessions the number of successful logins after which user's account will expire.
     *                       If value is null the user is unlimited (i.e. account will never expire).
     * @param maxSessions the number of simultaneous sessions opened by user.
     * @param sessionTimeout the amount of time after which a session will be killed.
     * @param status user status
     *
     */
    public PUser(Instance instance, String userName, String password,
                    Date expireDate, Long expireSessions,
                    Long maxSessions, Long sessionTimeout, String status)
            throws PalioException {

        this.instance = instance;

        PalioConnectable palioConnector = instance.getPalioConnector();

        // The new ID is taken from the connector and the password is masked before it is stored;
        // init must run before addUser because addUser reads ID and this.password from the fields.
        init(palioConnector.getFreeUserID(), userName, Passwords.maskPassword(password, this.instance),
        		expireDate, expireSessions,
        		maxSessions, sessionTimeout,
        		null,
        		null, null,
        		status, null);

        // addUser takes no maxSessions, so a limit given here is stored by an update of the new row.
        palioConnector.addUser(ID, userName, this.password,
                expireDate, expireSessions, sessionTimeout);
        if (maxSessions != null)
            palioConnector.updateUser(ID, "max_sessions", maxSessions);

        // The user is cached under both its ID and its login name so it can be found by either.
        instance.addToCache(Instance.USER, this, ID, userName);
    }

    /**
     * Creates an instance of the PUser from stored data.
     *
     * @param instance the instance of the Palio
     * @param userID the user's ID.
     * @param userName user's login.
     * @param password user's password.
     * @param expireDate the date after which the account expires and cannot be used for logging in.
     * @param expireSessions the number of successful logins after which user's account will expire.
     *                       If value is null the user is unlimited (i.e. account will never expire).
     * @param maxSessions the number of simultaneous sessions opened by user.
     * @param sessionTimeout the amount of time after which a session will be killed.
     * @param lastLogin date of last user's login into application
     * @param lastWrongLogin date of last incorrect login
     * @param status user's account status.
     * @param rolesRegionsSQL user's roles.
     * @throws palio.PalioException when data are incorrect and when palio database error occurs.
    */
    public PUser(Instance instance, Long userID, String userName, byte[] password,
                    Date expireDate, Long expireSessions,
                    Long maxSessions, Long sessionTimeout, Long maxSessionDuration,
                    Date lastLogin, Date lastWrongLogin,
                    String status, List rolesRegionsSQL)
            throws PalioException {
        this(instance, userID, userName, password, expireDate,
					expireSessions, maxSessions, sessionTimeout,
					maxSessionDuration, lastLogin, lastWrongLogin,
					status, null, rolesRegionsSQL);
    }

    /**
     * Creates an instance of the PUser from stored data.
     *
     * @param instance the instance of the Palio
     * @param userID the user's ID.
     * @param userName user's login.
     * @param password user's password.
     * @param expireDate the date after which the account expires and cannot be used for logging in.
     * @param expireSessions the number of successful logins after which user's account will expire.
     *                       If value is null the user is unlimited (i.e. account will never expire).
     * @param maxSessions the number of simultaneous sessions opened by user.
     * @param sessionTimeout the amount of time after which a session will be killed.
     * @param lastLogin date of last user's login into application
     * @param lastWrongLogin date of last incorrect login
     * @param status user's account status.
     * @param rolesRegionsSQL user's roles.
     * @throws palio.PalioException when data are incorrect and when palio database error occurs.
    */
    public PUser(Instance instance, Long userID, String userName, byte[] password,
                    Date expireDate, Long expireSessions,
                    Long maxSessions, Long sessionTimeout, Long maxSessionDuration,
                    Date lastLogin, Date lastWrongLogin,
                    String status, String language, List rolesRegionsSQL)
            throws PalioException {

        this.instance = instance;

        // Each row must be an Object array of role ID, region ID and expire date, in that order,
        // or the casts fail; rolesRegionsSQL must not be null.
        Iterator iter = rolesRegionsSQL.iterator();
        while (iter.hasNext()) {
            Object row[] = (Object [])iter.next();
            putRole((Long)row[0], (Long)row[1], (Date)row[2]);
        }

        // Roles are loaded before init, so putRole runs while the user's own fields are still
        // unset.
        init(userID, userName, password,
        		expireDate, expireSessions,
        		maxSessions, sessionTimeout,
        		maxSessionDuration, lastLogin, lastWrongLogin,
        		status, language);
    }

    /**
     * Returns PSession that was created after successfull login of the user.
     * New session is added to list of opened user's session.
     * After login the date of last successful login value is updated.
     *
     * @param clientIP user machine IP
     * @param password the user's password
     * @param session user client session
     * @param region user's PRegion
     * @param headers (Map<String, String>) http headers
     * @throws palio.PalioException when user tries to login with too many session opened,
     *       when user account is expired or locked, when login is incorrect,
     *       or when database problems occur
     * @return newly created or user session
     */
    public PSession login(String password, String clientIP, Long region, Map<String, String> headers, PSession session)
            throws PalioException {

        // A wrong password records the time of the failed attempt in the database and the cluster
        // before the login is rejected.
        if (!checkPassword(password)) {
            setLastWrongLogin(new java.util.Date());
            throw new PalioException("BadLogin");
        }

        return login(clientIP, region, headers, session);
    }

    /**
     * Returns PSession that was created after successfull login of the user.
     * New session is added to list of opened user's session.
     * After login the date of last successful login value is updated.
     *
     * @param clientIP user machine IP
     * @param session user client session
     * @param region user's PRegion
     * @param headers (Map<String, String>) http headers
     * @throws palio.PalioException when user tries to login with too many session opened,
     *       when user account is expired or locked,
     *       or when database problems occur
     * @return newly created or user session
     */
    public PSession login(String clientIP, Long region, Map<String, String> headers, PSession session)
            throws PalioException {

        // A session that already carries a user is returned unchanged, with no expiry, lock,
        // status or session-limit checks and no update of the last login date.
        if (session != null && session.getUserID() != null) return session;

        // Must run before the other checks that can reject the login, because isExpired()
        // decrements the remaining login count; a login later refused for lock, status or session
        // limit has still used one login.
        if (isExpired())
            throw new PalioException("Expired");

        if (isLocked())
            throw new PalioException("Locked");

        if (isDeleted())
            throw new PalioException("Deleted");

        // Only status "N" may log in; the locked and deleted checks above give specific messages,
        // and any other status is reported with its value. A null status fails here with a
        // NullPointerException.
        if (!getStatus().equals("N"))
            throw new PalioException("Status: " + status);

        // maxSessions of -1 means unlimited. With a limit of 2 and two open sessions, a third
        // login is refused.
        if (maxSessions > -1 && maxSessions <= sessions.size()) {
            throw new PalioException("MaxSessions");
        }

        Cluster cluster = instance.getCluster();

        // With no session, a new one is created and announced to the cluster as opened; with an
        // anonymous session, that session is bound to this user and the cluster is told it is now
        // authorized for this ID.
        if (session == null)  {
            session = new PSession(instance, this, clientIP, region, headers);

            if (cluster != null) cluster.sendSessionOpen(session.getID());

        } else  {
            session.setUser(this);
            if (cluster != null)
                cluster.sendSessionAuthorized(session.getID(), ID);
        }

        // addSession ignores duplicates, so binding a session that is already listed does not
        // raise the count that maxSessions is checked against.
        addSession(session.getID());

        setLastLogin(session.getLoginDate());

        return session;
    }

    /**
     * Attaches the user to the given session and adds it to the list
     * of opened user's sessions. Does nothing if the session already has a user.
     *
     * @param session user client session
     * @throws palio.PalioException when attaching the user fails
     */
    public void loginExternal(PSession session)  throws PalioException {
        // A session that already has a user is left alone; unlike login, no status, expiry or
        // session-limit checks are made and the last login date is not updated.
        if (session.getUserID() != null) return;
        session.setUser(this);
        addSession(session.getID());
    }

    /**
     * Gets user's ID
     *
     * @return Long user's ID
     */
    @Override
    final public Long getID() {
           return ID;
    }

    /**
     * Gets user's login
     *
     * @return String login
     */
    final public String getName() {
           return userName;
    }

    /**
     * Gets user's expiration date
     *
     * @return date expire date
     */
    final public java.util.Date getExpireDate() {
           return expireDate;
    }

    /**
     * Gets user's remaining number of logins.
     * If account is unlimited due to number of sessions function returns null.
     *
     * @return Long number of logins left to the account expiration
     */
    final public Long getExpireSessions() {
        // A new Long is created for each call; a negative internal counter is reported as null,
        // meaning unlimited.
        return expireSessions < 0 ? null : new Long(expireSessions);
    }

    /**
     * Gets user's maximum number of concurent sessions.
     * If number of sessions is unlimited function returns null.
     *
     * @return Long maximum number of sessions
     */
    final public Long getMaxSessions() {
        return maxSessions < 0 ? null : new Long(maxSessions);
    }

    /**
     * Gets user's session timeout in minutes.
     * If user's session timeout is unlimited function returns null.
     *
     * @return Long session timeout
     */
    public Long getSessionTimeout() {
        return sessionTimeout;
    }

    /**
     * Returns user's session duration.
     */
    public Long getMaxSessionDuration() {
        return maxSessionDuration;
    }

    /**
     * Returns user's session duration in milliseconds
     */
    long getMaxSessionDurationInMillis() {
        return maxSessionDurationInMillis;
    }

    /**
     * Returns user's session timeout in milliseconds
     */
    long getSessionTimeoutInMillis() {
        return sessionTimeoutInMillis;
    }

    /**
     * Only the database and the cluster are updated; the lastLogin field here is left unchanged,
     * and other nodes apply the value through updateExternal.
     */
    void setLastLogin(java.util.Date newValue) throws PalioException {
        instance.getPalioConnector().updateUser(ID, "last_login", newValue);

        Cluster cluster = instance.getCluster();
        if (cluster != null) cluster.sendUserParameter(ID, "last_login", newValue);
    }

    private void setLastWrongLogin(java.util.Date newValue) throws PalioException {
        instance.getPalioConnector().updateUser(ID, "last_wrong_login", newValue);

        Cluster cluster = instance.getCluster();
        if (cluster != null) cluster.sendUserParameter(ID, "last_wrong_login", newValue);
    }

    /**
     * Sets the new expire date for the user.
     * Functions sets date and value of expiration in milliseconds.
     * Method also sets new expire date in the database.
     *
     * @param date user expire date
     * @throws palio.PalioException when problems with updating the database occur
     */
    public final void setExpireDate(java.util.Date date)
            throws PalioException {

        // Memory is updated before the database, so if updateUser throws, this object keeps the
        // new date while the stored value may not.
        expireDate = date;
        expireTime = (date != null ? date.getTime() : -1L);
        instance.getPalioConnector().updateUser(ID,
                        "expire_date", date);

        Cluster cluster = instance.getCluster();
        if (cluster != null) cluster.sendUserParameter(ID, "expire_date", expireDate);

    }

    /**
     * Sets the number of expire sessions.
     * Method also sets new number of sessions in the database.
     *
     * @param expireSessions the number of sessions user is allowed to do
     * @throws palio.PalioException when problems with updating the database occur
     */
    public final void setExpireSessions(Long expireSessions)
            throws PalioException {

        // intValue() truncates a Long outside the int range; null is stored as -1, meaning
        // unlimited.
        this.expireSessions = (expireSessions != null ?
                    expireSessions.intValue() : -1);
        instance.getPalioConnector().updateUser(ID,
                        "expire_sessions", expireSessions);

        Cluster cluster = instance.getCluster();
        if (cluster != null) cluster.sendUserParameter(ID, "expire_sessions", expireSessions);

    }

    /**
     * Sets new maximum number of concurent sessions for the user.
     * Method also sets new maximum sessions value in the database.
     *
     * @param maxSessions the number of concurent sessions the user can open
     * @throws palio.PalioException when problems with updating the database occur
     */
    public final void setMaxSessions(Long maxSessions)
            throws PalioException {

        this.maxSessions = (maxSessions != null ? maxSessions.intValue() : -1);

        instance.getPalioConnector().updateUser(ID,
                        "max_sessions", maxSessions);

        Cluster cluster = instance.getCluster();
        if (cluster != null) cluster.sendUserParameter(ID, "max_sessions", maxSessions);

    }

    /**
     * Sets new user's session timeout.
     *
     * @param sessionTimeout session timeout
     * @throws palio.PalioException when problems with updating the database occur
     */
    public final void setSessionTimeout(Long sessionTimeout)
        throws PalioException {

        this.sessionTimeout = sessionTimeout;
        // As in init, null becomes -1 and minutes become milliseconds, e.g. 15 gives 900000 ms.
        this.sessionTimeoutInMillis =
                            (this.sessionTimeout != null ?
                            60000L * this.sessionTimeout.longValue() : -1);

        instance.getPalioConnector().updateUser(ID,
                    "session_timeout", sessionTimeout);

        Cluster cluster = instance.getCluster();
        if (cluster != null) cluster.sendUserParameter(ID, "session_timeout", this.sessionTimeout);

    }

    /**
     * Sets new user's session duration.
     *
     * @param maxSessionDuration session duration in minutes
     * @throws palio.PalioException when problems with updating the database occur
     */
    public final void setMaxSessionDuration(Long maxSessionDuration)
            throws PalioException {

        this.maxSessionDuration = maxSessionDuration;
        // Null becomes -1; e.g. 120 minutes gives 7200000 ms.
        this.maxSessionDurationInMillis =
                            (this.maxSessionDuration != null ?
                            60000L * this.maxSessionDuration.longValue() : -1);

        instance.getPalioConnector().updateUser(ID,
                    "max_session_durat", maxSessionDuration);

        Cluster cluster = instance.getCluster();
        if (cluster != null)
            cluster.sendUserParameter(ID, "max_session_durat", this.maxSessionDuration);
    }

    public void setStatus(String status) throws PalioException {
        this.status = status;
        instance.getPalioConnector().updateUser(ID,
                    "status", this.status);

        Cluster cluster = instance.getCluster();
        if (cluster != null) cluster.sendUserParameter(ID, "status", this.status);

    }

    public String getStatus() {
        return status;
    }


    /**
     * Gets user's last login date
     *
     * @return Date login date
     */
    public final Date getLastLogin() {
           return lastLogin;
  }

    /**
     * Gets user's last wrong login date
     *
     * @return Date login date
     */
    public final Date getLastWrongLogin() {
           return lastWrongLogin;
  }

    /**
     * Gets number of user's open PSessions
     *
     * @return number of opened PSessions
     */
    public int getSessionsCount() {
        return sessions.size();
    }

    /**
     * The sessions list is guarded by its own monitor; duplicates are never added.
     */
    void addSession(Long sessionID)  {
        synchronized (sessions) {
            if (!sessions.contains(sessionID))
                sessions.add(sessionID);
        }
    }

    void removeSession(Long sessionID)  {
        synchronized (sessions) {
            sessions.remove(sessionID);
        }
    }

    /**
     * Logs out every listed session except the given one and removes it from the list while the
     * list lock is held; the session to keep stays listed.
     */
    public void killOtherSessions(Long sessionID) throws PalioException {
        synchronized (sessions) {
            Iterator iter = sessions.iterator();
            while (iter.hasNext()) {
                Long sesID = (Long)iter.next();
                if (!sesID.equals(sessionID)) {
                        instance.getSession(sesID).logout(false);
                    iter.remove();
                }
            }
        }
    }

    public void killOldestSession() throws PalioException {

        Long sesID = null;

        synchronized (sessions) {
            // The list keeps insertion order, so its first entry is the session that was added
            // earliest. The lock is released before logout so that logout is not run while the
            // list monitor is held.
            sesID = sessions.pollFirst();
        }

        if (sesID != null) {
            instance.getSession(sesID).logout(false);
        }
    }

    /**
     * Each session is logged out while the list lock is held, then the whole list is cleared.
     */
    public void killAllSessions() throws PalioException {
        synchronized (sessions) {
            Iterator iter = sessions.iterator();
            while (iter.hasNext()) {
                instance.getSession((Long)iter.next()).logout(false);
            }
            sessions.clear();
        }
    }


    /**
     * Checks whether data in the user's password matches the provided password.
     *
     * @param password the string with user's password
     * @return true when password is correct, and false when password is incorrect
     */
    final public boolean checkPassword(String password)  {

        return Passwords.testPassword(this.password, password, instance);
    }

    /**
     * Checks whether account of the user has expired.
     * Account can expire in two distinct cases:
     * when the user's the expire date is in the past,
     * or the maximum number of logins has been reached.
     * If the user account has not expired function decrements
     * internal expire session counter after it's run.
     * Function always returns false if there are no account expiration limits.
     *
     *
     * @return true if account had been expired
     *
     */
    final public boolean isExpired() throws PalioException {

        // A counter of exactly zero means the login allowance is used up; negative values mean no
        // login-count limit and are never decremented.
        if (expireSessions == 0) return true;

        else if (expireTime > 0 &&
                expireTime < System.currentTimeMillis()) return true;

        // Side effect: every call that finds the account still valid consumes one login from the
        // allowance and writes the new count to the database and cluster, so calling isExpired()
        // only to inspect the account also uses up a login. For example, a count of 3 becomes 2
        // after one check.
        if (expireSessions > 0)
            setExpireSessions(new Long(expireSessions-1));

        return false;
    }

    /**
     * Checks whether account was locked
     *
     * @return true if account was locked
     *
     */
    public boolean isLocked() {
        // Status must not be null here, or equals throws a NullPointerException.
        return status.equals("L");
    }

    /**
     * Checks whether account was deleted
     *
     * @return true if account was deleted
     *
     */
    public boolean isDeleted() {
        return status.equals("D");
    }

    /**
     * Changes user's password. Method also sets new password value in the database.
     *
     * @param newPassword user's new password
     * @throws palio.PalioException when database problems occur
     */
    final public void changePassword(String newPassword) throws PalioException {

        // Only the masked form is kept and sent; the plain password is never stored in a field.
        this.password = Passwords.maskPassword(newPassword, instance);
        instance.getPalioConnector().updateUser(ID, "password", this.password);

        Cluster cluster = instance.getCluster();
        if (cluster != null) cluster.sendUserParameter(ID, "password", password);
    }

    /**
     * Changes user's login. Method also sets new login value in the database.
     *
     * @param newLogin user's new login
     * @throws palio.PalioException when database problems occur
     */
    final public void changeLogin(String newLogin) throws PalioException {
        // The cache gets a new entry under the new login before the old login's entry is cleared,
        // so the user can be found by one of the two names throughout the change.
        instance.getPalioConnector().updateUser(ID, "login", newLogin);
        instance.addToCache(Instance.USER, this, newLogin);
        instance.clear(Instance.USER, this.userName);
        this.userName = newLogin;

        Cluster cluster = instance.getCluster();
        if (cluster != null) cluster.sendUserParameter(ID, "login", this.userName);

    }

    /**
     * Gets user's password.
     *
     * @return byte[] masked password
     */
    final public byte[] getPassword() {
              return password;
    }

    public void lockUser() throws PalioException {
        setStatus("L");
    }

    public void unlockUser() throws PalioException {
        setStatus("N");
    }

    public void deleteUser()  throws PalioException {
        setStatus("D");
    }

    protected void addDBRole(Long roleID, Long regionID, Date expireDate) throws PalioException {
        instance.getPalioConnector().addRoleToUser(ID, roleID, regionID, expireDate);
    }

    protected void removeDBRole(Long roleID, Long regionID) throws PalioException {
        instance.getPalioConnector().removeRoleFromUser(ID, roleID, regionID);
    }


    protected void addClusterRole(Cluster cluster, Long roleID, Long regionID, Date expireDate) throws PalioException {
        cluster.sendAddRoleAuthorization(Instance.USER, ID, roleID, regionID, expireDate);
    }

    protected void removeClusterRole(Cluster cluster, Long roleID, Long regionID) throws PalioException {
        cluster.sendRemoveRoleAuthorization(Instance.USER, ID, roleID, regionID);
    }

    public final void addRole(Long  roleID, Long regionID) throws PalioException {
        addRole(roleID, regionID, null);
    }

    public final void addRole(Long  roleID, Long regionID, Date expireDate) throws PalioException {
        // The in-memory role is added first, then the database row, then the cluster message;
        // addRoleExternal performs only the in-memory step for changes that arrive from the
        // cluster.
        putRole(roleID, regionID, expireDate);
        addDBRole(roleID, regionID, expireDate);
        Cluster cluster = instance.getCluster();
        if (cluster != null) addClusterRole(cluster, roleID, regionID, expireDate);
    }

    public final void addRoleExternal(Long roleID, Long regionID, Date expireDate) throws PalioException {
        putRole(roleID, regionID, expireDate);
    }

    public final void addRole(String roleName, String regionName) throws PalioException {
        addRole(instance.getRole(roleName).getID(), instance.getRegion(regionName).getID(), null);
    }

    public final void addRole(String roleName, String regionName, Date expireDate) throws PalioException {
        addRole(instance.getRole(roleName).getID(), instance.getRegion(regionName).getID(), expireDate);
    }

    public final void removeRole(Long  roleID) throws PalioException {

        Map<Long, Date> role;

        synchronized (rolesRegions) {
            // Removes every region of the role at once. If the user does not hold the role, role
            // is null and the loop below throws.
            role = rolesRegions.remove(roleID);
        }

        privsMustBuild = true;

        // One database delete is made for each region the role held, while the cluster gets a
        // single message whose null region stands for all regions.
        Iterator<Long> iter = role.keySet().iterator();
        while (iter.hasNext()) {
            removeDBRole(roleID, iter.next());
        }
        Cluster cluster = instance.getCluster();
        if (cluster != null) removeClusterRole(cluster, roleID, null);
   }

    public final void removeRole(Long  roleID, Long regionID) throws PalioException {

        synchronized (rolesRegions) {
            // The role must be held by the user, or role is null and remove throws; an emptied
            // role is dropped so that no empty map is left behind.
            Map<Long, Date> role = rolesRegions.get(roleID);
            role.remove(regionID);

            if (role.size() == 0)
                rolesRegions.remove(roleID);

            privsMustBuild = true;
        }

        removeDBRole(roleID, regionID);
        Cluster cluster = instance.getCluster();
        if (cluster != null) removeClusterRole(cluster, roleID, regionID);
    }

    public final void removeRoleExternal(Long roleID, Long regionID) throws PalioException {

        // A null region removes the role in all regions, matching the null sent by
        // removeRole(Long).
        if (regionID == null) {
            synchronized (rolesRegions) {
                rolesRegions.remove(roleID);
                privsMustBuild = true;
            }
        } else synchronized (rolesRegions) {
            Map<Long, Date> role = rolesRegions.get(roleID);
            role.remove(regionID);

            if (role.size() == 0)
                rolesRegions.remove(roleID);

            privsMustBuild = true;
        }
   }

    public final void removeRole(String roleName, String regionName) throws PalioException {
        removeRole(instance.getRole(roleName).getID(), instance.getRegion(regionName).getID());
    }


    /**
     * Serialized form omits instance, locale, sessionTimeout, maxSessionDuration and their
     * millisecond values, so after deserialization these are null or zero until set again;
     * readObject must read fields in exactly this order and with the same types.
     */
    private void writeObject(ObjectOutputStream stream)
        throws IOException {

        stream.writeObject(ID);
        stream.writeObject(userName);
        stream.writeObject(expireDate);
        stream.writeObject(password);
        stream.writeLong(expireTime);
        stream.writeInt(expireSessions);
        stream.writeInt(maxSessions);
        stream.writeObject(lastLogin);
        stream.writeObject(lastWrongLogin);
        stream.writeObject(status);
        stream.writeObject(sessions);

    }

    /**
     * Reads fields in the same order and with the same primitive/object types as writeObject
     * writes them; any change to one side must be mirrored in the other or the stream will be
     * misread.
     */
    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException {

        ID = (Long)stream.readObject();
        userName = (String)stream.readObject();
        expireDate = (java.util.Date)stream.readObject();
        password = (byte [])stream.readObject();
        expireTime = stream.readLong();
        expireSessions = stream.readInt();
        maxSessions = stream.readInt();
        lastLogin = (Date)stream.readObject();
        lastWrongLogin = (Date)stream.readObject();
        status = (String)stream.readObject();
        sessions = (LinkedList)stream.readObject();
    }

    /**
     * Updates user parameter from cluster
     */
    public void updateExternal(String parameter, Object value) throws PalioException {

        if (parameter.equals("last_wrong_login")) {
            lastWrongLogin = (Date)value;
            return;
        }

        if (parameter.equals("last_login")) {
            lastLogin = (Date)value;
            return;
        }

        if (parameter.equals("expire_date")) {
             expireDate = (java.util.Date)value;
             expireTime = (expireDate != null ? expireDate.getTime() : -1L);
             return;
         }

        if (parameter.equals("expire_sessions")) {
            // Uses the same encoding as the setters: null becomes -1, meaning unlimited.
            expireSessions = (value != null ? ((Long)value).intValue() : -1);
            return;
        }

        if (parameter.equals("max_sessions")) {
            maxSessions = (value != null ? ((Long)value).intValue() : -1);
            return;
        }

        if (parameter.equals("session_timeout")) {
            sessionTimeout = (Long)value;
            // Keeps the millisecond value in step with the minute value, just as setSessionTimeout
            // does.
            sessionTimeoutInMillis = (sessionTimeout != null ?
                    60000L * sessionTimeout.longValue() : -1);
            return;
        }

        if (parameter.equals("max_session_durat")) {
            maxSessionDuration = (Long)value;
            maxSessionDurationInMillis = (maxSessionDuration != null ?
                    60000L * maxSessionDuration.longValue() : -1);
            return;
        }

        if (parameter.equals("status")) {
            status = (String)value;
            return;
        }

        if (parameter.equals("password")) {
             password = (byte [])value;
             return;
        }

        if (parameter.equals("login")) {
             instance.addToCache(Instance.USER, this, (String)value);
             instance.clear(Instance.USER, userName);
             userName = (String)value;
             return;
        }

        if (parameter.equals("language"))
            locale = value != null ? new Locale((String)value) : null;
    }

    public final void setLocale(String language) throws PalioException {

        this.locale = language != null ? new Locale(language) : null;
        instance.getPalioConnector().updateUser(ID,
                        "language", language);

        Cluster cluster = instance.getCluster();
        if (cluster != null) cluster.sendUserParameter(ID, "language", language);

    }

    public final Locale getLocale() {
        // Falls back to the instance locale when the user has no language of its own.
        return locale == null ? instance.getLocale() : locale;
    }

    /**
     * Function returns string value which is used to sort and find user.
     *
     * @return User login
     */
    @Override
    public String getIndexedValue() {
        return userName;
    }
}
