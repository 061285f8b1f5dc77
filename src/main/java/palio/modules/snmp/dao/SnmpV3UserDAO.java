/*
 * Stores SNMPv3 user credentials in SNMP_USERS: a user name plus authentication and privacy
 * algorithm and password. Every statement binds the version constant to VERSION, so rows with any
 * other VERSION value are never read, updated or deleted here. saveUser first looks the name up
 * with getByName and then inserts or updates, giving one row per version and name. Read methods
 * map rows with rowToUser, whose indexes follow the SELECT column order.
 */
package palio.modules.snmp.dao;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import palio.PalioException;
import palio.connectors.PalioConnectable;
import palio.modules.snmp.model.SnmpV3User;

public class SnmpV3UserDAO {
	
	private final PalioConnectable connector;
	private Logger moduleLogger = null;
	
	public SnmpV3UserDAO(PalioConnectable connector) {
		this.connector = connector;
	}
	
	/**
	 * Bound as the string "3" to the VERSION parameter of every statement in this class, which
	 * limits all reads and writes to those rows.
	 */
	private final static String version = "3";
	
	public void setModuleLogger(Logger logger) {
		this.moduleLogger = logger;
	}
	
	/**
	 * Indexes follow the column order of select_by_name and select_all, from USERNAME at 0 to
	 * PRIV_PASSWORD at 4; a null row gives null.
	 */
	private SnmpV3User rowToUser(Object[] row) {
		if (row == null) {
			return null;
		}
		SnmpV3User result = new SnmpV3User();
		result.setUserName((String)row[0]);
		result.setAuthAlgorithm((String)row[1]);
		result.setAuthPassword((String)row[2]);
		result.setPrivAlgorithm((String)row[3]);
		result.setPrivPassword((String)row[4]);
		return result;
	}
	
	private final static String insert_user = "INSERT INTO SNMP_USERS (VERSION, USERNAME, AUTH_ALGORITHM, AUTH_PASSWORD, PRIV_ALGORITHM, PRIV_PASSWORD) VALUES (?,?,?,?,?,?)";
	private final static String update_user = "UPDATE SNMP_USERS SET AUTH_ALGORITHM=?, AUTH_PASSWORD=?, PRIV_ALGORITHM=?, PRIV_PASSWORD=? WHERE VERSION = ? AND USERNAME = ?";
	private final static String select_by_name = "SELECT USERNAME, AUTH_ALGORITHM, AUTH_PASSWORD, PRIV_ALGORITHM, PRIV_PASSWORD FROM SNMP_USERS WHERE VERSION = ? AND USERNAME = ?";
	private final static String select_all = "SELECT USERNAME, AUTH_ALGORITHM, AUTH_PASSWORD, PRIV_ALGORITHM, PRIV_PASSWORD FROM SNMP_USERS WHERE VERSION = ?";
	private final static String remove_user = "DELETE FROM SNMP_USERS WHERE VERSION = ? AND USERNAME = ?";
	private final static String remove_all_users = "DELETE FROM SNMP_USERS WHERE VERSION = ?";
		
	/**
	 * Returns false only for a null user; otherwise it writes and returns true. The lookup and the
	 * write are separate calls with no transaction around them.
	 */
	public boolean saveUser(SnmpV3User user) throws PalioException {
		if (user == null) {
			return false;
		}
		
		SnmpV3User existing = getByName(user.getUserName());
		
		if (existing == null) {
			connector.write(insert_user, new Object[] {
				version,
				user.getUserName(),
				user.getAuthAlgorithm(),
				user.getAuthPassword(),
				user.getPrivAlgorithm(),
				user.getPrivPassword()
			});
		}
		else {
			// Parameters follow the placeholders of update_user: the four SET columns first, then
			// version and user name for the WHERE clause. All four credential fields are
			// overwritten, including with null values.
			connector.write(update_user, new Object[] {
				user.getAuthAlgorithm(),
				user.getAuthPassword(),
				user.getPrivAlgorithm(),
				user.getPrivPassword(),
				version,
				user.getUserName()
			});
		}
		return true;
	}
		
	/**
	 * Returns null when no version-3 row has this name, which is how saveUser chooses between
	 * insert and update.
	 */
	public SnmpV3User getByName(String userName) throws PalioException {
		return rowToUser(connector.readLine(select_by_name, new Object[] {version, userName}));
	}
	
	public List<SnmpV3User> getAll() throws PalioException {
		List<SnmpV3User> result = new LinkedList<SnmpV3User>();
		for(Object[] row : (LinkedList<Object[]>) connector.read(select_all, new Object[] {version})) {
			result.add(rowToUser(row));
		}
		return result;
	}
	
	/**
	 * Deletes only the version-3 row with this name; a name that is not found deletes nothing.
	 */
	public void removeByName(String userName) throws PalioException {
		connector.write(remove_user, new Object[] {version, userName});
	}
	
	/**
	 * Removes every version-3 user and leaves rows of other versions in place.
	 */
	public void removeAll() throws PalioException {
		connector.write(remove_all_users, new Object[] {version});
	}
}
