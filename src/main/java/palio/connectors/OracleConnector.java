package palio.connectors;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.Properties;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

import palio.Logger;
import palio.PalioException;
import palio.connectors.schema.generators.OracleSQLGenerator;

/**
 * Oracle Database connector
 */
class OracleConnector extends SQLPalioConnector {
	/** Class handles Oracle JDBC driver connection. */
	private static Driver connDriver;
	static {
		try { 
			// loading the Oracle JDBC driver
			connDriver = (Driver)Class.forName("oracle.jdbc.driver.OracleDriver").newInstance();
			Logger.info("Loaded ORACLE Driver.");
		} catch (Exception e) {
			Logger.info("No ORACLE Driver.");
		}
	}
	public static final boolean acceptsURL(String URL)  throws PalioException {
		try {
			return (connDriver == null ? false : connDriver.acceptsURL(URL));
		} catch (SQLException e) {
			throw new PalioException(e);
		}
	}

	public OracleConnector(String url, Properties properties) {
		// Tablespace names come from the properties; if they are not set, null is passed to the
		// generator.
		super(url, properties, new OracleSQLGenerator(properties.getProperty("DataTablespace"),properties.getProperty("IndexTablespace")));
		driver = connDriver;
		
		// Sent to the server to test or keep open a connection; dual always holds exactly one row.
		refreshSQL = "select sysdate from dual";
	}
    
    public int getType() {
        return SQLConnectable.ORACLE;
    }
    
    /**
     * Initializes the connector.
     */
    public void init() throws PalioException {
    	super.init();
    }

    /**
     * Method resolves value type returned by ResultSet.
     *
     * @param rSet
     * @param column
     * @return
     * @throws SQLException
     */
    protected final Object resolveDataValue(ResultSet rSet, int column) throws SQLException {
    	ResultSetMetaData metaData = rSet.getMetaData();
    	int dataType = metaData.getColumnType(column);
    	int scale = metaData.getScale(column);
    	BigDecimal deci;
    	Timestamp date;
        Blob blob;
        Clob clob;
    	switch (dataType) {
	    case Types.NUMERIC:			                
	        if(scale > 0) {
	            deci = rSet.getBigDecimal(column);
	            return (deci != null ? deci.setScale(scale, BigDecimal.ROUND_HALF_EVEN) : null);
	        }                					                
	        // NUMBER without precision and computed values report no scale: only a whole value
	        // within the long range becomes Long, a fraction or a larger value stays BigDecimal.
	        return wholeOrDecimal(rSet.getBigDecimal(column));
	    case Types.DATE:
	    case Types.TIMESTAMP:
	    case Types.TIME:
	        date = rSet.getTimestamp(column);
	        return (date != null ? new Date(date.getTime()) : null);
        case Types.BLOB:
            blob = rSet.getBlob(column);
            return (blob != null ? blob.getBytes(1, (int)blob.length()) : null);
        case Types.CLOB:
            clob = rSet.getClob(column);
            return (clob != null ? clob.getSubString(1, (int)clob.length()) : null);
    	}
    	return rSet.getObject(column);
    }
    protected final int resolveJavaType(Class javaClass, boolean function) throws SQLException {
        // With a driver major version above 1, every function-call parameter binds as CHAR
        // whatever its class.
        if(driver.getMajorVersion() > 1 && function) {
            // function call parameters are passed as CHAR
            return Types.CHAR;
        } else if (javaClass == null) {
            // A null value binds as NULL on drivers above version 1 and as CHAR on older ones.
            return (driver.getMajorVersion() > 1 ? Types.NULL : Types.CHAR);
        } else if (javaClass == String.class) {
            return Types.CHAR;
        } else if (javaClass == Timestamp.class) {
            return Types.TIMESTAMP;
        } else if (javaClass == Long.class) {
            return Types.NUMERIC;
        } else if (javaClass == BigDecimal.class) {
            return Types.NUMERIC;
        } else if (javaClass == Clob.class) {
                return Types.CLOB;
        } else if (javaClass == Blob.class) {
                return Types.BLOB;
        } else if (javaClass == byte[].class) {
            return Types.VARBINARY;
        }
        return Types.OTHER;
    }
    /**
     * Returns information for Oracle connector what we do not need to write LOB using
     * streams only if the driver major version is above 1.
     * Returns, if data must be  written by streams.
     * @return <code>true</code> if must be written by stream, otherwise <code>false</code>
     */
    public boolean needWriteLob() {
    	// Only drivers at major version 1 or below need LOBs written through the stream methods.
    	if(driver.getMajorVersion() > 1) return false;
    	return true;
    }
    /**
     * Writes a clob.<b/>
     * All data must be trimed by using a table trim procedure.
     * @param clob
     * @param body
     * @throws SQLException
     */
    protected void writeClob(Clob clob, String body) throws SQLException, IOException {
    	// The wrapper counts the characters written and trims the CLOB to that length on close, so
    	// a shorter body overwrites a longer one without leaving its old tail behind.
    	Writer out = new BufferedWriter(trimmingWriter( clob, ((CLOB)clob).getCharacterOutputStream()));
    	try {
    	    out.write(body);
    	    out.flush();
    	}
        finally { out.close();}
    }
    /**
     * Writes a Blob.
     * @param blob
     * @param body
     * @throws IOException
     */
    protected void writeBlob (Blob blob, byte[] body) throws SQLException, IOException {
    	// Same as writeClob: the length is counted in bytes and the BLOB is trimmed to it on
    	// close.
    	OutputStream out = new BufferedOutputStream(trimmingOutputStream(blob, ((BLOB)blob).getBinaryOutputStream()));
    	try {
    	    out.write(body);
    	    out.flush();
    	}
        finally { out.close();}
    }
    /**
    * Method must write Object stream as SQL statement.
    * @param blob
    * @param body
    */
    protected void writeBlob(Blob blob, Object body) throws SQLException, IOException {
    	// The count is taken from the serialized bytes, so the blob is trimmed to the length of
    	// the serialized form.
    	ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(trimmingOutputStream( blob, ((BLOB)blob).getBinaryOutputStream())));
    	try {
    	    out.writeObject(body);
    	    out.flush();
    	}
        finally { out.close();}
    }
 
    /**
     * Next value of the named sequence (for INSERT statements)
     * @return a sequence value
     * @throws PalioException
     */
    public Long getSequence(String sequenceName) throws PalioException {
        // The name is joined straight into the SQL, and a null name becomes the identifier "null".
        return (Long)readLine("select "+sequenceName+".nextval from dual")[0];
    }
	/**
	 * Prepares an SQL statement for trimming specfied BLOB or CLOB by using oracle.
	 * @param connection
	 * @return CallableStatement
	 * @throws SQLException
	 */
	private static CallableStatement getTrimStatement( Connection connection) throws SQLException {
		// Prepare statement call by using an Oracle built-in package to do so
		return connection.prepareCall(
			"BEGIN dbms_lob.trim(:p_lob, :p_length); END;");
	}
	/**
	 * Trims a CLOB or BLOB to the specified new length.
	 * @param lob Object CLOB/BLOB
	 * @param totalLen 
	 * @throws IOException
	 */
	private static void trim( Object lob, long totalLen) throws IOException {
		CallableStatement trimStatement = null;

		try {
			/*
			 Obtain the connection of the specified LOB
			 and prepare the trim statement 
			*/
			Connection connection = (lob instanceof CLOB) ?
				((oracle.sql.CLOB)lob).getJavaSqlConnection() :
				((oracle.sql.BLOB)lob).getJavaSqlConnection();
			// The call must run on the LOB's own connection, or it cannot see the same LOB
			// locator.
			trimStatement = getTrimStatement(connection);
			// specify a LOB and its length
			trimStatement.setObject(1, lob);
			trimStatement.setLong(2, totalLen);
			trimStatement.executeUpdate();
		} catch(SQLException ex) {
			// SQLException is wrapped as IOException so that stream close() can throw it; only the
			// message is kept, not the cause.
			throw new IOException(ex.getMessage());
		} finally {
			if(trimStatement != null) {
				try {
					// A failure while closing is ignored, so it cannot hide the outcome of the
					// trim.
					trimStatement.close();
				} catch(SQLException ex2) {
					// ignore
				}
			}
		}
	}
	/**
	 * Returns OutputStream to trim specified lob.
	 * @param lob Object CLOB/BLOB
	 * @param out Output stream to be trimed
	 * @return OutputStream out to trim
	 */
	static OutputStream trimmingOutputStream(final Object lob,
			final OutputStream out) {
		return new OutputStream() {
			// Written by every write method, so any write that bypasses them would leave the
			// count, and the trim, short.
			long totalLen = 0;

			public void close() throws IOException {
				out.close();
				trim(lob, totalLen);
			}

			public void flush() throws IOException {
				out.flush();
			}

			// The single-byte write is overridden too, since the default array write routes
			// through it and would otherwise double-count.
			public void write(int b) throws IOException {
				out.write(b);
				totalLen++;
			}

			public void write(byte[] buf, int off, int len) throws IOException {
				out.write(buf, off, len);
				totalLen += len;
			}
		};
	}

	/**
	 * Returns Writer to trim specified lob.
	 * @param lob Object CLOB/BLOB
	 * @param out  to be trimed
	 * @return Writer out to trim
	 */
	static Writer trimmingWriter(final Object lob, final Writer out) {
		return new Writer() {
			long totalLen = 0;

			public void close() throws IOException {
				out.close();
				trim(lob, totalLen);
			}

			public void flush() throws IOException {
				out.flush();
			}

			public void write(char[] cbuf, int off, int len) throws IOException {
				out.write(cbuf, off, len);
				totalLen += len;
			}
		};
	}
    
}
