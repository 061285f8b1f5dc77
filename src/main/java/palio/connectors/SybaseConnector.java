package palio.connectors;

import java.io.IOException;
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
import palio.connectors.schema.generators.SybaseSQLGenerator;

public class SybaseConnector extends SQLPalioConnector {
	private static Driver connDriver;
	
	// load Sybase driver only if it is available
	static {
		try {
			// The driver is loaded reflectively so the class still loads when the jConnect jar is
			// absent; connDriver then stays null.
			connDriver = (Driver)Class.forName("com.sybase.jdbc3.jdbc.SybDriver").newInstance();
			Logger.info("Loaded jConnect Sybase Driver.");
		} catch (Exception e) {
			Logger.info("No jConnect Sybase Driver.");
		}
	}
	
	/**
	 * Return TRUE if driver for this URL can be used. 
	 * 
	 * @param URL url to be verified
	 * @return TRUE if driver for this URL can be used
	 * @throws PalioException in case the driver fails to check the URL
	 */
	public final static boolean acceptsURL(String URL) throws PalioException {
		try {
			// A null driver means the Sybase driver is unavailable, so no URL is accepted.
			return connDriver != null && connDriver.acceptsURL(URL);
		} catch (SQLException e) {
			throw new PalioException(e);
		}
	}
	
	public SybaseConnector(String url, Properties properties) {
		super(url, properties, new SybaseSQLGenerator());
		this.driver = connDriver;	

		// Lightweight statement used by the base connector to check or refresh a connection.
		this.refreshSQL = "select 1";
	}
	
	@Override
	public int getType() {
		return SQLConnectable.SYBASE;
	}

	@Override
	protected final Object resolveDataValue(ResultSet rSet, int column) throws SQLException {
		final ResultSetMetaData metaData = rSet.getMetaData();
		final int dataType = metaData.getColumnType(column);
		final int scale = metaData.getScale(column);

		switch(dataType) {
			case Types.TINYINT: 
			case Types.NUMERIC: 
			case Types.DECIMAL:
			case Types.INTEGER:
			case Types.SMALLINT: 
			case Types.FLOAT:
			case Types.DOUBLE: {
				// A positive scale keeps fractions as BigDecimal; otherwise a whole value within
				// the long range is returned as a Long, and a FLOAT or DOUBLE fraction (scale 0)
				// stays a BigDecimal. For example, 12.345 in a scale 2 column becomes 12.34 and
				// 12.355 becomes 12.36 under half-even rounding.
				if (scale > 0) {
					final BigDecimal val = rSet.getBigDecimal(column);
					return val != null ? val.setScale(scale, BigDecimal.ROUND_HALF_EVEN) : null;
				} else {
					return wholeOrDecimal(rSet.getBigDecimal(column));
				}
			}
			case Types.LONGVARCHAR: return rSet.getString(column);
			// DATE, TIME and TIMESTAMP are all read as timestamps and returned as java.util.Date,
			// keeping full millisecond precision.
			case Types.DATE: { 
				final Timestamp date = rSet.getTimestamp(column);
				return date != null ? new Date(date.getTime()) : null; 
			}
			case Types.TIME: { 
				final Timestamp date = rSet.getTimestamp(column);
				return date != null ? new Date(date.getTime()) : null; 
			}
			case Types.TIMESTAMP: { 
				final Timestamp date = rSet.getTimestamp(column);
				return date != null ? new Date(date.getTime()) : null ; 
			}
			default: return rSet.getObject(column);
		}
	}
	
	@Override
	protected final int resolveJavaType(Class javaClass, boolean function) {
		// Java classes not listed here map to Types.OTHER and leave the decision to the driver.
		if (javaClass == null) return Types.NULL;
		else if (javaClass == java.lang.String.class) return Types.VARCHAR;
		else if (javaClass == java.sql.Timestamp.class) return Types.TIMESTAMP;
		else if (javaClass == Long.class) return Types.BIGINT;
		else if (javaClass == java.math.BigDecimal.class) return Types.DECIMAL;
		else if (javaClass == byte[].class) return Types.VARBINARY;
		else return Types.OTHER;
	}
	
	protected String resolveDBType(Class clazz) throws PalioException {
		if (clazz == String.class) return "varchar";
		else if (clazz == Long.class) return "int";
		else if (clazz == BigDecimal.class) return "numeric";
		else if (clazz == java.sql.Date.class) return "datetime";
		else if (clazz == Clob.class) return "text";
		else if (clazz == Blob.class) return "image";
		else if (clazz == Boolean.class) return "char(1)";
		else throw new PalioException("Class " + clazz.toString() + " is not implemented");
	}

	@Override
	public boolean needWriteLob() {
		// Returns false because LOB content is bound directly; the LOB writers below always throw.
		return false;
	}

	@Override
	protected void writeClob(Clob clob, String content) throws SQLException, IOException {
		throw new SQLException("Operation not supported on Sybase Server");		
	}

	@Override
	protected void writeBlob(Blob blob, byte[] content) throws SQLException, IOException {
		throw new SQLException("Operation not supported on Sybase Server");
	}

	@Override
	protected void writeBlob(Blob blob, Object content) throws SQLException, IOException {
		throw new SQLException("Operation not supported on Sybase Server");
	}
	
	@Override
	public Long getSequence(String tabName) throws PalioException {
		if (tabName==null) return null;
		// Sequence names ending in _S are mapped to the table name, so ORDERS_S reads from ORDERS.
		if (tabName.endsWith("_S")) tabName = tabName.substring(0, tabName.length() - 2);
		// Emulates a sequence with max(ID)+1; an ID not above the last one handed out for the
		// table (not inserted yet) is moved past it, so concurrent callers get distinct values.
		final Long id = (Long)readLine("select max(ID)+1 from " + tabName)[0];
		// An empty table gives NULL, so numbering starts at 1.
		return nextNotHandedOut(tabName, (id!=null) ? id.longValue() : 1L);
	}
}
