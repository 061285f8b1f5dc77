/*
 * Connects to DB2 through the IBM JCC driver, which is loaded once for the class, and accepts only
 * URLs that driver accepts. The constructor sets the driver, turns off scrolling and sets a
 * keep-alive query against SYSIBM.SYSDUMMY1. When the "DB2-ZOS" property is true, it also sets a
 * startup statement and UTF-8 mode before creating the schema generator. The remaining methods map
 * values between JDBC and Java types when reading and binding, write LOBs in place and read
 * sequence values.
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
import java.util.Date;
import java.util.Properties;

import palio.Logger;
import palio.PalioException;
import palio.config.ConfigurationUtils;
import palio.connectors.schema.generators.DB2SQLGenerator;

public class DB2SQLConnector extends SQLPalioConnector {

    static {
        // If the driver cannot be loaded, connDriver stays null and acceptsURL returns false, so
        // the factory tries the other connector types for the URL.
        try {
            connDriver = (Driver) Class.forName("com.ibm.db2.jcc.DB2Driver").newInstance();
            Logger.info("Loaded DB2SQL Driver.");
        } catch (Exception e) {
            Logger.info("No DB2SQL Driver.");
        }
    }

    public static boolean acceptsURL(String URL) throws PalioException {
        try {
            return connDriver != null && connDriver.acceptsURL(URL);
        } catch (SQLException e) {
            throw new PalioException(e);
        }
    }
    private static Driver connDriver;

    public DB2SQLConnector(String url, Properties properties) {
        super(url, properties, null);
        // The constructor passes null to super and then copies the static driver into the
        // inherited field.
        driver = connDriver;
        enableScroll = false;
        refreshSQL = "select current timestamp from SYSIBM.SYSDUMMY1";
        
        // Check if target is type DB2SQL-ZOS
        if (ConfigurationUtils.parseBoolean(properties.getProperty("DB2-ZOS"))) {
            initSQL = "SET CURRENT RULES = 'STD'";
            utf8DB = true;
        }
        // The generator is built after the z/OS check so that it receives the utf8DB value that
        // check may have set.
        setGenerator(new DB2SQLGenerator(ConfigurationUtils.parseBoolean(properties.getProperty("DB2TabLenExt")), utf8DB));
    }

    @Override
    public int getType() {
        return SQLConnectable.DB2;
    }

    @Override
    protected final Object resolveDataValue(ResultSet rSet, int column) throws SQLException {
        ResultSetMetaData metaData = rSet.getMetaData();
        int dataType = metaData.getColumnType(column);
        int scale = metaData.getScale(column);
        int precision = metaData.getPrecision(column);
        switch (dataType) {
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIME:
                java.sql.Timestamp date = rSet.getTimestamp(column);
                return date != null ? new Date(date.getTime()) : null;
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.INTEGER:
                if (scale > 0 || precision > 18) {
                    BigDecimal val = rSet.getBigDecimal(column);
                    if (val != null) {
                        return val.setScale(scale, BigDecimal.ROUND_HALF_EVEN);
                    }
                    return null;
                } else {
                    long val = rSet.getLong(column);
                    return rSet.wasNull() ? null : val;
                }
            case Types.CLOB:
                Clob clob = rSet.getClob(column);
                // JDBC LOB positions start at 1, so the whole CLOB or BLOB is read from position 1
                // with its length cast to int.
                return clob != null ? clob.getSubString(1, (int) clob.length()) : null;
            case Types.BINARY:
                return rSet.getBytes(column);
            case Types.BLOB:
                Blob blob = rSet.getBlob(column);
                return blob != null ? blob.getBytes(1, (int) blob.length()) : null;
        }
        return rSet.getObject(column);
    }

    @Override
    protected final int resolveJavaType(Class javaClass, boolean function) {
        if (javaClass == null) {
            return Types.CHAR;
        } else if (javaClass == String.class) {
            return java.sql.Types.CHAR;
        } else if (javaClass == Timestamp.class) {
            return java.sql.Types.TIMESTAMP;
        } else if (javaClass == Long.class) {
            return Types.INTEGER;
        } else if (javaClass == BigDecimal.class) {
            return Types.INTEGER;
        } else if (javaClass == Clob.class) {
            return Types.CLOB;
        } else if (javaClass == Blob.class) {
            return Types.BLOB;
        } else if (javaClass == byte[].class) {
            return Types.BINARY;
        }
        return Types.OTHER;
    }

    @Override
    public boolean needWriteLob() {
        return false;
    }

    @Override
    protected void writeClob(java.sql.Clob clob, String body) throws SQLException {
        clob.setString(1, body);
    }

    @Override
    protected void writeBlob(java.sql.Blob blob, byte[] body) throws SQLException {
        blob.setBytes(1, body);
    }

    @Override
    protected void writeBlob(java.sql.Blob blob, Object body) throws SQLException, IOException {
        // The Java-serialized form of the object is written into the BLOB from position 1;
        // closing the stream flushes the buffered bytes into the BLOB.
        ObjectOutputStream objOut = new ObjectOutputStream(blob.setBinaryStream(1));
        objOut.writeObject(body);
        objOut.close();
    }

    @Override
    public Long getSequence(String sequenceName) throws PalioException {
        // Takes the first column of the one row read as the next value. The Long cast holds when
        // resolveDataValue returns a Long, that is, for a scale-0 value of at most 18 digits. The
        // sequence name is joined into the SQL text.
        return (Long) readLine("select next value for " + sequenceName + " from SYSIBM.SYSDUMMY1")[0];
    }
}
