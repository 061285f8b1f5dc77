/*
 * Loads the PostgreSQL JDBC driver once for the class and builds an SQL connector on it that
 * chooses its schema generator from the server's version string during init. Result-set values are
 * turned into plain Java objects: temporal columns become java.util.Date, NUMERIC becomes
 * BigDecimal or Long depending on scale, and LOBs become String or byte arrays. Java parameter
 * classes map the other way to JDBC type codes. LOBs are written directly, and sequence values
 * come from nextval.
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
import palio.connectors.schema.generators.DeprecatedPostgreSQLGenerator;
import palio.connectors.schema.generators.PostgreSQLGenerator;

import pl.com.torn.evvotix.util.VersionUtils;

/**
 * The PostgreSQL basic SQL connector
 */
class PostgreSQLConnector extends SQLPalioConnector {
  
  /**
   * Stays null when the driver class cannot be loaded, and acceptsURL then rejects every URL.
   */
  private static Driver connDriver=null;
  static {
    try {
      connDriver=(Driver)Class.forName("org.postgresql.Driver").newInstance();
      Logger.info("Loaded PostgreSQL Driver.");
    } catch (Exception e) {
      Logger.info("No PostgreSQL Driver.");
    }
  }

  public static final boolean acceptsURL(String URL) throws PalioException {
    try {
      return connDriver!=null && connDriver.acceptsURL(URL);
    } catch (SQLException e) {
      throw new PalioException(e);
    }
  }

  public PostgreSQLConnector(String URL,Properties properties) {
    super(URL,properties,new PostgreSQLGenerator());
    driver=connDriver;
    enableScroll=false;
  }

  public void init() throws PalioException {
    super.init();
    // servers from version 8.0 on use the current schema generator
    boolean newGenerator=false;
    try {
      // readLine returns the first result row, and element 0 holds the version text.
      String version=(String)readLine("SELECT version()")[0];
      if (version!=null) {
        int firstSpace=version.indexOf(' ');
        if (firstSpace>=0) {
            int lastSpace=version.indexOf(' ',firstSpace+1);
            // The token between the first and second space is compared with 8.0, for example
            // "PostgreSQL 9.6 on ..." yields "9.6", which is newer; with no second space the token
            // runs to the end of the string.
            newGenerator=VersionUtils.compareVersions(version.substring(firstSpace+1,lastSpace>=0?lastSpace:version.length()),"8.0")>=0;
        } else {
          newGenerator=VersionUtils.compareVersions(version,"8.0")>=0;
        }
      }
    } catch (PalioException e) {
      // A failed read leaves newGenerator false, so the deprecated generator is installed.
      Logger.warn(instance,"Cannot read database version from PostgreSQL connector",e);
    }
    // Replaces the generator passed to the superclass constructor.
    setGenerator(newGenerator?new PostgreSQLGenerator():new DeprecatedPostgreSQLGenerator(instance));
  }
  
  public int getType() {
    return SQLConnectable.POSTGRESQL;
  }
  
  protected final Object resolveDataValue(ResultSet rSet,int column) throws SQLException {
    ResultSetMetaData metaData=rSet.getMetaData();
    int dataType=metaData.getColumnType(column);
    int scale=metaData.getScale(column);
    switch (dataType) {
      case Types.DATE:
      case Types.TIMESTAMP:
      case Types.TIME: {
        // DATE, TIME and TIMESTAMP are all read as Timestamp and returned as java.util.Date with
        // the same millisecond value.
        Timestamp date=rSet.getTimestamp(column);
        return (date!=null)?new Date(date.getTime()):null;
      }
      case Types.NUMERIC:
        if (scale>0) {
          BigDecimal val=rSet.getBigDecimal(column);
          // For NUMERIC(10,2) holding 3.5 this yields 3.50, with half-even rounding if the driver
          // returns more digits.
          return (val!=null)?val.setScale(scale,BigDecimal.ROUND_HALF_EVEN):null;
        } else {
          long val=rSet.getLong(column);
          // wasNull is needed because getLong returns 0 for SQL NULL.
          if (rSet.wasNull()) return null;
          else return Long.valueOf(val);
        }
      case Types.CLOB: {
        Clob clob=rSet.getClob(column);
        // JDBC LOB positions start at 1, and the length is cast to int to read the whole content.
        return (clob!=null)?clob.getSubString(1,(int)clob.length()):null;
      }
      case Types.BLOB: {
          Blob blob=rSet.getBlob(column);
          return (blob!=null)?blob.getBytes(1,(int)blob.length()):null;
      }
      case Types.BINARY:
        return rSet.getBytes(column);
    }
    // Any other type falls back to the driver's default object mapping.
    return rSet.getObject(column);
  }
  
  /**
   * Long and BigDecimal both map to NUMERIC, a null class maps to NULL, and unlisted classes map
   * to OTHER.
   */
  protected final int resolveJavaType(Class javaClass,boolean function) {
    if (javaClass==null) {
      return Types.NULL;
    }
    if (javaClass==String.class) {
      return Types.CHAR;
    }
    if (javaClass==Timestamp.class) {
      return Types.TIMESTAMP;
    }
    if (javaClass==Long.class) {
      return Types.NUMERIC;
    }
    if (javaClass==BigDecimal.class) {
      return Types.NUMERIC;
    }
    if (javaClass==Clob.class) {
      return Types.CLOB;
    }
    if (javaClass==Blob.class) {
      return Types.BLOB;
    }
    if (javaClass==byte[].class) {
      return Types.BINARY;
    }
    return Types.OTHER;
  }
  
  public boolean needWriteLob() {
    return false;
  }
  
  protected void writeClob(Clob clob,String body) throws SQLException {
    // Writing starts at position 1, the first character of the CLOB.
    clob.setString(1,body);
  }
  
  protected void writeBlob(Blob blob,byte[] body) throws SQLException {
    blob.setBytes(1,body);
  }
  
  protected void writeBlob(Blob blob,Object body) throws SQLException,IOException {
    // The object is Java-serialized into the blob, so reading it back requires deserialization;
    // closing the stream flushes the buffered bytes into the blob.
    ObjectOutputStream out=new ObjectOutputStream(blob.setBinaryStream(1));
    out.writeObject(body);
    out.close();
  }
  
  public Long getSequence(String sequenceName) throws PalioException {
    // quotes are doubled so the name stays inside the SQL string literal
    return (Long)readLine("select nextval('"+String.valueOf(sequenceName).replace("'","''")+"')")[0];
  }
}
