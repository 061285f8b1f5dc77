package palio.connectors;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.Properties;

import evvotix.commons.sequence.Sequence;
import evvotix.commons.sequence.SequenceFactory;
import evvotix.commons.sequence.SequenceGroup;

import palio.PalioException;
import palio.connectors.schema.generators.MSSQL2kGenerator;
import palio.pelements.PMedia;
import palio.pelements.PObject;

/**
 * Connector for MSSQL: IDs come from in-memory sequences seeded from each table's max(ID), and LOB
 * columns are written in the insert itself, never through stream writes.
 */
public abstract class MSSQLConnector extends SQLPalioConnector {

    private final SequenceGroup sequences;

    /**
	 * Class constructor
	 * @param url
	 * @param properties
	 */
	public MSSQLConnector(String url, Properties properties) {
		super(url, properties, new MSSQL2kGenerator());

        refreshSQL = "select getdate()";

        // One factory for all sequences, so each name is bound to an MSSQLSequence that reads its
        // table's max(ID) for a start value and never stores its current value back.
        sequences = new SequenceGroup(new MSSQLSequenceFactory());
	}
	/**
	 * Returns database type of the MSSQL connector.
	 * 
	 * @return database type
	 */
	public int getType() {
		return SQLConnectable.MSSQL;
	}
    /**
     * Method resolves value type returned by ResultSet.
     * 
     * @param rSet ResultSet - read from
     * @param column - column numer
     * @return Object - a DataValue
     * @throws SQLException
     */
    protected final Object resolveDataValue(ResultSet rSet, int column) throws SQLException {
        ResultSetMetaData metaData = rSet.getMetaData();
        int dataType = metaData.getColumnType(column);
        int scale = metaData.getScale(column);
        BigDecimal deci;
        Timestamp date;
        switch (dataType) {
            case Types.TINYINT :
            case Types.BIGINT :
            case Types.NUMERIC :
            case Types.DECIMAL :
            case Types.INTEGER :
            case Types.SMALLINT :
            case Types.FLOAT :
            case Types.REAL :
            case Types.DOUBLE :
                // Any numeric type with a positive scale comes back as BigDecimal; with scale 0 or
                // less a whole value within the long range comes back as Long, and a FLOAT or
                // DOUBLE fraction (scale 0) stays a BigDecimal.
                if (scale > 0) {
                    deci = rSet.getBigDecimal(column);
                    // Rescaling to the column scale keeps the digit count fixed; a value read as
                    // 1.5 from a scale-2 column becomes 1.50.
                    return (deci != null ? deci.setScale(scale, BigDecimal.ROUND_HALF_EVEN) : null);
                } else {
                    return wholeOrDecimal(rSet.getBigDecimal(column));
                }
            case Types.LONGVARCHAR :
                // a column that cannot be read as a string yields a single space
                try {
                    return rSet.getString(column);
                } catch (SQLException e) {
                    return " ";
                }
            case Types.DATE :
            case Types.TIMESTAMP :
            case Types.TIME :
                date = rSet.getTimestamp(column);
                // Date, time and timestamp columns all come back as java.util.Date, with
                // sub-millisecond precision dropped.
                return (date != null ? new Date(date.getTime()) : null);
        }
        // Types not listed above are handed back as whatever the driver's getObject produces.
        return rSet.getObject(column);
    }
    /**
     * Method will try to create a java.sql.Type of java.lang.Class
     * If it fails to resolve the answer, the [OTHER] value will be returned.<br> 
     * Order of checking is : String, Timestamp, Long, BigDecimal and byte[]. If none matches - the [OTHER] will be returned.
     * 
     * @param javaClass - java class, which is used for analysis
     * @return sqlType
     */
    protected final int resolveJavaType(Class javaClass, boolean function) {
        if (javaClass == null) {
            return Types.NULL;
        }
        if (javaClass == String.class) {
            return Types.VARCHAR;
        }
        if (javaClass == Timestamp.class) {
            return Types.TIMESTAMP;
        }
        if (javaClass == Long.class) {
            return Types.BIGINT;
        }
        if (javaClass == BigDecimal.class) {
            return Types.DECIMAL;
        }
        // byte arrays bind as VARBINARY, since LOB streams are not used on this connector.
        if (javaClass == byte[].class) {
            return Types.VARBINARY;
        }
        // unknown type for ms sql
        return Types.OTHER;
    }
    /**
     * @return Long - free session ID
     */
    public Long getFreeSessionID() throws PalioException {
        return getSequence("P_SESSIONS");
    }
    /**
     * @return Long - free region ID
     */
    public Long getFreeRegionID() throws PalioException {
        return getSequence("P_REGIONS");
    }
    /**
     * @return Long - free user ID
     */
    public Long getFreeUserID() throws PalioException {
        return getSequence("P_USERS");
    }
    /**
     * @return Long - free role ID
     */
    public Long getFreeRoleID() throws PalioException {
        return getSequence("P_ROLES");
    }
    /**
     * @return Long - free privileges ID
     */
    public Long getFreePrivID() throws PalioException {
        return getSequence("P_PRIVS");
    }
    /**
     * Returns information is this connector can write stream data only by 
     * streming data.
     * Returns, if data must be  written by streams.
     * @return <code>true</code> if must be written by stream, otherwise <code>false</code>
     */
    public boolean needWriteLob() {
    	// MSSQL Server do not supports ANY LOB operations
    	return false;
    }
    /**
     * Writes a clob. As for MSSQL, all write operations are performed by write()
     * @throws SQLException
     */
    protected void writeClob(Clob clob, String body) throws SQLException, IOException {
    	// needWriteLob returns false, so callers pass LOB bodies to write() as plain parameters;
    	// this method and both writeBlob methods fail on every call.
    	throw new SQLException("Operation not supported on MSSQL Server");
    }
    /**
     * Writes a Blob.
     * @param blob
     * @param body
     * @throws SQLException
     */
    protected void writeBlob(Blob blob, byte[] body) throws SQLException, IOException {
    	throw new SQLException("Operation not supported on MSSQL Server");
    }
    /**
    * Method must write Object stream as SQL statement.
    * @param blob
    * @param body
    */
    protected void writeBlob(Blob blob, Object body) throws SQLException, IOException {
    	throw new SQLException("Operation not supported on MSSQL Server");
    }    

    
    /**
     * Returns next value for the provided sequenceName
     * @param sequenceName
     * @return Long next value
     */
    @Override
    public Long getSequence(String sequenceName) throws PalioException {
        if (sequenceName == null) {
            return null;
        }

        // The group hands back the sequence bound to this name; a null result means the start
        // value could not be read from the table.
        Long nextValue = sequences.getSequence(sequenceName).getNextValue();
        if (nextValue != null) {
            return nextValue;
        } else {
            throw new PalioException("Unable to retrive a next value for this sequence: " + sequenceName);
        }
    }

    /**
     * Place a P_MEDIA into the database
     * 
     * @param media
     *            Specified P_MEDIA to store
     */
    @Override
    public void putMedia(PMedia media) throws PalioException {
        write("insert into P_MEDIA (ID, P_TREE_TYPE_ID, P_MIME_TYPE_ID, LAST_UPDATED, DOC_SIZE, NAME, FILE_NAME, CONTENT, DESCRIPTION) values (?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[] { media.getID(),
                media.getTypeID(), media.getMimeTypeID(), media.getLastUpdated(), new Long(media.getSize()), media.getName(), media.getFileName(), media.getContent(), media.getDescription() });
    }

    /**
     * Place a P_OBJECTS into the database
     * 
     * @param object
     *            Specified P_OBJECTS to store
     */
    @Override
    public void putObject(PObject object) throws PalioException {
        write("insert into P_OBJECTS (ID, P_TREE_TYPE_ID, NAME, TAG, DESCRIPTION, TYPE_ID) values (?, ?, ?, ?, ?, ?)", new Object[] { object.getID(), object.getTypeID(), object.getName(), object.getTag(),
                object.getDescription(), object.getLanguageTypeId() });
    }

    private class MSSQLSequenceFactory implements SequenceFactory {

        @Override
        public Sequence createSequence(String sequenceName) {
            return new MSSQLSequence(sequenceName);
        }
    }

    private class MSSQLSequence extends Sequence {

        public final String sequenceName;
        public final String tableName;

        public MSSQLSequence(String sequenceName) {
            this.sequenceName = sequenceName;
            this.tableName = getTableName(sequenceName);
        }

        @Override
        protected Long getInitialValue() {
            try {
                Long id = (Long) readLine("select max(ID) from " + tableName)[0];
                // An empty table gives 0 as the start value, so the first ID is 1.
                return (id != null) ? id.longValue() : 0L;
            } catch (PalioException ex) {
                logError("Unable to get initial value for sequence: " + sequenceName, ex);
                // The error is only logged here; getSequence turns the null it causes into a
                // PalioException.
                return null;
            }
        }

		private String getTableName(String sequenceName) {
			if(sequenceName == null) throw new NullPointerException("sequence name");
			
			// A trailing "_S" or "_s" is dropped, so "P_USERS_S" and "P_USERS" both read max(ID)
			// from P_USERS.
			if(sequenceName.endsWith("_S") || sequenceName.endsWith("_s")) {
				sequenceName = sequenceName.substring(0, sequenceName.length() - 2);
			}
			return sequenceName;
		}

		/**
		 * Nothing is stored, so after a restart the start value is read from max(ID) again.
		 */
		@Override
        protected void persistCurrentValue(Long value)
                throws PalioException {
            /* not supported for this connector */
        }
    }
}
