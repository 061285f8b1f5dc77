/*
 * Implements BasicPalioConnectable as a connector that stores nothing: every lookup returns null,
 * loadSessions returns 0, and every update method does nothing. None of its methods throws, so
 * callers get empty results instead of errors.
 */
package palio.connectors;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.Properties;

import palio.PalioException;
import palio.pelements.PMedia;
import palio.pelements.PMimeType;
import palio.pelements.PObject;
import palio.pelements.PPage;
import palio.pelements.PPriv;
import palio.pelements.PRegion;
import palio.pelements.PRole;
import palio.pelements.PSession;
import palio.pelements.PTreeType;
import palio.pelements.PUser;

/**
 * Extends Connector for its URL and property handling; every BasicPalioConnectable method below is
 * filled in with no data source behind it.
 */
public class FilePalioConnector extends Connector implements BasicPalioConnectable {

	/**
	 * Passes the URL and properties to Connector and reads nothing more from them.
	 */
	public FilePalioConnector(String url, Properties properties) {
		super(url, properties);
	}

	/**
	 * Nothing is held open, so closing releases nothing.
	 */
	public void close() {
	}

	/**
	 * No cached data exists, so refreshing has no effect.
	 */
	protected void refresh() throws PalioException {
	}

	/**
	 * Single-item lookups by ID or name return null, so a caller cannot tell "not found" from any
	 * other case.
	 */
	public PObject getObject(Long ID) throws PalioException {
		return null;
	}

	public PPage getPage(Long ID) throws PalioException {
		return null;
	}

	public PMedia getMedia(Long ID) throws PalioException {
		return null;
	}

	/**
	 * Bulk getters return null rather than an empty collection, so callers that iterate must check
	 * for null first.
	 */
	public Collection getAllMedia() throws PalioException {
		return null;
	}

	public Collection<PObject> getAllObjects() throws PalioException {
		return null;
	}

	public Collection getAllPages() throws PalioException {
		return null;
	}

	public Collection getAllPrivs() throws PalioException {
		return null;
	}

	public Collection getAllRoles() throws PalioException {
		return null;
	}

	public PMimeType getMimeType(Long ID) throws PalioException {
		return null;
	}

	public PPriv getPriv(Long ID) throws PalioException {
		return null;
	}

	public PPriv getPriv(String name) throws PalioException {
		return null;
	}

	/**
	 * List getters also return null instead of an empty LinkedList.
	 */
	public LinkedList getPrivsList() throws PalioException {
		return null;
	}

	public PRegion getRegion(Long ID) throws PalioException {
		return null;
	}

	public PRegion getRegion(String name) throws PalioException {
		return null;
	}

	public PRole getRole(Long ID) throws PalioException {
		return null;
	}

	public PRole getRole(String name) throws PalioException {
		return null;
	}

	public LinkedList getRolePrivs(Long roleID) throws PalioException {
		return null;
	}

	public LinkedList getRolesList() throws PalioException {
		return null;
	}

	public LinkedList getRolesRegionsForUser(Long userID)
			throws PalioException {
		return null;
	}

	public PSession getSession(Long ID) throws PalioException {
		return null;
	}

	public PTreeType getTreeType(Long ID) throws PalioException {
		return null;
	}

	public PUser getUser(Long ID) throws PalioException {
		return null;
	}

	public PUser getUser(String name) throws PalioException {
		return null;
	}

	public Collection getUsers() throws PalioException {
		return null;
	}

	/**
	 * No ID generator exists, so every request for a free ID returns null; a caller that unboxes
	 * the result would fail.
	 */
	public Long getFreePrivID() throws PalioException {
		return null;
	}

	public Long getFreeRegionID() throws PalioException {
		return null;
	}

	public Long getFreeRoleID() throws PalioException {
		return null;
	}

	public Long getFreeSessionID() throws PalioException {
		return null;
	}

	public Long getFreeUserID() throws PalioException {
		return null;
	}

	/**
	 * Session, role, privilege and user changes below are accepted and then dropped, so a later
	 * lookup still returns null.
	 */
	public void activateSession(PSession session, Long pageID, String params)
			throws PalioException {
	}

	public void addPrivToRole(Long roleID, Long privID) throws PalioException {
	}

	public void addRoleToUser(Long userID, Long roleID, Long regionID,
			Date expireDate) throws PalioException {
	}

	public void addAccessPrivToPage(Long privID, Long pageID)
			throws PalioException {
	}

	public void delAccessPrivFromPage(Long privID, Long pageID)
			throws PalioException {
	}

	public void addUser(Long Id, String name, byte[] password, Date expireDate,
			Long expireSessions, Long sessionTimeout) throws PalioException {
	}

	public void closeSession(PSession session) throws PalioException {
	}

	public void createPriv(Long ID, Long typeID, String name, String code,
			String description) throws PalioException {
	}

	public void createRegion(Long ID, String name, String displayName, Long parent) throws PalioException {
	}

	public void createRole(Long ID, String name, String displayName, String description,
			Long parentID) throws PalioException {
	}

	public void createRole(Long ID, String name, String displayName, String description)
			throws PalioException {
	}

	public void updateRole(Long ID, String name, String displayName, String description,
			Long parentID) throws PalioException {
	}

	public void deletePriv(Long ID) throws PalioException {
	}

	public void deleteRegion(Long ID) throws PalioException {
	}

	public void deleteRole(Long ID) throws PalioException {
	}

	/**
	 * Reports zero sessions loaded, since nothing is read.
	 */
	public int loadSessions() throws PalioException {
		return 0;
	}

	public void lockUser(Long userID) throws PalioException {
	}

	/**
	 * Media and objects passed here are dropped without error.
	 */
	public void putMedia(PMedia media) throws PalioException {
	}

	public void putObject(PObject object) throws PalioException {
	}

	public void putSession(PSession session) throws PalioException {
	}

	public void addSessionParam(PSession session, String name, Object value)
			throws PalioException {
	}

	public void updateSessionParam(PSession session, String name, Object value)
			throws PalioException {
	}

	public void remPrivFromRole(Long roleID, Long privID) throws PalioException {
	}

	public void removeRoleFromUser(Long userID, Long roleID, Long regionID)
			throws PalioException {
	}

	public void removeUser(Long userID) throws PalioException {
	}

	public void setUserSession(PSession s) throws PalioException {
	}

	public void setSessionRegion(PSession s) throws PalioException {
	}

	public void unlockUser(Long userID) throws PalioException {
	}

	public void updateUser(Long Id, String field, Object value)
			throws PalioException {
	}

	public void visitingPage(Long pageID, Long visitingCount, Date lastVisited)
			throws PalioException {
	}

	/**
	 * Configuration reads return null, and setConfig keeps nothing, so a value that was set cannot
	 * be read back.
	 */
	public Properties loadConfig() throws PalioException {
		return null;
	}

	public String getConfig(String name) throws PalioException {
		return null;
	}

	public void setConfig(String name, String value) throws PalioException {
	}
}
