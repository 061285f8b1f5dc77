package palio.connectors;

import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.Properties;

import palio.Logger;
import palio.PalioException;

/**
 * MySQL Server connector
 */
public class MySQLConnector extends SQLPalioConnector {
	/** Class handles MySQL JDBC driver connection. */
	private static Driver connDriver;
	static {
		// A missing driver leaves connDriver null, and acceptsURL then returns false for every
		// URL; no exception reaches the caller.
		try {
			// loading the MySQL JDBC driver
			connDriver = (Driver)Class.forName("com.mysql.jdbc.Driver").newInstance();
			Logger.info("Loaded MySQL Driver.");
		} catch (Exception e) {
			Logger.info("No MySQL Driver.");
		}
	}
	public static final boolean acceptsURL(String URL)  throws PalioException {
		try {
			return (connDriver == null ? false : connDriver.acceptsURL(URL));
		} catch (SQLException e) {
			throw new PalioException(e);
		}
	}
	public MySQLConnector(String url, Properties properties) {
		// A null schema generator is passed, so this connector has none.
		super(url, properties, null);
		driver = connDriver;
	}
    
    public int getType() {
        return SQLConnectable.MYSQL;
    }

    /**
     * Method resolves value type returned by ResultSet.
     *
     * @param rSet
     * @param column
     * @return
     * @throws SQLException
     */
    protected Object resolveDataValue(ResultSet rSet, int column) throws SQLException {
        ResultSetMetaData metaData = rSet.getMetaData();
        int dataType = metaData.getColumnType(column);
        int scale = metaData.getScale(column);        
        int precision = metaData.getPrecision(column);
        long val;
        BigDecimal deci;
        Timestamp date;
        Blob blob;
        Clob clob;
        switch (dataType) {
        	case Types.BINARY:
                return rSet.getBytes(column);
			case Types.DECIMAL:                
			case Types.NUMERIC:			                
			case Types.INTEGER:
				// A precision above 18 digits can overflow a long, so such columns come back as
				// BigDecimal even when the scale is 0.
				if(scale > 0 || precision > 18) {
					deci = rSet.getBigDecimal(column);
                    return (deci != null ? deci.setScale(scale, BigDecimal.ROUND_HALF_EVEN) : null);
                }                					                
                val = rSet.getLong(column);
                // wasNull separates SQL NULL from a stored 0.
                return (rSet.wasNull() ? null : new Long(val));
			case Types.DATE:
			case Types.TIMESTAMP:
			case Types.TIME:
                date = rSet.getTimestamp(column);
                return (date != null ? new Date(date.getTime()) : null);
			case Types.BLOB:
                blob = rSet.getBlob(column);
                // The int cast limits a LOB read to 2^31-1 bytes; reading starts at position 1
                // because JDBC LOB positions are 1-based.
                return (blob != null ? blob.getBytes(1, (int)blob.length()) : null);
			case Types.CLOB:
                clob = rSet.getClob(column);
                return (clob != null ? clob.getSubString(1, (int)clob.length()) : null);
        }
        return rSet.getObject(column);
    }
    /**
     * Method will try to create a java.sql.Type of java.lang.Class
     * If it fails to resolve the answer, the [OTHER] value will be returned.<br> 
     * Order of checking is : String, Timestamp, Long, BigDecimal, Clob, Blob and byte[]. If none matches - the [OTHER] will be returned.
     * 
     * @param javaClass - java class, which is used for analysis
     * @return sqlType
     * @throws SQLException
     */
    protected int resolveJavaType(Class javaClass, boolean function) throws SQLException {
        if (javaClass == null) {
            return Types.NULL;
        }
        if (javaClass == String.class) {
            // Strings and Clobs both bind as CHAR on this connector.
            return Types.CHAR;
        }
        if (javaClass == Timestamp.class) {
            return Types.TIMESTAMP;
        }
        if (javaClass == Long.class) {
            // Long and BigDecimal both bind as NUMERIC.
            return Types.NUMERIC;
        }
        if (javaClass == BigDecimal.class) {
            return Types.NUMERIC;
        }
        if (javaClass == Clob.class) {
            return Types.CHAR;
        }
        if (javaClass == Blob.class) {
            return Types.BLOB;
        }
        if (javaClass == byte[].class) {
            return Types.BLOB;
        }

        // unknown type for MySQL
        return Types.OTHER;
    }
    protected void writeBlob (Blob blob, byte[] body) throws Exception {
    	blob.setBytes(1, body);
    }
    protected void writeBlob(Blob blob, Object body) throws Exception {
    	// The object is Java-serialized into the blob starting at position 1; closing the stream
    	// flushes the buffered bytes into the blob.
    	ObjectOutputStream out = new ObjectOutputStream(blob.setBinaryStream(1));
    	out.writeObject(body);
    	out.close();
    }    
    protected void writeClob(Clob clob, String body) throws Exception {
    	clob.setString(1, body);
    }
    /**
     * Next ID for <code>sequenceName</code> at current ID+1.
     * @param sequenceName
     * @return nextID+1
     */
    public Long getSequence(String sequenceName) throws PalioException {
    	if(sequenceName == null) return null;
		// if sequenceName ends with _S, remove the "_S" ending
		if(sequenceName.endsWith("_S")) sequenceName = sequenceName.substring(0, sequenceName.length()-2);
		// Each call reads max(ID)+1 again; an ID not above the last one handed out for the table
		// (not inserted yet) is moved past it, so two callers that ask before either inserts get
		// distinct IDs.
		Long id = (Long)readLine("select max(ID)+1 from "+sequenceName)[0];
		// An empty table gives max(ID)+1 as NULL, so the first ID handed out is LONG_ONE.
		return nextNotHandedOut(sequenceName, id != null ? id : LONG_ONE);
    }
    /**
     * Returns information for MySQL connector what we ever must write LOB using
     * streams.
     * Returns, if data must be  written by streams.
     * @return <code>true</code> if must be written by stream, otherwise <code>false</code>
     */
    public boolean needWriteLob() throws PalioException {
    	return false;
    }
}
