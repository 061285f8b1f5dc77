package palio.pelements;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import palio.Instance;
import palio.Logger;
import palio.PalioException;

/**
 * Roles by region and the privileges they give; the superclass of PUser, which holds the roles,
 * and of PSession, which answers with the roles of its user.
 * <p>
 * A role is held per region until its expiry date (null: no expiry); a grant with a null region
 * covers every region, and a null region in a check means "in any region". A role gives the
 * privileges listed for it (PRole.getPrivsIterator). With the roles hierarchy a parent role also
 * counts as each of its descendants (Instance.getRoleHierarchy, getPrivRolesHierarchy); with the
 * regions hierarchy a grant in a region also covers the regions below it (PRegion.getParentID).
 * Privileges are derived from the roles at each check, so a change of a role's privileges is seen
 * at once.
 */
public abstract class Authorization implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so after deserialisation setInstance must be called before any check that looks
     * up roles, regions or privileges.
     */
    protected transient Instance instance;

    /** Role ID to (region ID to expiry date); guarded by its own monitor. */
    protected final Map<Long, Map<Long, Date>> rolesRegions = new HashMap<Long, Map<Long, Date>>();

    /** Set whenever the roles change; the privileges are derived from the roles at each check. */
    protected boolean privsMustBuild = true;

    public void setInstance(Instance instance) {
        this.instance = instance;
    }

    /** Grants the role in the region until the date (null: no expiry); memory only. */
    protected void putRole(Long roleID, Long regionID, Date expireDate) {
        // Writes and the copy made in roles() share this monitor, so a check never sees a
        // half-built region map.
        synchronized (rolesRegions) {
            Map<Long, Date> regions = rolesRegions.get(roleID);
            if (regions == null)
                rolesRegions.put(roleID, regions = new HashMap<Long, Date>());
            regions.put(regionID, expireDate);
            privsMustBuild = true;
        }
    }

    /** The roles the checks read (null: none); a session answers with its user's. */
    protected Map<Long, Map<Long, Date>> heldRoles() {
        return rolesRegions;
    }

    /** A copy of the roles held, taken under their lock. */
    private Map<Long, Map<Long, Date>> roles() {
        // Both levels are copied under the lock, so callers iterate without holding it and later
        // grants cannot disturb them. A null from heldRoles gives an empty map.
        Map<Long, Map<Long, Date>> held = heldRoles(), copy = new HashMap<Long, Map<Long, Date>>();
        if (held != null)
            synchronized (held) {
                for (Map.Entry<Long, Map<Long, Date>> role : held.entrySet())
                    copy.put(role.getKey(), new HashMap<Long, Date>(role.getValue()));
            }
        return copy;
    }

    /** Whether a grant covers one of the regions (null: any) and has not expired. */
    private static boolean valid(Map<Long, Date> grants, Collection<Long> regions) {
        if (grants != null)
            for (Map.Entry<Long, Date> grant : grants.entrySet())
                if ((grant.getKey() == null || regions == null || regions.contains(grant.getKey()))
                        && (grant.getValue() == null || grant.getValue().after(new Date())))
                    return true;
        return false;
    }

    private boolean holdsOneOf(Collection<Long> roleIDs, Collection<Long> regions) {
        // A null role list, for example a null role ID, holds nothing, so the check is false.
        if (roleIDs != null) {
            Map<Long, Map<Long, Date>> roles = roles();
            for (Long roleID : roleIDs)
                if (valid(roles.get(roleID), regions))
                    return true;
        }
        return false;
    }

    private static List<Long> one(Long id) {
        // A null ID gives null, which for a region means any region.
        return id == null ? null : Collections.singletonList(id);
    }

    /** The region and, with the hierarchy, the regions above it; null (any region) for none. */
    private List<Long> regions(Long regionID, Boolean hierarchy) throws PalioException {
        if (regionID == null)
            return null;
        List<Long> regions = new ArrayList<Long>();
        // The walk goes from the region upward through its parents, so a grant higher up covers
        // it. The contains check stops a parent loop from running forever.
        for (Long id = regionID; id != null && !regions.contains(id);
                id = Boolean.TRUE.equals(hierarchy) ? instance.getRegion(id).getParentID() : null)
            regions.add(id);
        return regions;
    }

    /** The roles held that list the privilege themselves. */
    private List<Long> rolesWithPriv(Long privID) throws PalioException {
        List<Long> roleIDs = new ArrayList<Long>();
        // Only roles that list the privilege directly are included; roles that gain it through the
        // hierarchy are not.
        for (Long roleID : roles().keySet())
            if (instance.getRole(roleID).hasPriv(privID))
                roleIDs.add(roleID);
        return roleIDs;
    }

    private static Long toID(Object value) {
        return value == null ? null
                : value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString());
    }

    private Long regionID(String regionName) throws PalioException {
        return instance.getRegion(regionName).getID();
    }

    private Long roleID(String roleName) throws PalioException {
        return instance.getRole(roleName).getID();
    }

    private Long privID(String privCode) throws PalioException {
        return instance.getPriv(privCode).getID();
    }

    /** Region ID to expiry of the role, or null when it is not held. */
    public Map<Long, Date> getRoleRegions(Long roleID) {
        return roles().get(roleID);
    }

    public Map<Long, Date> getRoleRegions(String roleName) throws PalioException {
        return getRoleRegions(roleID(roleName));
    }

    /** Region ID to expiry of the privilege through the roles held (the latest expiry wins). */
    public Map<Long, Date> getPrivRegions(Long privID) {
        Map<Long, Date> result = new HashMap<Long, Date>();
        try {
            for (Map.Entry<Long, Map<Long, Date>> role : roles().entrySet())
                if (instance.getRole(role.getKey()).hasPriv(privID))
                    for (Map.Entry<Long, Date> grant : role.getValue().entrySet()) {
                        Date known = result.get(grant.getKey());
                        // A null (no expiry) already stored is never replaced; a later date or a
                        // null replaces a dated expiry. Dates 1 May then null then 1 June give
                        // null.
                        if (!result.containsKey(grant.getKey())
                                || known != null && (grant.getValue() == null || grant.getValue().after(known)))
                            result.put(grant.getKey(), grant.getValue());
                    }
        } catch (PalioException e) {
            // A failed role lookup is logged, and the regions gathered up to that point are
            // returned.
            Logger.error(instance, "getPrivRegions " + privID, e);
        }
        return result;
    }

    public Map<Long, Date> getPrivRegions(String privCode) throws PalioException {
        return getPrivRegions(privID(privCode));
    }

    public boolean hasRole(Long roleID, Long regionID) {
        return holdsOneOf(one(roleID), one(regionID));
    }

    public boolean hasRole(String roleName, Long regionID) throws PalioException {
        return hasRole(roleID(roleName), regionID);
    }

    public boolean hasRole(Long roleID, String regionName) throws PalioException {
        return hasRole(roleID, regionID(regionName));
    }

    public boolean hasRole(String roleName, String regionName) throws PalioException {
        return hasRole(roleID(roleName), regionID(regionName));
    }

    public boolean hasRole(Long roleID, Long regionID, Boolean checkRolesHierarchy, Boolean checkRegionsHierarchy)
            throws PalioException {
        // With the hierarchy the role's hierarchy list from the instance is checked instead of the
        // role alone; a null role stays unmatched.
        return holdsOneOf(Boolean.TRUE.equals(checkRolesHierarchy) && roleID != null ? instance.getRoleHierarchy(roleID) : one(roleID),
                regions(regionID, checkRegionsHierarchy));
    }

    public boolean hasPriv(Long privID, Long regionID) {
        try {
            // The overload without hierarchies logs lookup failures and answers false instead of
            // throwing.
            return hasPriv(privID, regionID, Boolean.FALSE, Boolean.FALSE);
        } catch (PalioException e) {
            Logger.error(instance, "hasPriv " + privID, e);
            return false;
        }
    }

    public boolean hasPriv(String privCode, Long regionID) throws PalioException {
        return hasPriv(privID(privCode), regionID);
    }

    public boolean hasPriv(Long privID, String regionName) throws PalioException {
        return hasPriv(privID, regionID(regionName));
    }

    public boolean hasPriv(String privCode, String regionName) throws PalioException {
        return hasPriv(privID(privCode), regionID(regionName));
    }

    public boolean hasPriv(Long privID, Long regionID, Boolean checkRolesHierarchy, Boolean checkRegionsHierarchy)
            throws PalioException {
        // With the roles hierarchy the instance supplies the roles to test; without it, only the
        // held roles that list the privilege directly.
        return holdsOneOf(Boolean.TRUE.equals(checkRolesHierarchy) ? instance.getPrivRolesHierarchy(privID) : rolesWithPriv(privID),
                regions(regionID, checkRegionsHierarchy));
    }

    public boolean hasOneOfRolesID(Object[] roleIDs, Long regionID) {
        // An empty array gives false; each ID is checked in the given region only, without
        // hierarchies.
        for (Object roleID : roleIDs)
            if (hasRole(toID(roleID), regionID))
                return true;
        return false;
    }

    public boolean hasOneOfRolesID(Object[] roleIDs, String regionName) throws PalioException {
        return hasOneOfRolesID(roleIDs, regionID(regionName));
    }

    public boolean hasOneOfRolesNames(Object[] roleNames, Long regionID) throws PalioException {
        for (Object roleName : roleNames)
            if (hasRole(roleID(String.valueOf(roleName)), regionID))
                return true;
        return false;
    }

    public boolean hasOneOfRolesNames(Object[] roleNames, String regionName) throws PalioException {
        return hasOneOfRolesNames(roleNames, regionID(regionName));
    }

    public boolean hasOneOfPrivsID(Object[] privIDs, Long regionID) {
        for (Object privID : privIDs)
            if (hasPriv(toID(privID), regionID))
                return true;
        return false;
    }

    public boolean hasOneOfPrivsID(Object[] privIDs, String regionName) throws PalioException {
        return hasOneOfPrivsID(privIDs, regionID(regionName));
    }

    public boolean hasOneOfPrivsNames(Object[] privCodes, Long regionID) throws PalioException {
        for (Object privCode : privCodes)
            if (hasPriv(privID(String.valueOf(privCode)), regionID, Boolean.FALSE, Boolean.FALSE))
                return true;
        return false;
    }

    public boolean hasOneOfPrivsNames(Object[] privCodes, String regionName) throws PalioException {
        return hasOneOfPrivsNames(privCodes, regionID(regionName));
    }

    /** The roles held in some region and not expired. */
    public Collection<Long> getAllRoles() {
        List<Long> roleIDs = new ArrayList<Long>();
        for (Map.Entry<Long, Map<Long, Date>> role : roles().entrySet())
            if (valid(role.getValue(), null))
                roleIDs.add(role.getKey());
        return roleIDs;
    }

    /** The privileges given by the roles of getAllRoles(). */
    public Collection<Long> getAllPrivs() {
        // The set drops privileges given by several roles while keeping the order in which they
        // are first met.
        LinkedHashSet<Long> privIDs = new LinkedHashSet<Long>();
        try {
            for (Long roleID : getAllRoles())
                for (Iterator<Long> privs = instance.getRole(roleID).getPrivsIterator(); privs.hasNext();)
                    privIDs.add(privs.next());
        } catch (PalioException e) {
            // Privileges gathered before a failed role lookup are still returned.
            Logger.error(instance, "getAllPrivs", e);
        }
        return new ArrayList<Long>(privIDs);
    }
}
