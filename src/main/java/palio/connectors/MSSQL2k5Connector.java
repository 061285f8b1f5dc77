/*
 * Connector variant for the driver class named in the static block, loaded reflectively once per
 * class. If loading fails, connDriver stays null, acceptsURL returns false for every URL, and new
 * connectors get a null driver.
 */
package palio.connectors;

import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

import palio.Logger;
import palio.PalioException;

public class MSSQL2k5Connector extends MSSQLConnector {

	private static Driver connDriver = null;
	static {
		try {
			connDriver = (Driver) Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver").newInstance();
			Logger.info("Loaded MSSQL 2005/2008 Driver.");
		} catch (Exception e) {
			Logger.info("No MSSQL 2005/2008 Driver.");
		}
	}
	
	public static final boolean acceptsURL(String URL) throws PalioException {
		try {
			return connDriver != null && connDriver.acceptsURL(URL);
		} catch (SQLException e) {
			throw new PalioException(e);
		}
	}
	
	public MSSQL2k5Connector(String url, Properties properties) {
		super (url, properties);
		driver = connDriver;
	}

    
}
