/*
 * Adapts SQLConnector to any JDBC driver named in the properties. It turns result-set columns into
 * Java values, maps Java classes to SQL type codes, and writes LOBs through the JDBC Blob and Clob
 * calls; sequences are not supported.
 */
package palio.connectors;

import java.io.IOException;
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
import java.util.Properties;

import palio.PalioException;

/**
 * Generic SQL databases connector, implementation-neutral
 */
class GenericSQLConnector extends SQLConnector {

	public GenericSQLConnector(String url, Properties properties) throws PalioException {
		super(url, properties);						
		try {
			// Loads and creates the class named by the "driver" property by reflection; any
			// failure, a missing property included, becomes a PalioException naming that
			// property's value.
			driver = (Driver)Class.forName(properties.getProperty("driver")).newInstance();
		} catch(Exception e) {
			throw new PalioException(properties.getProperty("driver")+" driver class not found.",e);
		}
	}
	
	/**
	 * Returns the generic connector type
	 * @return generic connector type (0)
	 */
	public int getType() {
		return SQLConnectable.GENERIC;
	}

	protected final Object resolveDataValue(ResultSet rSet, int column) throws SQLException {
		final ResultSetMetaData metaData = rSet.getMetaData();
		final int dataType = metaData.getColumnType(column);
		final int scale = metaData.getScale(column);
		switch(dataType) {
			// A NUMERIC with scale above zero comes back as a BigDecimal at that scale, using
			// half-even rounding, so a NUMERIC(10,2) holding 2.5 gives 2.50.
			case Types.NUMERIC: if(scale > 0) {
				final BigDecimal val = rSet.getBigDecimal(column);
				return val != null ? val.setScale(scale,BigDecimal.ROUND_HALF_EVEN) : null;
			} else {
				// getLong returns 0 for SQL NULL, so wasNull tells a real zero from NULL.
				final long val = rSet.getLong(column);
				return rSet.wasNull() ? null : new Long(val);
			}
			case Types.CLOB: Clob clob = rSet.getClob(column);
				// JDBC LOB positions start at 1, so this reads the whole CLOB as one String; the
				// length is cast to int.
				return clob != null ? clob.getSubString(1,(int)clob.length()) : null;
			case Types.BLOB: Blob blob = rSet.getBlob(column);
				return blob != null ? blob.getBytes(1,(int)blob.length()) : null;
			// Any other column type is returned as the driver's own getObject value.
			default: return rSet.getObject(column);
		}
	}

	/**
	 * Maps the Java class of a parameter to a java.sql.Types code, with Long and BigDecimal both
	 * mapping to NUMERIC and unlisted classes to OTHER.
	 */
	protected final int resolveJavaType(Class javaClass, boolean function) throws SQLException {
		if(javaClass == String.class) return Types.CHAR;
		if(javaClass == Timestamp.class) return Types.TIMESTAMP;
		if(javaClass == Long.class) return Types.NUMERIC;
		if(javaClass == BigDecimal.class) return Types.NUMERIC;
		if(javaClass == Clob.class) return Types.CLOB;
		if(javaClass == Blob.class) return Types.BLOB;
		if(javaClass == byte[].class) return Types.VARBINARY;
		return Types.OTHER;
	}

	/**
	 * Returning false tells callers that no separate LOB write step is needed after an insert.
	 */
	public boolean needWriteLob() {
		return false;
	}

	protected void writeClob(Clob clob, String body) throws SQLException {
		clob.setString(1,body);
	}
	protected void writeBlob(Blob blob, byte[] body) throws SQLException {
		blob.setBytes(1,body);
	}
	protected void writeBlob(Blob blob, Object body) throws SQLException, IOException {
		// Stores any Java object in the BLOB in Java serialization form, written from position 1.
		final ObjectOutputStream os = new ObjectOutputStream(blob.setBinaryStream(1));
		os.writeObject(body);
		// the object stream buffers its output; closing flushes it and ends the blob stream
		os.close();
	}

	public Long getSequence(String sequenceName) throws PalioException {
		// Every call throws, because this connector has no way to read a sequence.
		throw new PalioException(nameForLog, new Exception("Method not implemented"), fileErrorLog);
	}
	
}
