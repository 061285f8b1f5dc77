package palio.modules;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import evvotix.modules.PalioMethod;
import evvotix.modules.PalioParam;

import palio.Constants;
import palio.Instance;
import palio.Logger;
import palio.ModuleManager;
import palio.PalioException;
import palio.cluster.Cluster;
import palio.modules.core.Module;
import palio.pelements.Authorization;
import palio.pelements.PPriv;
import palio.pelements.PRegion;
import palio.pelements.PRole;
import palio.pelements.PSession;
import palio.pelements.PUser;
import palio.resources.PResources;

import pl.com.torn.evvotix.lang.modules.annotations.PalioParamMeaning;

public final class User extends Module implements Constants {

    private static final String VERSION = "1.9.8";

    static {
        ModuleManager.registerModule("user", User.class, 2);
    }

    public User(Instance instance, Properties prop) {
        super(instance, prop);
    }

    @Override
    public final String getVersion() {
        return VERSION;
    }

    /**
     * Creates a session with no user attached.
     */
    public final Long createSession() throws PalioException {
        return Instance.getCurrent().createSession(null);
    }
    
    public final Long createSession(Long userID) throws PalioException {
        // A null or unknown user ID gives a null user, which is passed on unchanged.
        return Instance.getCurrent().createSession(instance.getUser(userID));
    }
    
    /**
     * Returns null for an unknown login rather than creating a user-less session.
     */
    public final Long createSession(String login) throws PalioException {
        PUser user = instance.getUser(login);
        if (user != null) {
            return Instance.getCurrent().createSession(user);
        }
        return null;
    }
    
    /**
     * Unlike createSession, an unknown user is an error here.
     */
    public final Long createSessionAdmin(Long userID) throws PalioException {
        PUser user = instance.getUser(userID);
        if (user != null) {
            return Instance.getCurrent().createSessionAdmin(user);
        }
        throw new PalioException("No such userID " + userID);
    }
    
    public final Long createSessionAdmin(String login) throws PalioException {
        PUser user = instance.getUser(login);
        if (user != null) {
            return Instance.getCurrent().createSessionAdmin(user);
        }
        throw new PalioException("No such user " + login);
    }
    
    public final void killSession() {
        PSession session = Instance.getCurrent().getSession();
        if (session != null) {
            session.logout();
        }
    }
    
    public final void killSession(Long sessionID) throws PalioException {
        PSession session = instance.getSession(sessionID);
        if (session != null) {
            session.logout();
        }
    }

    public final void killSession(Long sessionID, String sessionKey) {
        PSession session = instance.getSession(sessionID, sessionKey);
        if (session != null) {
            session.logout();
        }
    }

    /**
     * Ends every session of the current user except this one. Does nothing without a session or
     * for a session with no user.
     */
    public final void killOtherSessions() throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        if (session != null) {
            Long userID = session.getUserID();
            if (userID != null) {
                instance.getUser(userID).killOtherSessions(session.getID());
            }
        }
    }
    
    public final void killOldestSession(String userName) throws PalioException {
        PUser user = instance.getUser(userName);
        if (user != null) {
            user.killOldestSession();
        }
    }
    
    public final void killOldestSession(Long userID) throws PalioException {
        PUser user = instance.getUser(userID);
        if (user != null) {
            user.killOldestSession();
        }
    }

    public final void killAllSessions(Long userID) throws PalioException {
        PUser user = instance.getUser(userID);
        if (user != null) {
            user.killAllSessions();
        }
    }

    public final Long addUser(String userName, String password) {
        try {
            // Failures are logged at info level and turned into null, so callers must treat null
            // as "not created".
            return new PUser(instance, userName, password, "N").getID();
        } catch (PalioException e) {
            Logger.info(instance, e.toString());
            return null;
        }
    }

    /**
     * Catches every Exception, not only PalioException, so runtime errors also come back as null.
     */
    public final Long addUser(String userName, String password, Date expireDate, Long expireSessions) {
        try {
            return new PUser(instance, userName, password, expireDate, expireSessions, null, null, "N").getID();
        } catch (Exception e) {
            Logger.info(instance, e.toString());
            return null;
        }
    }

    public final Long addUser(String userName, String password, Date expireDate, Long expireSessions, Long maxSessions) {
        // A null session timeout is passed on to the full overload.
        return addUser(userName, password, expireDate, expireSessions, maxSessions, null);
    }

    public final Long addUser(String userName, String password, Date expireDate, Long expireSessions, Long maxSessions, Long sessionTimeout) {
        try {
            return new PUser(instance, userName, password, expireDate, expireSessions, maxSessions,sessionTimeout, "N").getID();
        } catch (Exception e) {
            Logger.info(instance, e.toString());
            return null;
        }
    }

    /**
     * Deletes user with specified user ID
     *
     * @param userID User ID
     * @throws palio.PalioException
     */
    public final void removeUser(Long userID) throws PalioException {
        // No null check is made, so an unknown user ID throws.
        PUser user = instance.getUser(userID);
        user.deleteUser();
    }

    /**
     * Hashes password with the instance message digest
     *
     * @param password Password to hash
     * @return hashed password
     */
    public final byte[] hashPassword(String password) {
        if (password == null) {
            return null;
        }
        // getBytes() uses the platform default charset. The same password can therefore hash
        // differently on machines with different defaults.
        return instance.getMessageDigest().digest(password.getBytes());
    }

    /**
     * Compares password against the stored hash
     *
     * @param password Password to check
     * @param storedPassword stored password hash
     * @return if this is correct password
     */
    public Boolean checkPassword(String password, byte[] storedPassword) {
        // Two nulls count as a match, and exactly one null counts as a mismatch. The digest is
        // never computed for a null password.
        if (password == null || storedPassword == null) return password == null && storedPassword == null;
        // The stored bytes must come from the same instance message digest as hashPassword. A hash
        // from any other digest never matches.
        return Arrays.equals(storedPassword, instance.getMessageDigest().digest(password.getBytes()));
    }

    /**
     * @param oldPassword Current Password
     * @param newPassword New Password
     * @return 0 - operation succeded<br>
     *         1 - wrong old password<br>
     *         2 - wrong new password<br>
     *         3 - no session or session user not found<br>
     * @throws palio.PalioException
     */
    public final Long changePassword(String oldPassword, String newPassword) throws PalioException {
        // A null new password is rejected before the session is looked up. It returns 2 even when
        // there is no session.
        if (newPassword == null) {
            return LONG_TWO;
        }
        PSession session = Instance.getCurrent().getSession();
        if (session != null) {
            PUser user = instance.getUser(session.getUserID());
            if (user != null) {
                // A null old password counts as wrong (code 1) and is never passed to the user
                // check.
                if (oldPassword != null && user.checkPassword(oldPassword)) {
                    user.changePassword(newPassword);
                    return LONG_ZERO;
                } else {
                    return LONG_ONE;
                }
            }
        }
        // Code 3 covers both a missing session and a session whose user ID has no user.
        return LONG_THREE;
    }

    /**
     * Sets password to user with specified userID
     *
     * @param userID User ID
     * @param newPassword new password to set
     * @throws palio.PalioException
     */
    public final void changePassword(Long userID, String newPassword) throws PalioException {
        PUser user = instance.getUser(userID);
        user.changePassword(newPassword);
    }

    /**
     * Changes login for user identified by its ID
     *
     * @param userID User ID
     * @param newLogin New login to set
     * @throws palio.PalioException
     */
    public final void changeLogin(Long userID, String newLogin) throws PalioException {
        PUser user = instance.getUser(userID);
        user.changeLogin(newLogin);
    }

    /**
     * Generates new password with specified number of letters. Generated password contains only alphanumeric characters
     *
     * @param charsCount number of letters to generate
     * @return generated password
     */
    public final String createPassword(Long charsCount) {
        // Throws a NullPointerException on a null count. A count of zero or less gives an empty
        // string, since the loop never runs.
        int count = charsCount.intValue();
        // The three ranges are the ASCII codes for '0'-'9', 'A'-'Z' and 'a'-'z'. Each pair in
        // LOBOUND and HIBOUND is inclusive at both ends.
        int[] LOBOUND = { 48, 65, 97 };
        int[] HIBOUND = { 57, 90, 122 };
        StringBuffer passBuffer = new StringBuffer();
        // SecureRandom is used because the result may become a real password, and a predictable
        // generator would make it guessable.
        Random rnd = new SecureRandom();
        for (int i = 0; i < count; i++) {
            // A range is picked first, each with chance 1/3, and then a character inside it. A
            // single digit therefore has chance 1/30 per position, while a single letter has 1/78.
            int r = rnd.nextInt(3);
            // The +1 makes the upper bound inclusive. For r = 0, nextInt(10) + 48 gives 48..57,
            // which is '0'..'9'.
            int rndNum = rnd.nextInt(HIBOUND[r] - LOBOUND[r] + 1) + LOBOUND[r];
            passBuffer.append((char)rndNum);
        }
        return passBuffer.toString();
    }

    /**
     * Adds role to user with expire date
     *
     * @param userID User ID
     * @param roleID Role ID
     * @param regionID Region ID
     * @param expireDate Expire date
     */
    public final void addRole(Long userID, Long roleID, Long regionID, Date expireDate) throws PalioException {
        PUser user = instance.getUser(userID);
        user.addRole(roleID, regionID, expireDate);
    }

    public final void addRole(Long userID, Long roleID, Long regionID) throws PalioException {
        PUser user = instance.getUser(userID);
        user.addRole(roleID, regionID, null);
    }

    /**
     * Requires a current session, and throws a NullPointerException when there is none.
     */
    public final void addRole(Long roleID, Long regionID, Date expireDate) throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        Long userID = session.getUserID();
        addRole(userID, roleID, regionID, expireDate);
    }

    public final void addRole(Long roleID, Long regionID) throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        Long userID = session.getUserID();
        addRole(userID, roleID, regionID);
    }

    /**
     * Removes given role from given user for specified region.
     * @param userID User ID
     * @param roleID Role ID
     * @param regionID Region ID
     */
    public final void removeRole(Long userID, Long roleID, Long regionID) throws PalioException {
        // The role is removed only when hasRole reports it for this user and region, so removing
        // an absent role does nothing. hasRole throws if the user does not exist.
        if (hasRole(userID, roleID, regionID)) {
            PUser user = instance.getUser(userID);
            user.removeRole(roleID, regionID);
        }
    }

    /**
     * Throws a NullPointerException when there is no current session user, because getUser returns
     * null or fails for a null ID.
     */
    public final void removeRole(Long roleID, Long regionID) throws PalioException {
        PUser user = instance.getUser(userID());
        user.removeRole(roleID, regionID);
    }

    public final void removeRole(Long roleID) throws PalioException {
        PUser user = instance.getUser(userID());
        user.removeRole(roleID);
    }

    /**
     * Returns current session user name ({@code null} if session is not valid)
     * @return current session user name ({@code null} if session is not valid)
     */
    public final String userName() {
        PSession session = Instance.getCurrent().getSession();
        if (session != null) {
            return session.getUserName();
        }
        return null;
    }

    /**
     * Returns current session user ID ({@code null} if session is not valid)
     * @return current session user ID ({@code null} if session is not valid)
     */
    public final Long userID() {
        PSession session = Instance.getCurrent().getSession();
        if (session != null) {
            return session.getUserID();
        }
        return null;
    }

    public String userName(Long userID) throws PalioException {
        PUser user = instance.getUser(userID);
        return user.getIndexedValue();
    }

    public Long userID(String userName) throws PalioException {
        PUser user = instance.getUser(userName);
        return user.getID();
    }

    public final Long sessionID() {
        PSession session = Instance.getCurrent().getSession();
        if (session != null) {
            return session.getID();
        }
        return null;
    }

    /**
     * Returns session parameter
     * @return session parameter
     */
    public final Object getSessionParam(String paramName) {
        PSession session = Instance.getCurrent().getSession();
        if (session != null) {
            return session.getParam(paramName);
        }
        return null;
    }

    /**
     * @see palio.modules.User#getSessionParam
     */
    public final Object getSessionParam(Long sessionId, String paramName) throws PalioException {
        PSession session = instance.getSession(sessionId);
        if (session != null) {
            return session.getParam(paramName);
        }
        return null;
    }

    /**
     * Sets session parameter
     */
    public final void setSessionParam(String paramName, Object value) {
        PSession session = Instance.getCurrent().getSession();
        if (session != null) {
            session.setParam(paramName, value);
        }
    }

    /**
     * @see palio.modules.User#setSessionParam
     */
    public final void setSessionParam(Long sessionId, String paramName, Object value) throws PalioException {
        PSession session = instance.getSession(sessionId);
        if (session != null) {
            session.setParam(paramName, value);
        }
    }

    /**
     * Three outcomes: with no session the result is an empty set, when the session lacks the role
     * it is null, and otherwise it is the map's key set.
     */
    public final Set getRoleRegions(@PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long roleID) {
        PSession session = Instance.getCurrent().getSession();
        if (session != null) {
            Map<Long, Date> roleRegions = session.getRoleRegions(roleID);
            if (roleRegions != null) {
                // The key set is a view of the session's map and is not copied, so changes to
                // either show in the other.
                return roleRegions.keySet();
            }
            return null;
        }
        return new HashSet<Long>(0);
    }

    public final Set getRoleRegions(@PalioParam(meaning = PalioParamMeaning.ROLE_NAME) String roleName) throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        if (session != null) {
            Map<Long, Date> roleRegions = session.getRoleRegions(roleName);
            if (roleRegions != null) {
                return roleRegions.keySet();
            }
            return null;
        }
        return new HashSet<Long>(0);
    }

    /**
     * A missing user gives an empty set, and a user without the role gives null, the same rule as
     * the session variants.
     */
    public final Set getRoleRegions(Long userID, @PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long roleID) throws PalioException {
        PUser user = instance.getUser(userID);
        if (user != null) {
            Map<Long, Date> roleRegions = user.getRoleRegions(roleID);
            if (roleRegions != null) {
                return roleRegions.keySet();
            }
            return null;
        }
        return new HashSet<Long>(0);
    }

    public final Boolean hasRole(Long userID, @PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long roleID, Long regionID) throws PalioException {
        return instance.getUser(userID).hasRole(roleID, regionID);
    }
    
    public final Boolean hasRole(@PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long roleID, Long regionID) {
        PSession session = Instance.getCurrent().getSession();
        // With no session the answer is false, not an exception. The other session-based checks
        // below follow the same rule.
        return session != null && session.hasRole(roleID, regionID);
    }

    public final Boolean hasRole(@PalioParam(meaning = PalioParamMeaning.ROLE_NAME) String roleName, Long regionID) throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasRole(roleName, regionID);
    }
    
    public final Boolean hasRole(Long userID, @PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long roleID, String regionName) throws PalioException {
        return instance.getUser(userID).hasRole(roleID, regionName);
    }
    
    public final Boolean hasRole(@PalioParam(meaning = PalioParamMeaning.ROLE_NAME) String roleName, String regionName) throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasRole(roleName, regionName);
    }
    
    public final Boolean hasRole(@PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long roleID, Long regionID, Boolean checkRolesHierarchy, Boolean checkRegionsHierarchy) throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasRole(roleID, regionID, checkRolesHierarchy, checkRegionsHierarchy);
    }
    
    public final Boolean hasRole(Long userID, @PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long roleID, Long regionID, Boolean checkRolesHierarchy, Boolean checkRegionsHierarchy) throws PalioException {
        return instance.getUser(userID).hasRole(roleID, regionID, checkRolesHierarchy, checkRegionsHierarchy);
    }

    public final Boolean hasPriv(@PalioParam(meaning = PalioParamMeaning.PRIV_ID) Long privID, Long regionID, Boolean checkRolesHierarchy, Boolean checkRegionsHierarchy) throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasPriv(privID, regionID, checkRolesHierarchy, checkRegionsHierarchy);
    }

    public final Boolean hasPriv(Long userID, @PalioParam(meaning = PalioParamMeaning.PRIV_ID) Long privID, Long regionID, Boolean checkRolesHierarchy, Boolean checkRegionsHierarchy) throws PalioException {
        return instance.getUser(userID).hasPriv(privID, regionID, checkRolesHierarchy, checkRegionsHierarchy);
    }

    /**
     * This method checks if the user satisfies one of the rolesIDs
     * @param rolesIDs certain roles
     * @param userID User ID
     * @param regionID Region ID
     * @return true if the user exists in one of the roles specified on the list
     * @throws palio.PalioException
     */
    public final Boolean hasOneOfRolesID (Long userID, @PalioParam(meaning = PalioParamMeaning.ROLE_ID) Object[] rolesIDs, Long regionID) throws PalioException {
        return instance.getUser(userID).hasOneOfRolesID(rolesIDs, regionID);

    }

    /**
     * This method checks if the session user satisfies one of the rolesIDs
     * @param rolesIDs certain roles
     * @param regionID Region ID
     * @return true if the user exists in one of the roles specified on the list
     */
    public final Boolean hasOneOfRolesID (@PalioParam(meaning = PalioParamMeaning.ROLE_ID) Object[] rolesIDs, Long regionID) {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasOneOfRolesID(rolesIDs, regionID);
    }

    /**
     * This method checks if the session user satisfies one of the rolesNames
     * @param rolesNames certain roles
     * @param regionID Region ID
     * @return true if the user exists in one of the roles specified on the list
     */
    public final Boolean hasOneOfRolesNames (@PalioParam(meaning = PalioParamMeaning.ROLE_NAME) Object[] rolesNames, Long regionID) throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasOneOfRolesNames(rolesNames, regionID);
    }

    /**
     * This method checks if the session user satisfies one of the rolesIDs
     * @param rolesIDs certain roles
     * @param regionName Region name
     * @return true if the user exists in one of the roles specified on the list
     */
    public final Boolean hasOneOfRolesID (@PalioParam(meaning = PalioParamMeaning.ROLE_ID) Object[] rolesIDs, String regionName) throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasOneOfRolesID(rolesIDs, regionName);
    }

    /**
     * This method checks if the session user satisfies one of the rolesNames
     * @param rolesNames certain roles
     * @param regionName Region name
     * @return true if the user exists in one of the roles specified on the list
     */
    public final Boolean hasOneOfRolesNames (@PalioParam(meaning = PalioParamMeaning.ROLE_NAME) Object[] rolesNames, String regionName) throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasOneOfRolesNames(rolesNames, regionName);
    }

    /**
     * This method returns IDs of all roles the session user has
     * @return role IDs
     */
    @PalioMethod(meaning = PalioParamMeaning.ROLE_ID)
    public final Collection userRolesID() {
        PSession session = Instance.getCurrent().getSession();
        // Without a session the result is an empty list, never null.
        return session != null ? session.getAllRoles() : new LinkedList<Long>();
    }

    /**
     * This method returns names of all roles the user has
     * @return role names
     */
    @PalioMethod(meaning = PalioParamMeaning.ROLE_NAME)
    public final List userRoles() throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        // Role names are resolved one by one from their IDs, in the order given by getAllRoles.
        return session != null ? getRolesList(session) : new LinkedList();
    }

    /**
     * This method returns IDs of all roles the user has
     * @param userID User ID
     * @return role IDs
     */
    @PalioMethod(meaning = PalioParamMeaning.ROLE_ID)
    public final Collection userRolesID(Long userID) throws PalioException {
        return instance.getUser(userID).getAllRoles();
    }

    /**
     * This method returns names of all roles the user has
     * @param userID User ID
     * @return role names
     */
    @PalioMethod(meaning = PalioParamMeaning.ROLE_NAME)
    public final List userRoles(Long userID) throws PalioException {
        return getRolesList(instance.getUser(userID));
    }

    /**
     * This internal method returns names of all roles the user has
     * @return role names
     */
    @PalioMethod(meaning = PalioParamMeaning.ROLE_NAME)
    private List<String> getRolesList(Authorization authorization) throws PalioException {
        // Each role ID is looked up on the instance. A role that cannot be found makes getRole
        // fail or return null, and the whole call fails with it.
        List<String> names = new LinkedList<String>();
        for (Long id : authorization.getAllRoles()) {
            names.add(instance.getRole(id).getIndexedValue());
        }
        return names;
    }

    /**
     * Returns session region ID
     * @return session region ID
     * @throws PalioException
     */
    public Long getSessionRegionID() throws PalioException {
        // Throws a NullPointerException when there is no current session. getRegionID below
        // returns null in that case instead.
        return Instance.getCurrent().getSession().getRegionID();
    }

    /**
     * Returns only the regions whose grant has not expired. A null expire date means the grant
     * never expires. A null map gives an empty list, never null.
     */
    private List<Long> getPrivRegions(Map<Long, Date> regions) {
        if (regions != null) {
            ArrayList<Long> result = new ArrayList<Long>(regions.size());
            for (Map.Entry<Long, Date> region : regions.entrySet()) {
                Date expire = region.getValue();
                // The time is taken anew for each entry. An entry expiring at this very moment
                // counts as expired, because after() is strict.
                if (expire == null || expire.after(new Date())) {
                    result.add(region.getKey());
                }
            }
            return result;
        }
        return new ArrayList<Long>(0);
    }

    public final List<Long> getPrivRegions(Long privID) {
        PSession session = Instance.getCurrent().getSession();
        if (session != null) {
            return getPrivRegions(session.getPrivRegions(privID));
        }
        return new ArrayList<Long>(0);
    }

    /**
     * Unlike getPrivRegions, this returns every region with its expire date, expired ones
     * included. Without a session it returns an empty map.
     */
    public final Map<Long, Date> getPrivRegionsAll(Long privID) {
        PSession session = Instance.getCurrent().getSession();
        if (session != null) {
            return session.getPrivRegions(privID);
        }
        return new HashMap<Long, Date>(0);
    }

    public final List<Long> getPrivRegions(String privName) throws PalioException {
        return getPrivRegions(instance.getPriv(privName).getID());
    }

    public final Map<Long, Date> getPrivRegionsAll(String privName) throws PalioException {
        return getPrivRegionsAll(instance.getPriv(privName).getID());
    }

    public final List<Long> getPrivRegions(Long userID, Long privID) throws PalioException {
        PUser user = instance.getUser(userID);
        return getPrivRegions(user.getPrivRegions(privID));
    }

    public final List<Long> getPrivRegions(Long userID, String privName) throws PalioException {
        PUser user = instance.getUser(userID);
        return getPrivRegions(user.getPrivRegions(privName));
    }

    public final Map<Long, Date> getPrivRegionsAll(Long userID, Long privID) throws PalioException {
        PUser user = instance.getUser(userID);
        return user.getPrivRegions(privID);
    }

    public final Map<Long, Date> getPrivRegionsAll(Long userID, String privName) throws PalioException {
        PUser user = instance.getUser(userID);
        return user.getPrivRegions(privName);
    }

    public final Boolean hasRolePriv(Long roleID, Long privID) throws PalioException {
        return instance.getRole(roleID).hasPriv(privID);
    }

    public final Boolean hasPriv(Long userID, @PalioParam(meaning = PalioParamMeaning.PRIV_ID) Long privID, Long regionID) throws PalioException {
        return instance.getUser(userID).hasPriv(privID, regionID);
    }

    /**
     * Session user has given privID
     * @param privID priviledge ID
     * @param regionID Region ID
     * @return true if user has given priviledge
     */
    public final Boolean hasPriv(@PalioParam(meaning = PalioParamMeaning.PRIV_ID) Long privID, Long regionID) {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasPriv(privID, regionID);
    }

    /**
     * Session user has given privID
     * @param privID priviledge ID
     * @return true if user has given priviledge
     */
    public final Boolean hasPriv(@PalioParam(meaning = PalioParamMeaning.PRIV_ID) Long privID) {
        PSession session = Instance.getCurrent().getSession();
        // The cast picks the Long overload of hasPriv for a null region. A bare null would be
        // ambiguous between the Long and String overloads.
        return session != null && session.hasPriv(privID, (Long) null);
    }

    /**
     * Session user has given privilege name
     * @param privName privilege name
     * @return true if user has given priviledge
     */
    public final Boolean hasPriv(@PalioParam(meaning = PalioParamMeaning.PRIV_CODE) String privName) throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasPriv(privName, (Long) null);
    }

    /**
     * Session user has given privilege name
     * @param privName privilege name
     * @param regionID Region ID
     * @return true if user has given priviledge in given region
     */
    public final Boolean hasPriv(@PalioParam(meaning = PalioParamMeaning.PRIV_CODE) String privName, Long regionID) throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasPriv(privName, regionID);
    }

    /**
     * Session user has given privilege ID
     * @param privID priviledge ID
     * @param regionName Region Name
     * @return true if user has given priviledge in given region
     */
    public final Boolean hasPriv(@PalioParam(meaning = PalioParamMeaning.PRIV_CODE) Long privID, String regionName) throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasPriv(privID, regionName);
    }

    /**
     * Session user has given privilege name
     * @param privName privilege name
     * @param regionName Region name
     * @return true if user has given privilege in given region
     */
    public final Boolean hasPriv(@PalioParam(meaning = PalioParamMeaning.PRIV_CODE) String privName, String regionName) throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasPriv(privName, regionName);
    }

    /**
     * This method checks if the user satisfies one of the privsIDs
     * @param privsIDs certain privileges
     * @param userID User ID
     * @param regionID Region ID
     * @return true if the user satisfies one of the privs specified on the list
     * @throws palio.PalioException
     */
    public final Boolean hasOneOfPrivsID (Long userID, @PalioParam(meaning = PalioParamMeaning.PRIV_ID) Object[] privsIDs, Long regionID) throws PalioException {
        PUser puser = instance.getUser(userID);
        return puser.hasOneOfPrivsID(privsIDs, regionID);
    }

    /**
     * This method checks if the user satisfies one of the privsIDs
     * @param privsIDs certain privileges
     * @param userID User ID
     * @return true if the user satisfies one of the privs specified on the list
     * @throws palio.PalioException
     */
    public final Boolean hasOneOfPrivsID (Long userID, @PalioParam(meaning = PalioParamMeaning.PRIV_ID) Object[] privsIDs) throws PalioException {
        PUser puser = instance.getUser(userID);
        // A null region is passed here, the same as in the session-based hasPriv(privID).
        return puser.hasOneOfPrivsID(privsIDs, (Long) null);
    }

    /**
     * This method checks if the session user satisfies one of the privsIDs
     * @param privsIDs certain privileges
     * @param regionID Region ID
     * @return true if the user satisfies one of the privs specified on the list
     */
    public final Boolean hasOneOfPrivsID (@PalioParam(meaning = PalioParamMeaning.PRIV_ID) Object[] privsIDs, Long regionID) {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasOneOfPrivsID(privsIDs, regionID);
    }

    /**
     * This method checks if the session user satisfies one of the privsIDs
     * @param privsIDs certain privileges
     * @return true if the user satisfies one of the privs specified on the list
     */
    public final Boolean hasOneOfPrivsID (@PalioParam(meaning = PalioParamMeaning.PRIV_ID) Object[] privsIDs) {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasOneOfPrivsID(privsIDs, (Long) null);
    }

    /**
     * This method checks if the session user satisfies one of the privsNames
     * @param privsNames certain privileges
     * @param regionID Region ID
     * @return true if the user satisfies one of the privs specified on the list
     */
    public final Boolean hasOneOfPrivsNames (@PalioParam(meaning = PalioParamMeaning.PRIV_CODE) Object[] privsNames, Long regionID) throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasOneOfPrivsNames(privsNames, regionID);
    }

    /**
     * This method checks if the session user satisfies one of the privsNames
     * @param privsNames certain privileges
     * @return true if the user satisfies one of the privs specified on the list
     */
    public final Boolean hasOneOfPrivsNames (@PalioParam(meaning = PalioParamMeaning.PRIV_CODE) Object[] privsNames) throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasOneOfPrivsNames(privsNames, (Long)null);
    }

    /**
     * This method checks if the session user satisfies one of the privsIDs
     * @param privsIDs certain privileges
     * @param regionName Region name
     * @return true if the user satisfies one of the privs specified on the list
     */
    public final Boolean hasOneOfPrivsID (@PalioParam(meaning = PalioParamMeaning.PRIV_ID) Object[] privsIDs, String regionName) throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasOneOfPrivsID(privsIDs, regionName);
    }

    /**
     * This method checks if the session user satisfies one of the privsNames
     * @param privsNames certain privileges
     * @param regionName Region name
     * @return true if the user satisfies one of the privs specified on the list
     */
    public final Boolean hasOneOfPrivsNames (@PalioParam(meaning = PalioParamMeaning.PRIV_CODE) Object[] privsNames, String regionName) throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasOneOfPrivsNames(privsNames, regionName);
    }

    /**
     * This method returns IDs of all privileges the session user has
     * @return privileges IDs
     */
    @PalioMethod(meaning = PalioParamMeaning.PRIV_ID)
    public final Collection userPrivsID() {
        PSession session = Instance.getCurrent().getSession();
        if (session != null) {
            return session.getAllPrivs();
        }
        return new LinkedList<Long>();
    }

    /**
     * This method returns names of all privileges the session user has
     * @return privileges names
     */
    @PalioMethod(meaning = PalioParamMeaning.PRIV_CODE)
    public final List userPrivs() throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        if (session != null) {
            return getPrivsList(session);
        }
        return new LinkedList();
    }

    /**
     * This method returns IDs of all privileges one user has
     * @param userID User ID
     * @return privileges IDs
     */
    @PalioMethod(meaning = PalioParamMeaning.PRIV_ID)
    public final Collection userPrivsID(Long userID) throws PalioException {
        PUser puser = instance.getUser(userID);
        return puser.getAllPrivs();
    }

    /**
     * This method returns names of all privileges the user has
     * @param userID User ID
     * @return privilege names
     */
    @PalioMethod(meaning = PalioParamMeaning.PRIV_CODE)
    public final Collection userPrivsNames(Long userID) throws PalioException {
        // An alias that returns exactly what userPrivs(userID) returns.
        return userPrivs(userID);
    }

    /**
     * This method returns names of all privileges the user has
     * @param userID User ID
     * @return privilege names
     */
    @PalioMethod(meaning = PalioParamMeaning.PRIV_CODE)
    public final Collection userPrivs(Long userID) throws PalioException {
        // A user that is not found gives an empty list rather than null.
        PUser puser = instance.getUser(userID);
        if (puser != null) {
            return getPrivsList(puser);
        }
        return new LinkedList();
    }

    public final LinkedList getUsersWithPrivInRegion(@PalioParam(meaning = PalioParamMeaning.PRIV_ID) Long privID, Long regionID) throws PalioException {
        // Lists users holding the privilege through any unexpired role in the region, one row per
        // user, ordered by login. Each row holds the ID and the login.
        return instance.getPalioConnector().read("select p_user_id,(select login from p_users where id = urr.p_user_id) as name " +
                "From P_Users_Roles_Regions urr join p_privs_roles pr on urr.p_role_id = pr.p_role_id " +
                "Where P_region_Id = ? and pr.P_priv_id = ? " +
                "and (urr.expire_date is null or urr.expire_date > ?) " +
                "group by p_user_id order by name", new Object[]{regionID, privID, new Date()});
    }

    /**
     * Returns all users with roles in given region
     * @param regionID region ID
     * @return all users with roles in given region
     * @throws PalioException
     */
    public final LinkedList getUsersInRegion(Long regionID) throws PalioException {
        // Rows are grouped by user, so a user with several roles in the region appears once.
        return instance.getPalioConnector().read("select p_user_id,(select login from p_users where id = purr.p_user_id) as name " +
                "From P_Users_Roles_Regions purr Where P_region_Id = ? " +
                "and (purr.expire_date is null or purr.expire_date > ?) " +
                "group by p_user_id order by name", new Object[]{regionID,new Date()});
    }

    /**
     * Returns all users ID with specified roleID in selected region
     * @param roleID role ID to check
     * @param regionID region ID
     * @return all users ID with specified roleID in selected region
     * @throws PalioException
     */
    public final LinkedList getUsersWithRoleInRegion(Long roleID, Long regionID) throws PalioException {
        return instance.getPalioConnector().read("select p_user_id,(select login from p_users where id = purr.p_user_id) as name " +
                "From P_Users_Roles_Regions purr where P_region_Id = ? and P_role_id = ? " +
                "and (purr.expire_date is null or purr.expire_date > ?) " +
                "group by p_user_id order by name", new Object[]{regionID, roleID, new Date()});
    }


    /**
     * Covers every region. A user who has the role in several regions still appears once.
     */
    public final LinkedList getUsersWithRoleList(Long roleID) throws PalioException {
        return instance.getPalioConnector().read("select p_user_id,(select login from p_users where id = purr.p_user_id) as name " +
                "from p_users_roles_regions purr " +
                "where p_role_id = ? " +
                "and (purr.expire_date is null or purr.expire_date > ?) " +
                "group by p_user_id order by name",
                new Object[]{roleID, new Date()});
    }

     /**
     * Returns number of possible sessions for given user
     * @param userID User ID
     * @return number of possible sessions
     * @throws PalioException
      */
    public final Long getExpireSessions(Long userID) throws PalioException {
        PUser puser = instance.getUser(userID);
        return puser.getExpireSessions();
    }

    /**
     * Sets current number of possible sessions for user
     * @param userID User ID
     * @param count possible session count number
     * @throws PalioException
     */
    public final void setExpireSessions(Long userID, Long count) throws PalioException {
        PUser puser = instance.getUser(userID);
        puser.setExpireSessions(count);
    }

     /**
     * Returns maximal number of possible sessions for given user
     * @param userID User ID
     * @return maximal number of possible sessions
     * @throws PalioException
     */
    public final Long getMaxSessions(Long userID) throws PalioException {
        PUser puser = instance.getUser(userID);
        return puser.getMaxSessions();
    }

    /**
     * Sets maximal number of possible sessions for user
     * @param userID User ID
     * @param count maximal session count number
     * @throws PalioException
     */
    public final void setMaxSessions(Long userID, Long count) throws PalioException {
        PUser puser = instance.getUser(userID);
        puser.setMaxSessions(count);
    }

    /**
     * Returns number of active sessions
     * @return number of active sessions
     */
     public final Long getSessionCount(Long userID) throws PalioException {
        PUser puser = instance.getUser(userID);
        // The int count is widened to Long for callers.
        return (long)puser.getSessionsCount();
     }
    /**
     * Returns instance session timeout
     * @return instance session timeout
     */
     public final Long getInstanceSessionTimeout() {
        return instance.getSessionTimeout();
     }

    /**
     * Returns session timeout
     * @return session timeout
     */
     public final Long getSessionTimeout(Long userID) throws PalioException {
        PUser puser = instance.getUser(userID);
        return puser.getSessionTimeout();
     }

     /** Set max session duration
      *
      * @param userID User ID
      * @param maxSessionDuration max session duration
      * @throws PalioException
      */
    public final void setMaxSessionDuration(Long userID, Long maxSessionDuration) throws PalioException {
        PUser puser = instance.getUser(userID);
        puser.setMaxSessionDuration(maxSessionDuration);
    }

     /** Returns max session duration
      *
      * @param userID User ID
      * @return max session duration
      * @throws PalioException
      */
    public final Long getMaxSessionDuration(Long userID) throws PalioException {
        PUser puser = instance.getUser(userID);
        return puser.getMaxSessionDuration();
    }

    /**
     * Sets session timeout
     * @param userID User ID
     * @param sessionTimeout timeout value
     * @throws PalioException
     */
    public final void setSessionTimeout(Long userID, Long sessionTimeout) throws PalioException {
        PUser puser = instance.getUser(userID);
        puser.setSessionTimeout(sessionTimeout);
    }

    /**
     * Sets session region to new one
     * @param regionID Region ID
     * @throws PalioException
     */
    public final void setSessionRegion(Long regionID) throws PalioException {
        // Throws a NullPointerException when there is no current session, because the region is
        // read before any check.
        PSession session = Instance.getCurrent().getSession();
        Long oldRegionID = session.getRegionID();
        // When the instance stores the region in the session, the switch is tried first. It is
        // kept only if the current page stays reachable, so a user cannot move into a region where
        // the page they are on is forbidden.
        if (instance.isSessionStoreRegion()) {
            //Set new region temporary and check
            //if user has access to current page in this region
            session.preSetRegionID(regionID);
            // The access check runs against the session while it already holds the new region.
            // This is why preSetRegionID must come before canAccess.
            if (Instance.getCurrent().getPage().canAccess(session)) {
                // setRegionID is called only after the check passes, so the region is applied for
                // good only when access holds.
                session.setRegionID(regionID);
            } else {
                //if user lost access to page in new region then restore old one
                session.preSetRegionID(oldRegionID);
                // The old region has already been restored when this is thrown, so the session is
                // left as it was before the call.
                throw new PalioException("Insufficient privileges to access current page in target Region");
            }
        } else {
            // Without session-stored regions there is no page check, and the region is set
            // directly.
            session.setRegionID(regionID);
        }
    }


     /**
     * Returns expiration date for special user
     * @param userID User ID
     * @return the date when the user account expires
     * @throws PalioException
      */
    public final Date getExpireDate(Long userID) throws PalioException {
        PUser puser = instance.getUser(userID);
        return puser.getExpireDate();
    }

    /**
     * Set expiration date for special user
     * @param userID User ID
     * @param expire the expire date
     * @throws PalioException
     */
    public final void setExpireDate(Long userID, Date expire) throws PalioException {
        PUser puser = instance.getUser(userID);
        puser.setExpireDate(expire);
    }

    /**
     * Returns last login date
     * @param userID User ID
     * @return last user login date
     * @throws PalioException
     */
    public final Date getLastLogin(Long userID) throws PalioException {
         PUser puser = instance.getUser(userID);
         return puser.getLastLogin();
     }


    /**
     * Returns last wrong login date
     * @param userID User ID
     * @return last invalid login date
     * @throws PalioException
     */
    public final Date getLastWrongLogin(Long userID) throws PalioException {
         PUser puser = instance.getUser(userID);
         return puser.getLastWrongLogin();
     }

//**************************************************************
//              Administrative methods
//**************************************************************

    /**
     * Returns LinkedList of roles
     * (LinkedList contains all roles from database)
     * @return roles linked list
     * @see palio.pelements.PRole
     */
    public LinkedList getRolesList() throws PalioException {
        return instance.getPalioConnector().getRolesList();
    }

    /**
     * Creates role without parentPRole and returns its ID
     * @param name Role name
     * @param displayName Role display name
     * @param description Role description
     * @return ID of new PRole
     * @see palio.pelements.PRole
     * @see palio.pelements.PRole#getID()
     */
    public Long createRole(String name, String displayName, String description) throws PalioException {
        return createRole(name, displayName, description, null);
    }

    /**
     * Creates role and returns ID of this PRole
     * @param name Role name
     * @param displayName Role display name
     * @param description Role description
     * @param parentID source PRole which will be inherited
     * @return ID of created PRole
     * @see palio.pelements.PRole
     * @see palio.pelements.PRole#getID()
     */
    public Long createRole(String name, String displayName, String description, Long parentID) throws PalioException {
        // Creating a role changes the hierarchy, so the cached privilege-to-role mapping is
        // cleared after the insert.
        Long id = new PRole(instance, parentID, name, displayName, description).getID();
        instance.clearPrivsToRolesHierarchy();
        return id;
    }

    /**
     * Updates role with specified ID with new name, displayName, description and parent ID
     * @param roleID PRole ID to update
     * @param roleName PRole name
     * @param displayName PRole display name
     * @param description PRole description
     * @param parentID Parent ID
     * @throws palio.PalioException
     */
    public final void updateRole(Long roleID, String roleName, String displayName, String description, Long parentID) throws PalioException {
        // All fields are replaced, so passing null for any of them sets it to null, including
        // removing the parent.
        PRole pRole = instance.getRole(roleID);
        pRole.setName(roleName);
        pRole.setDisplayName(displayName);
        pRole.setDescription(description);
        pRole.setParentID(parentID);
        pRole.save();
        // The cached privilege hierarchy is cleared after the save, because the parent may have
        // changed.
        instance.clearPrivsToRolesHierarchy();
    }

    /**
     * Completely removes role with specified ID from database and palio
     * @param ID Role ID
     * @throws PalioException
     */
    public void deleteRole(Long ID) throws PalioException {
        // The order is the database row first, then the local cache, then the cluster. Other nodes
        // are told only after the local state is consistent.
        instance.getPalioConnector().deleteRole(ID);
        instance.clear(Instance.ROLE, ID);
        instance.clearPrivsToRolesHierarchy();
        Cluster cluster = instance.getCluster();
        if (cluster != null) {
            // Other cluster nodes are asked to drop the same cache entry, so they do not keep
            // serving the deleted role.
            cluster.sendClearCache(Instance.ROLE, ID, true);
        }
    }


    /**
     * Return LinkedList of Object[] containing all privileges
     * @return The linked list of rows with privilege ID as first element
     * @throws PalioException
     */
    public LinkedList getPrivsList() throws PalioException {
        return instance.getPalioConnector().getPrivsList();
    }

    /**
     * Returns privileges rows that belong to the role
     * @param roleID Role ID
     * @return privileges rows of the role
     */
    @PalioMethod(meaning = PalioParamMeaning.PRIV_ID)
    public LinkedList getRolePrivs(Long roleID) throws PalioException {
        // Filters a fresh copy of the full privilege list, keeping the rows whose first element is
        // a privilege the role has. The role's own data is never changed.
        LinkedList privsList = getPrivsList();
        PRole pRole = instance.getRole(roleID);
        ListIterator iterator = privsList.listIterator(0);
        while (iterator.hasNext()) {
            Object[] privRow = (Object[])iterator.next();
            if (!pRole.hasPriv((Long)privRow[0])) {
                // Removal goes through the iterator so the list can shrink while it is being
                // walked without a ConcurrentModificationException.
                iterator.remove();
            }
        }
        return privsList;
    }

    /**
     * Returns all privileges except of existing in PRole privileges
     * @param roleID PRole ID
     * @return all privileges rows except of that in PRole
     * @throws PalioException
     */
    @PalioMethod(meaning = PalioParamMeaning.PRIV_ID)
    public LinkedList getNotRolePrivs(Long roleID) throws PalioException {
        // This is the complement of getRolePrivs: the same list and test, with the condition
        // reversed.
        LinkedList privsList = getPrivsList();
        PRole pRole = instance.getRole(roleID);
        ListIterator iterator = privsList.listIterator(0);
        while (iterator.hasNext()) {
            Object[] privRow = (Object[])iterator.next();
            if (pRole.hasPriv((Long)privRow[0])) {
                iterator.remove();
            }
        }
        return privsList;
    }

    /**
     * Creates new priviledge and returns privID
     * @param name Priviledge name
     * @param description Priviledge description
     * @return the ID of new priviledge
     */
    @PalioMethod(meaning = PalioParamMeaning.PRIV_ID)
    public Long createPriv(String name, String description) throws PalioException {
        // The privilege is filed under the first tree type known to the admin module, and its name
        // also serves as its code.
        Admin admin = (Admin)instance.getModule("admin");
        return new PPriv(instance, admin.getFirstTreeTypeID(), name, name, description).getID();
    }

    /**
     * Creates new priviledge and returns privID
     * @param name Priviledge name
     * @param description Priviledge description
     * @return the ID of new priviledge
     */
    @PalioMethod(meaning = PalioParamMeaning.PRIV_ID)
    public Long createPriv(Long typeID, String name, @PalioParam(meaning = PalioParamMeaning.PRIV_CODE) String code, String description) throws PalioException {
        return new PPriv(instance, typeID, name, code, description).getID();
    }

    /**
     * Removes priviledge with specified ID
     * @param ID Priviledge ID to delete
     * @throws palio.PalioException
     */
    public void deletePriv(@PalioParam(meaning = PalioParamMeaning.PRIV_ID) Long ID) throws PalioException {
        // The deletion follows the same order as deleteRole: database, local cache, hierarchy,
        // then cluster.
        instance.getPalioConnector().deletePriv(ID);
        instance.clear(Instance.PRIV, ID);
        instance.clearPrivsToRolesHierarchy();
        Cluster cluster = instance.getCluster();
        if (cluster != null) {
            cluster.sendClearCache(Instance.PRIV, ID, true);
        }
    }

    /**
     * Adds a priviledge to role
     * @param roleID Role ID
     * @param privID Priviledge ID
     */
    public void addPrivToRole(Long roleID, @PalioParam(meaning = PalioParamMeaning.PRIV_ID) Long privID) throws PalioException {
        // The database is written first. The cached role is then updated in place rather than
        // evicted, so later checks on this node see the privilege at once.
        instance.getPalioConnector().addPrivToRole(roleID, privID);
        PRole role = instance.getRole(roleID);
        // If the role is not loaded, only the database and hierarchy change, and the role picks up
        // the privilege when it is next read.
        if (role != null) {
            role.addPriv(privID);
        }
        instance.clearPrivsToRolesHierarchy();
        Cluster cluster = instance.getCluster();
        if (cluster != null) {
            // Other nodes receive the specific addition rather than a cache clear, matching the
            // in-place update done here.
            cluster.sendAddPrivToRole(roleID, privID);
        }
    }


    /**
     * Removes a priviledge from role
     * @param roleID Role ID
     * @param privID Priviledge ID
     */
    public void remPrivFromRole(Long roleID, @PalioParam(meaning = PalioParamMeaning.PRIV_ID) Long privID) throws PalioException {
         // Removal evicts the cached role instead of editing it, so it is reloaded from the
         // database without the privilege.
         instance.getPalioConnector().remPrivFromRole(roleID, privID);
         instance.clear(Instance.ROLE, roleID);
         instance.clearPrivsToRolesHierarchy();
         Cluster cluster = instance.getCluster();
         if (cluster != null) {
             cluster.sendClearCache(Instance.ROLE, roleID, true);
         }
    }

    /**
     * Does nothing.
     * @deprecated
     */
    @Deprecated
    public void rebuildPrivs() throws PalioException {
    }

    /**
     * Returns priviledge ID by specified priviledge name
     * @param name String - Priviledge name
     * @return : Object - Priviledge ID
     */
    @PalioMethod(meaning = PalioParamMeaning.PRIV_ID)
    public Long getPriv(@PalioParam(meaning = PalioParamMeaning.PRIV_CODE) String name) throws PalioException {
        return instance.getPriv(name).getID();
    }

    /**
     * Returns priviledge name by specified priviledge ID
     * @param ID : Priviledge ID
     * @return : String - Priviledge name
     */
    @PalioMethod(meaning = PalioParamMeaning.PRIV_CODE)
    public String getPriv(@PalioParam(meaning = PalioParamMeaning.PRIV_ID) Long ID) throws PalioException {
        return instance.getPriv(ID).getIndexedValue();
    }

    /**
     * Returns role ID by specified role name
     * @param name String - Role name
     * @return : Object - Role ID
     */
    public Long getRole(String name) throws PalioException {
         return instance.getRole(name).getID();
    }

    /**
     * Returns role name by specified role ID
     * @param ID Role ID
     * @return : String - Role name
     */
    public String getRole(Long ID) throws PalioException {
        return instance.getRole(ID).getIndexedValue();
    }

     /**
     * Creates new region
     *  @param name String name
     *  @param displayName String display name
     * @param parent Object : parent PRegion ID (null if no parent)
     * @return ID of created region
     * @throws PalioException
     * @see palio.pelements.PRegion
     */
    public Long createRegion(String name, String displayName, Long parent) throws PalioException {
        return new PRegion(instance, parent, name, displayName).getID();
    }

    /**
     * Completely removes region from palio and database
     * @param ID Region ID
     * @throws PalioException
     */
    public void deleteRegion(Long ID) throws PalioException {
        // Regions do not take part in the privilege-to-role hierarchy, so only the region cache
        // entry is cleared.
        instance.getPalioConnector().deleteRegion(ID);
        instance.clear(Instance.REGION, ID);
        Cluster cluster = instance.getCluster();
        if (cluster != null) {
            cluster.sendClearCache(Instance.REGION, ID);
        }
    }

    /**
     * Returns region ID by specified region name
     * @param name Region name
     * @return : Object - PRegion ID
     * @throws PalioException
     */
    public Long getRegion(String name) throws PalioException {
        return instance.getRegion(name).getID();
    }

    /**
     * Returns region name by specified region ID
     * @param ID Region ID
     * @return : String - PRegion name
     * @throws PalioException
     */
    public String getRegion(Long ID) throws PalioException {
        return instance.getRegion(ID).getIndexedValue();
    }

    /**
     * Locks user
     * @param userID : User ID
     * @throws PalioException
     */
    public void lockUser(Long userID) throws PalioException {
        PUser user = instance.getUser(userID);
        user.lockUser();
    }

    /**
     * Unlocks user
     * @param userID : User ID
     * @throws PalioException
     */
    public void unlockUser(Long userID) throws PalioException {
        PUser user = instance.getUser(userID);
        user.unlockUser();
    }

//**************************************************************
//                  Internal methods
//**************************************************************
    /**
     * This internal method returns names of all privileges the user has
     * @param authorization Authorization
     * @return privilege names
     */
    @PalioMethod(meaning = PalioParamMeaning.PRIV_ID)
    private List getPrivsList(Authorization authorization) throws PalioException {
        LinkedList privs = new LinkedList();
        // Privilege IDs are turned into their names, in the order given by getAllPrivs.
        for (Long privID : authorization.getAllPrivs()) {
            privs.add(instance.getPriv(privID).getIndexedValue());
        }
        return privs;
    }

    /**
     * {@code User.createSession()} should be used instead
     *
     * @return : Long - session ID
     * @throws palio.PalioException
     * on errors in creating new session
     * @see User#createSession()
     */
    @Deprecated
    public final Long makeSession() throws PalioException {
        // Kept only to delegate to createSession.
        return createSession();
    }

    /**
     * {@code User.createSession(userID)} should be used instead
     *
     * @param userID User ID
     * @return : Long - session ID
     * @throws palio.PalioException
     * on errors in creating new session
     * @see User#createSession(java.lang.Long)
     */
    @Deprecated
    public final Long makeSession(Long userID) throws PalioException {
        return createSession(userID);
    }

    /**
     * {@code User.createSession(login)} should be used instead
     *
     * @param userName String - user name
     * @return : Long - session ID
     * @throws palio.PalioException
     * on errors in creating new session
     * @see User#createSession(java.lang.String)
     */
    @Deprecated
    public final Long makeSession(String userName) throws PalioException {
        return createSession(userName);
    }

    /**
     * {@code Page.login()} should be used instead
     *
     * @see Page#login()
     */
    @Deprecated
    public final String login(@PalioParam(meaning = PalioParamMeaning.PAGE_ID) Object pageID, Object rowID, String additionalParams) throws PalioException {
        return Page.login(pageID, rowID, additionalParams);
    }

    /**
     * {@code Page.login()} should be used instead
     *
     * @see Page#login()
     */
    @Deprecated
    public final String login(@PalioParam(meaning = PalioParamMeaning.PAGE_ID) Object pageID, String additionalParams) throws PalioException {
        return Page.login(pageID, additionalParams);
    }

    /**
     * {@code Page.login()} should be used instead
     *
     * @see Page#login()
     */
    @Deprecated
    public final String login(@PalioParam(meaning = PalioParamMeaning.PAGE_ID) Object pageID, Object rowID) throws PalioException {
        return Page.login(pageID, rowID);
    }

    /**
     * {@code Page.login()} should be used instead
     *
     * @see Page#login()
     */
    @Deprecated
    public final String login(@PalioParam(meaning = PalioParamMeaning.PAGE_ID) Object pageID) throws PalioException {
        return Page.login(pageID);
    }

    /**
     * {@code Page.logout()} should be used instead
     *
     * @see Page#logout()
     */
    @Deprecated
    public final String logout(@PalioParam(meaning = PalioParamMeaning.PAGE_ID) Object pageID, Object rowID, String additionalParams) throws PalioException {
        return Page.logout(pageID, rowID, additionalParams);
    }

    /**
     * {@code Page.logout()} should be used instead
     *
     * @see Page#logout()
     */
    @Deprecated
    public final String logout(@PalioParam(meaning = PalioParamMeaning.PAGE_ID) Object pageID, String additionalParams) throws PalioException {
        return Page.logout(pageID, additionalParams);
    }

    /**
     * {@code Page.logout()} should be used instead
     *
     * @see Page#logout()
     */
    @Deprecated
    public final String logout(@PalioParam(meaning = PalioParamMeaning.PAGE_ID) Object pageID, Object rowID) throws PalioException {
        return Page.logout(pageID, rowID);
    }

    /**
     * {@code Page.logout()} should be used instead
     *
     * @see Page#logout()
     */
    @Deprecated
    public final String logout(@PalioParam(meaning = PalioParamMeaning.PAGE_ID) Object pageID) throws PalioException {
        return Page.logout(pageID);
    }

    /**
     * {@code Page.logout()} should be used instead
     *
     * @see Page#logout()
     */
    @Deprecated
    public final String logout() {
        return Page.logout();
    }

    /**
     * A session counts as active only when both the ID and the key match.
     */
    public final Boolean isSessionActive(Long sessionID, String sessionKey) {
        return instance.getSession(sessionID, sessionKey) != null;
    }
    
    /**
     * Returns one row per active session: ID, key, login date, logout date, last activity and
     * client IP, in that order.
     */
    public final LinkedList getActiveSessions() {
        Iterator iterator = instance.getActiveSessions().iterator();
        LinkedList sessions = new LinkedList();
        while (iterator.hasNext()) {
        	PSession session = (PSession)iterator.next();
        	sessions.add(new Object[]{session.getID(),session.getKey(),session.getLoginDate(),session.getLogoutDate(),session.getLastActivated(),session.getClientIP()});
        }
        return sessions;
    }
   
    /**
     * Returns user id in active session
     * @param sessionID
     * @param sessionKey
     * @return user id or null if the session doesn't exist
     */
    public final Long userID(Long sessionID, String sessionKey) {
        PSession session = instance.getSession(sessionID, sessionKey);
        return session == null ? null : session.getUserID();
    }

    /**
     * Returns user id in session
     * @param sessionID
     * @return user id or null if session doesn't exist
     */
    public final Long userID(Long sessionID) throws PalioException {
        PSession session = instance.getSession(sessionID);
        return session == null ? null : session.getUserID();
    }
    
    /**
     * @return headers added to session
     */
    public Map getSessionHTTPHeaders(Long sessionID, String sessionKey) throws PalioException {
        // Unlike the other lookups by ID and key, a missing session is an error here rather than a
        // null result.
        PSession session = instance.getSession(sessionID, sessionKey);
        if (session == null) {
            throw new PalioException(PResources.get("Module.User.Error.NoSuchSession") + " - sessionID:" + sessionID + ", sessionKey:" + sessionKey);
        }
        return session.getHTTPHeaders();
    }

    /**
     * Sets locale for the current user
     * @param language locale language part
     */
    public void setLocale(String language) throws PalioException {
        // Changes the stored locale of the session's user. Does nothing when there is no session.
        PSession session = Instance.getCurrent().getSession();
        if (session != null) {
            Long userId = session.getUserID();
            PUser user = instance.getUser(userId);
            user.setLocale(language);
        }
    }

    /**
     * Returns null without a session, unlike getSessionRegionID, which fails.
     */
    public Long getRegionID() {
        PSession session = Instance.getCurrent().getSession();
        if (session == null) {
            return null;
        } else {
            return session.getRegionID();
        }
    }
}
