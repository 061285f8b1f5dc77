package palio.connectors;

import groovy.lang.Closure;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import palio.Current;
import palio.Instance;
import palio.Messages;
import palio.ObjectExecutionContext;
import palio.PalioException;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompiler;
import palio.connectors.schema.SQLBatch;
import palio.modules.Palio;
import palio.pelements.PSession;
import palio.util.AttackDetection;

/**
 * Base for connectors that run plain SQL over pooled JDBC connections. Every public call borrows a
 * connection, retries once through reconnect() after any failure, and hands the connection back in
 * a finally block.
 */
public abstract class SQLConnector extends PooledConnector implements SQLConnectableExt {


    /**
     * Maps the numeric connector type, as returned by getType(), to its name. Code 2 has no entry.
     * The map is wrapped as unmodifiable once filled, so callers can read it but never change it.
     */
    private static Map<Integer, String> ConnectorTypes;
    public static Map<Integer, String> getConnectorTypes(){ return ConnectorTypes; }
    static {
        ConnectorTypes = new HashMap<Integer,String>();
        ConnectorTypes.put(SQLConnectable.PALIO,"PALIO");
        ConnectorTypes.put(SQLConnectable.GENERIC,"GENERIC");
        ConnectorTypes.put(SQLConnectable.ORACLE,"ORACLE");
        ConnectorTypes.put(SQLConnectable.POSTGRESQL,"POSTGRESQL");
        ConnectorTypes.put(SQLConnectable.MSSQL,"MSSQL");
        ConnectorTypes.put(SQLConnectable.HSQL,"HSQL");
        ConnectorTypes.put(SQLConnectable.HIBERNATE,"HIBERNATE");
        ConnectorTypes.put(SQLConnectable.DB2,"DB2");
        ConnectorTypes.put(SQLConnectable.SYBASE,"SYBASE");
        ConnectorTypes.put(SQLConnectable.MYSQL,"MYSQL");
        ConnectorTypes = Collections.unmodifiableMap(ConnectorTypes);
    }

    /**
     * Value of the resultType argument that returns each row as an Object[] in column order.
     */
    private final int RESULT_Normal = 0;
    /**
     * Value of the resultType argument that returns each row as a HashMap keyed by column label.
     */
    private final int RESULT_HashMap = 1;

    /**
     * These hold the open result set and its metadata only while a row callback runs, so PalioCode
     * or a closure can reach them through getResultSet(). They are cleared in a finally block
     * before the result set is closed.
     */
    protected final ThreadLocal<ResultSet> localResultSet = new ThreadLocal<ResultSet>();
    protected final ThreadLocal<ResultSetMetaData> localResultSetMetaData = new ThreadLocal<ResultSetMetaData>();
        
	protected Driver driver;
    protected String initSQL;
	protected String refreshSQL;

    /** jesli false to nie obslugiwane jest scrollowalne ResultSet */
    protected boolean enableScroll = true;

    /**
     * A zero pool limit here means "not configured". It is replaced by a default: 900000 ms (15
     * minutes) of inactivity, 43200000 ms (12 hours) of lifetime and 100000 uses.
     */
    public SQLConnector(String setupName, Properties properties){
		super(setupName, properties);
        if (maxInactivity==0) maxInactivity=900000L;
        if (maxLifeTime==0) maxLifeTime=43200000L;
        if (maxUseCount==0) maxUseCount=100000;
		initSQL = properties.getProperty("initSQL");
        refreshSQL = properties.getProperty("refreshSQL");
	}



    public void init() throws PalioException{
        super.init();
        this.fileLog = "sqlConnector";
        this.fileErrorLog = this.fileLog + ".error";
    }
	
    // Debug -----------------------------------------------------------------------------------------------------------

    /** Start time of the current debugged action. */
    protected Date actionStart;

    /**
     * Not read anywhere in this class. debugSave() takes its start time as an argument instead.
     */
    public void debugInit(){
        actionStart = new Date();
    }
	
    /**
     * Records the SQL action in the SQL debug list of the current request.
     * @param startTime time the action started
     * @param option "READ" "WRITE" "WRITE Lob" "EXECUTE"
     */
    public void debugSave(String query, Object[] params, long start, long count, int resultCount, long startTime, String option) {
        // This does nothing unless a current request exists and SQL debugging is on for it, which
        // is when getSqlDebug() returns a list.
        Current current = Instance.getCurrent();
        if (current!=null) {
            LinkedList sqlDebug = current.getSqlDebug();
            if (sqlDebug!=null) {
                Long timeMilis = null;
                Long timeFromStartMilis = null;
                Long sessionID = null;
                String pageCode = null;
                String objectCode = null;

                PSession session = Instance.getCurrent().getSession();
                if (session!=null) sessionID = session.getID();
                Long pageID = current.getPageID();
                if (pageID!=null) pageCode = current.getPageCode();
                ObjectExecutionContext object = current.getObjectExecutionContext();
                if (object!=null) objectCode = object.getCode();

                // timeFromStartMilis is the offset from the start of the request to the moment
                // this action began. For example, a request started 500 ms ago with a 120 ms
                // action gives 380.
                timeMilis = System.currentTimeMillis()-startTime;
                timeFromStartMilis = System.currentTimeMillis() - Instance.getCurrent().getStartTime().getTime() - timeMilis;
                // Each entry is a fixed ten-element array: option, offset, duration, query,
                // params, start, count, result count, page code and object code. Consumers of the
                // list read it by position.
                sqlDebug.add(new Object[]{option, timeFromStartMilis, timeMilis, query, params, new Long(start), new Long(count), new Integer(resultCount), pageCode, objectCode});
            }
        }
    }
    // /Debug ----------------------------------------------------------------------------------------------------------

    abstract protected Object resolveDataValue(ResultSet rSet, int position) throws SQLException;

    abstract protected int resolveJavaType(Class clazz, boolean outParam) throws SQLException;

    abstract protected void writeClob(Clob clob, String text) throws Exception;

    abstract protected void writeBlob(Blob blob, byte[] data) throws Exception;

    abstract protected void writeBlob(Blob blob, Object data) throws Exception;	
	
    /**
     * When oldConn is given, it is re-initialised with the new JDBC connection, so holders of that
     * object keep a valid handle. Autocommit is switched on because reads and writes outside a
     * dedicated transaction rely on it.
     */
    protected PooledConnection newConnection(PooledConnection oldConn) throws SQLException{
        SQLConnection sqlConnection = (SQLConnection)oldConn;
        Connection conn;
        if (driver!=null) conn = driver.connect(url, properties);
        else conn = DriverManager.getConnection(url, properties);
        conn.setAutoCommit(true);
        if (sqlConnection==null) sqlConnection = new SQLConnection(this);
        sqlConnection.init(conn);
        
        // If initSQL fails once, it is dropped for the rest of this connector's life. Later
        // connections then open without it instead of logging the same error each time.
        if (initSQL!=null){
            Statement stat = getStatement(sqlConnection);
            try{
                stat.execute(initSQL);
            }catch (Throwable e){
                logError("Can't execute init SQL: "+initSQL, e);
                initSQL = null;
            }
            stat.close();
        }
        return sqlConnection;
    }

    /**
     * PostgreSQL only streams rows by fetch size inside a transaction. For that reason autocommit
     * is turned off here on pooled connections, and finishRead() turns it back on. Dedicated
     * connections keep their transaction state untouched.
     */
    private void setFetchSize(SQLConnection conn, Statement stat, int count) throws SQLException{
        if (getType()==SQLConnectable.POSTGRESQL){
            // A count of Integer.MAX_VALUE means "all rows", so a fixed batch size is used in its
            // place instead of asking the driver for an unbounded fetch.
            stat.setFetchSize(count<Integer.MAX_VALUE?count:1000);
            if (!conn.isDedicated()) conn.getConnection().setAutoCommit(false);
        }
        if (getType()==SQLConnectable.ORACLE)
            stat.setFetchSize(count<Integer.MAX_VALUE?count:100);
        else
            stat.setFetchSize(count<Integer.MAX_VALUE?count:100);
    }
    
    /**
     * Close errors are ignored so the connection always goes back to the pool. The PostgreSQL
     * autocommit reset must happen before putConnection(), otherwise the next borrower would get a
     * connection with autocommit off.
     */
    private void finishRead(SQLConnection conn, Statement stat){
        try{stat.close();}catch (Exception ex){}
        if (getType()==SQLConnectable.POSTGRESQL && conn!=null && !conn.isDedicated()){
            try{conn.getConnection().setAutoCommit(true);}catch (Exception e){}
        }
        putConnection(conn);
    }
    
    private void finishRead(SQLConnection conn, Statement stat, String query, Object[] params, long start, int count, int result, long before){
        finishRead(conn, stat);
        if (traceRead) log(query, params, start, count, result, System.currentTimeMillis()-before, "READ");
        debugSave(query, params, start, count, result, before, "READ");
    }

    private Statement getStatement(SQLConnection conn) throws SQLException{
        return conn.getConnection().createStatement();
    }
    /**
     * If the driver refuses a scrollable statement, enableScroll is cleared for the whole
     * connector. From then on every read falls back to a forward-only statement and skips rows
     * with next().
     */
    private Statement getStatement(SQLConnection conn, int count, boolean scroll) throws SQLException{
        Connection c = conn.getConnection();
        Statement s = null;
        if (scroll){
            try{
                s = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            }catch (Throwable e){
                enableScroll = false;
            }
        }
        if (s==null) s = c.createStatement();
        setFetchSize(conn, s, count);
        return s;
    }
    /**
     * Parameters are bound 1-based, in array order. A null or a Class value becomes SQL NULL, and
     * resolveJavaType() picks the SQL type from the class (a null class for a plain null). A Date
     * is bound as a Timestamp so its time of day is kept.
     */
    private void setParams(PreparedStatement pStat, Object[] params) throws SQLException{
        for (int i=0; i<params.length; i++){
            if (params[i] == null || params[i] instanceof Class) pStat.setNull(i + 1, resolveJavaType((Class) params[i], false));
            else{
                if (params[i] instanceof Date) pStat.setObject(i + 1, new Timestamp(((Date) params[i]).getTime()));
                else if(getType() == SQLConnectable.MSSQL && (params[i] instanceof byte[])
                        && (((byte[])params[i]).length > 10*1024*1024)){
                    pStat.setBinaryStream(i + 1, new ByteArrayInputStream((byte[])params[i]) , ((byte[])params[i]).length);
                }else
                    pStat.setObject(i + 1, params[i]);
            }
        }
    }

    private PreparedStatement prepareStatement(SQLConnection conn, String query, Object[] params) throws SQLException{
        PreparedStatement pStat;
        pStat = conn.getConnection().prepareStatement(query);
        setParams(pStat, params);
        return pStat;
    }
    
    /**
     * Same scroll fallback as getStatement(). The string parameters are passed to AttackDetection
     * only after they are bound. When there is no current request, the instance is passed in its
     * place.
     */
    private PreparedStatement prepareStatement(SQLConnection conn, String query, Object[] params, int count, boolean scroll) throws SQLException{
        Connection c = conn.getConnection();
        PreparedStatement pStat = null;
        if (scroll){
            try{
                pStat = c.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            }catch (Throwable e){
                enableScroll = false;
            }
        }
        if (pStat==null) pStat = c.prepareStatement(query);
        setFetchSize(conn, pStat, count);
        setParams(pStat, params);
        //zalogowanie podejzanych operacji
        Current current = Instance.getCurrent();
        for (Object param : params) {
            if(param instanceof String){
                if(current!=null)
                   AttackDetection.detectSqlInjection((String)param,query,current);
               else 
                   AttackDetection.detectSqlInjection((String)param,query,null,instance,null,null);
            }
        }
        return pStat;
    }

    /**
     * Reads every row in a forward pass and passes each to the reader. Returns the number of rows
     * read. The result set is closed whatever happens.
     */
    private int executeQuery(SQLConnectable.QueryReader reader, ResultSet rSet, Object[] outTypeParams) throws Throwable {
        try{
            int counter = 0;


            ResultSetMetaData metaData;
            metaData = rSet.getMetaData();
            int colCount = metaData.getColumnCount();
            while(rSet.next()){
                reader.read(getRowFromRSet(rSet, outTypeParams, colCount));
                counter++;
            }
            return counter;
        }catch (SQLException e){
            throw new PalioException(nameForLog, e, fileErrorLog);
        }finally{
            try{rSet.close();}catch (Exception ex){}
        }
    }
    /**
     * Paging rule shared by the executeQuery variants: start is 1-based. With scrolling,
     * absolute(start-1) places the cursor on the row before start, so the first next() lands on
     * row start. Without scrolling, rows are skipped one by one. For start=3 the test pos++<start
     * passes for pos 1 and 2, so exactly two rows are skipped. If the set has fewer rows, notLast
     * turns false and no rows are read.
     */
    private int executeQuery(ResultSet rSet, Object[] outTypeParams, int start, int count, String rowParamName, PalioCode code, boolean scroll) throws PalioException {
        try{
            int counter = 0;
            int pos = 1;
            boolean notLast = true;

            // A caller may ask for scrolling after the connector has already found the driver
            // cannot do it, so the flag is ANDed again here.
            scroll &= enableScroll;

            ResultSetMetaData metaData;
            metaData = rSet.getMetaData();
            localResultSet.set( rSet );
            localResultSetMetaData.set( metaData );

            int colCount = metaData.getColumnCount();
            if (start!=1){
                if (scroll) rSet.absolute(start-1);
                else while (notLast && pos++<start && (notLast = rSet.next()));
            }
            while(notLast && counter<count && (notLast = rSet.next())){
                counter++;
                // Each row is bound to rowParamName before the code runs. The code therefore sees
                // only the current row. The count of rows run is returned.
                Palio.setParam(rowParamName, getRowFromRSet(rSet, outTypeParams, colCount));
                PalioCompiler.execute(code.code);
            }
            return counter;
        }catch (SQLException e){
            throw new PalioException(nameForLog, e, fileErrorLog);
        }finally{
            localResultSet.remove();
            localResultSetMetaData.remove();
            try{rSet.close();}catch (Exception ex){}
        }
    }
    /**
     * Closure variant of the loop above. The closure gets the row as an Object[].
     */
    private int executeQuery(ResultSet rSet, Object[] outTypeParams, int start, int count, Closure code, boolean scroll) throws PalioException {
        try{
            int counter = 0;
            int pos = 1;
            boolean notLast = true;

            scroll &= enableScroll;

            ResultSetMetaData metaData;
            metaData = rSet.getMetaData();
            localResultSet.set( rSet );
            localResultSetMetaData.set( metaData );
            int colCount = metaData.getColumnCount();
            if (start!=1){
                if (scroll) rSet.absolute(start-1);
                else while (notLast && pos++<start && (notLast = rSet.next()));
            }
            while(notLast && counter<count && (notLast = rSet.next())){
                counter++;
                code.call(getRowFromRSet(rSet, outTypeParams, colCount));
            }
            return counter;
        }catch (SQLException e){
            throw new PalioException(nameForLog, e);
        }finally{
            localResultSet.remove();
            localResultSetMetaData.remove();
            try{rSet.close();}catch (Exception ex){}
        }
    }


    /**
     * Reads one page of rows for the designer and also counts every row in the result. Column
     * names and classes are taken from the metadata.
     */
    private SQLQueryResult executeQuery(ResultSet rSet, int start, int count, boolean scroll) throws PalioException {
        try{
            int counter = 0;
            int pos = 1;
            boolean notLast = true;

            scroll &= enableScroll;

            SQLQueryResult result = new SQLQueryResult();
            // When count is unbounded, the list starts at 50 slots so no huge array is reserved up
            // front.
            result.data = new ArrayList<>(count<Integer.MAX_VALUE?count:50);

            ResultSetMetaData metaData;
            metaData = rSet.getMetaData();
            int colCount = metaData.getColumnCount();

            result.columnNames = new String[colCount];
            for (int i = 0; i < colCount; i++) result.columnNames[i] = metaData.getColumnName(i + 1);
            result.columnTypes = new String[colCount];
            for (int i = 0; i < colCount; i++) result.columnTypes[i] = metaData.getColumnClassName(i + 1);

            if (start!=1){
                if (scroll){
                    // pos is moved to start here, so the non-scroll count below could use the same
                    // arithmetic. In this branch the count comes from last() instead.
                    pos = start;
                    rSet.absolute(pos-1);
                }else while (notLast && pos<start && (notLast = rSet.next())) pos++;
            }
            while(notLast && counter<count && (notLast = rSet.next())){
                counter++;
                // outTypeParams is null here, so each value comes straight from resolveDataValue()
                // and then goes through compactForDesigner().
                result.data.add(compactForDesigner(getRowFromRSet(rSet, null, colCount)));
            }
            if (scroll){
                rSet.last();
                result.allCount = rSet.getRow();
            }else{
                // pos ends equal to start after skipping, so pos-1 counts every row. For example,
                // with start=3, 5 rows read and 2 more after them, pos goes 3, then 8, then 10,
                // and allCount is 9 (2 skipped + 5 + 2).
                pos+=counter;while (notLast && (notLast = rSet.next())) pos++;result.allCount = pos-1;
            }
            return result;
        }catch (SQLException e){
            throw new PalioException(nameForLog, e, fileErrorLog);
        }finally{
            try{rSet.close();}catch (Exception ex){}
        }
    }


    /**
     * Limit size of read in Dynamic Designer
     * @param row Row read from DB.
     * @return transformed row.
     * @throws SQLException
     */
    private Object[] compactForDesigner(Object[] row) throws SQLException {
        // Cuts large LOBs down so a designer page stays small. A CLOB over 1024 chars becomes its
        // first 1020 chars plus " ..." (4 more), giving exactly 1024. A shorter CLOB becomes a
        // String in full. A BLOB becomes up to its first 1024 bytes. The array is changed in place
        // and also returned.
        Clob clob; Blob blob;
        Object data;
        for(int
              i = 0,
              s = row.length;
              i < s;
              i++){
            data = row[i];
            if (data instanceof Clob){
                clob = (Clob) data;
                row[i] = clob.length() > 1024l
                        ? clob.getSubString(1l, 1020)+" ..."
                        : clob.getSubString(1l, (int)clob.length());
            }else if (data instanceof Blob){
                blob = (Blob) data;
                row[i] = blob.getBytes(1, 1024);
            }
        }
        return row;
    }

    /**
     * @param resultType 1 - rows are returned as HashMaps keyed by column labels, 0 - rows are returned as Object[]
     */
    private LinkedList executeQuery(ResultSet rSet, Object[] outTypeParams, int start, int count, String paramNameRowCount, int resultType, boolean scroll) throws PalioException {
        
        try{
            int counter = 0;
            int pos = 1;
            boolean notLast = true;

            scroll &= enableScroll;


            LinkedList result = new LinkedList();

            ResultSetMetaData metaData;
            metaData = rSet.getMetaData();
            int colCount = metaData.getColumnCount();
            if (start!=1){
                if (scroll){
                    pos = start;
                    rSet.absolute(pos-1);
                }else while (notLast && pos<start && (notLast = rSet.next())) pos++;
            }
            while(notLast && counter<count && (notLast = rSet.next())){
                counter++;
                if (resultType == RESULT_HashMap) result.add(getRowFromRSetAsHashMap(rSet, outTypeParams, colCount));
                else result.add(getRowFromRSet(rSet, outTypeParams, colCount));
            }
            if (paramNameRowCount!=null){
                if (scroll){
                    rSet.last();
                    Palio.setParam(paramNameRowCount, new Long(rSet.getRow()));
                }else{
                    // Same count as in the designer read. For example, start=1, 10 rows read and
                    // 15 left gives 1+10+15-1 = 25.
                    pos+=counter;while (notLast && (notLast = rSet.next())) pos++;
                    Palio.setParam(paramNameRowCount, new Long(pos-1));
                }
            }
            
            
            return result;
        }catch (SQLException e){
            throw new PalioException(nameForLog, e, fileErrorLog);
        }finally{
            try{rSet.close();}catch (Exception ex){}

        }
    }

    /**
     * Returns the out type name used for the given class.
     */
    public static String getOutTypeParamForClass(Class clazz){
        // Gives back the names that getOutTypeFromRSet() accepts. java.sql.Date and java.util.Date
        // both map to "Date", which is then read as a Timestamp. Any other class throws.
        if (clazz == String.class ) return "String";
        else if (clazz == Timestamp.class) return "Timestamp";
        else if (clazz == java.sql.Date.class) return "Date";
        else if (clazz == Date.class) return "Date";
        else if (clazz == Long.class) return "Long";
        else if (clazz == BigDecimal.class) return "BigDecimal";
        else if (clazz == BigInteger.class) return "BigInteger";
        else if (clazz == Integer.class) return "Integer";
        else if (clazz == Clob.class) return "CLOB";
        else if (clazz == Blob.class) return "BLOB";
        else if (clazz == byte[].class) return "byte[]";

        else throw new RuntimeException("Unknown class: "+clazz.getName());
    }

    /**
     * Copies the current row into an array, reading the columns in their natural order.
     */
    private Object[] getRowFromRSet(ResultSet rSet, Object[] outTypeParams, int colCount) throws SQLException{
        // Array indices are 0-based and JDBC columns are 1-based. In row[i] = ...(++i), the left
        // index is taken before ++i runs, so row[0] gets column 1. In row[i++] =
        // resolveDataValue(rSet, i), row[i] also uses the old i, and the argument then uses the
        // new one. Both branches move i forward by exactly one per column.
        Object[] row = new Object[colCount];
        for (int i=0; i<colCount;){
            if(outTypeParams!=null && outTypeParams[i] != null)
               row[i] = getOutTypeFromRSet(rSet, (String)outTypeParams[i], ++i);
            else row[i++] = resolveDataValue(rSet, i);
        }
        return row;
    }
    /**
     * i is raised before use, so getColumnLabel(i) gets the 1-based column and outTypeParams[i-1]
     * gets the matching 0-based type. Columns with the same label overwrite one another, and the
     * last one wins.
     */
    private HashMap getRowFromRSetAsHashMap(ResultSet rSet, Object[] outTypeParams, int colCount) throws SQLException{
        ResultSetMetaData metaData = rSet.getMetaData();
        HashMap row = new HashMap();
        for (int i=0; i<colCount;){
            if(outTypeParams!=null && outTypeParams[i] != null){
               i++;
               row.put(metaData.getColumnLabel(i), getOutTypeFromRSet(rSet, (String)outTypeParams[i-1], i));
            } else {i++;row.put(metaData.getColumnLabel(i), resolveDataValue(rSet, i));}
        }
        return row;
    }
    /**
     * For "Long" and "Integer", wasNull() turns SQL NULL into null instead of 0. CLOB and BLOB are
     * read fully into a String or byte[], and their length is cast to int.
     */
    private Object getOutTypeFromRSet(ResultSet rSet, String outTypeParam, int column) throws SQLException{
        if(outTypeParam.equals("String")) return rSet.getString(column);

        else if(outTypeParam.equals("Date")) return rSet.getTimestamp(column);

        else if(outTypeParam.equals("Long")){
            long val = rSet.getLong(column);
            if(rSet.wasNull()) return null;
            else return new Long(val);
        }else if(outTypeParam.equals("Integer")){
            int val = rSet.getInt(column);
            if(rSet.wasNull()) return null;
            else return new Integer(val);
        }else if(outTypeParam.equals("Timestamp"))
           return rSet.getTimestamp(column);

        else if(outTypeParam.equals("BigDecimal"))
           return rSet.getBigDecimal(column);
        
        else if(outTypeParam.equals("CLOB")){  	   
           Clob clob = rSet.getClob(column);
           return clob != null ? clob.getSubString(1,(int)clob.length()) : null; // We got CLOB
        }else if(outTypeParam.equals("BigInteger")){
           BigDecimal val = rSet.getBigDecimal(column);
           return val != null ? val.toBigInteger() : null;
        }else if(outTypeParam.equals("BLOB")){
           Blob blob = rSet.getBlob(column);
           return blob != null ? blob.getBytes(1,(int)blob.length()) : null;
        }else if(outTypeParam.equals("byte[]")){
           return rSet.getBytes(column);
        }else
          throw new SQLException("Unsupported SQL type: "+outTypeParam);
    }

    /**
     * Reads query result set and return LinkedList of rows (Object[]) as result<br>
     * @param query SQL query
     * @param params query parameters; <b>you can't use '?' in constant text of query or queries with '?' without parameters at all</b>
     * @param outTypeParams types of result columns
     * @param start number or row to start read with (first row is nr 1)
     * @param count number of rows to read
     * @param paramNameRowCount if not null variable of this name will be filled with number of rows in result set
     */
    public LinkedList read(String query, Object[] params, Object[] outTypeParams, Long start, Long count, String paramNameRowCount) throws PalioException{
       // A null start means row 1. A null count means all rows. A Long count above the int range
       // is truncated by intValue().
       long _start = start!=null?start.longValue():1L; int _count = count!=null?count.intValue():Integer.MAX_VALUE;
       return read(query, params, outTypeParams, _start, _count, paramNameRowCount, RESULT_Normal);
    }

    /**
     * Reads query result set and return LinkedList of rows (Object[]) as result<br>
     * @param query SQL query
     * @param params query parameters; <b>you can't use '?' in constant text of query or queries with '?' without parameters at all</b>
     * @param outTypeParams types of result columns
     * @param start number or row to start read with (first row is nr 1)
     * @param count number of rows to read
     * @param paramNameRowCount if not null variable of this name will be filled with number of rows in result set
     */
    public LinkedList read(String query, Object[] params, Object[] outTypeParams, long start, int count, String paramNameRowCount) throws PalioException{
       return read(query, params, outTypeParams, start, count, paramNameRowCount, RESULT_Normal);
    }

    /** Reads rows as HashMaps keyed by column labels. */
    public LinkedList readAsMaps(String query, Object[] params, Object[] outTypeParams, Long start, Long count, String paramNameRowCount) throws PalioException{
       long _start = start!=null?start.longValue():1L; int _count = count!=null?count.intValue():Integer.MAX_VALUE;
       return read(query, params, outTypeParams, _start, _count, paramNameRowCount, RESULT_HashMap);
    }

    public final Object[] readLine(String query, Object[] params, Object[] outTypeParams) throws PalioException{
        LinkedList result = read(query, params, outTypeParams, 1L, 1, null, RESULT_Normal);
        return result.size()>0?(Object[])result.get(0):null;
    }
    public final HashMap readLineAsMap(String query, Object[] params, Object[] outTypeParams) throws PalioException{
        LinkedList result = read(query, params, outTypeParams, 1L, 1, null, RESULT_HashMap);
        return result.size()>0?(HashMap)result.get(0):null;
    }

    /**
     * A count of zero or less means all rows. A scrollable statement is asked for only when rows
     * must be skipped or counted. Queries without parameters use a plain Statement, and the others
     * use a PreparedStatement. Both branches make one retry after reconnect().
     */
    private LinkedList read(String query, Object[] params, Object[] outTypeParams, long start, int count, String paramNameRowCount, int resultType) throws PalioException{
        if (count<=0) count = Integer.MAX_VALUE;
        LinkedList result = null;
        long before = System.currentTimeMillis();
        SQLConnection conn = null;
        boolean scroll = (start!=1 | paramNameRowCount!=null) & enableScroll;
        if (params == null || params.length == 0){
            Statement stat = null;
            try{
                try{
                    conn = (SQLConnection) getConnection();
                    stat = getStatement(conn, count, scroll);
                    // result is set before the return, so that the finally block can log the row
                    // count. It stays null, and -1 is logged, when the read fails.
                    return result = executeQuery(stat.executeQuery(query), outTypeParams, (int)start, count, paramNameRowCount, resultType, scroll);
                }catch (Throwable e){
                    conn = (SQLConnection)reconnect(conn, e);
                    try{
                        stat = getStatement(conn, count, scroll);
                        return result = executeQuery(stat.executeQuery(query), outTypeParams, (int)start, count, paramNameRowCount, resultType, scroll);
                    }catch (Throwable e1){
                        // The connection is closed after the failed retry. finishRead() still runs
                        // afterwards and hands the connection back to the pool.
                        if (conn!=null) conn.close();
                        throw PalioException.putException(nameForLog, e1, fileErrorLog);
                    }
                }
            }finally{
                // The plain-statement branch logs outTypeParams in the params position.
                finishRead(conn, stat, query, outTypeParams, start, count, result!=null?result.size():-1, before);
            }
        }else{
            PreparedStatement pStat = null;
            try{
                try{
                    conn = (SQLConnection) getConnection();
                    pStat = prepareStatement(conn, query, params, count, scroll);
                    return result = executeQuery(pStat.executeQuery(), outTypeParams, (int)start, count, paramNameRowCount, resultType, scroll);
                }catch (Throwable e){
                    conn = (SQLConnection)reconnect(conn, e);
                    try{
                        pStat = prepareStatement(conn, query, params, count, scroll);
                        return result = executeQuery(pStat.executeQuery(), outTypeParams, (int)start, count, paramNameRowCount, resultType, scroll);
                    }catch (Throwable e1){
                        if (conn!=null) conn.close();
                        throw PalioException.putException(nameForLog, e1, fileErrorLog);
                    }
                }
            }finally{
                finishRead(conn, pStat, query, params, start, count, result!=null?result.size():-1, before);
            }
        }
    }

    /**
     * Designer read. It always asks for scrolling while the connector allows it, because the total
     * row count is always needed.
     */
    public final SQLQueryResult read(String query, long start, int count) throws PalioException {
        if (count<=0) count = Integer.MAX_VALUE;
        boolean scroll = enableScroll;
        SQLQueryResult result = null;
        long before = System.currentTimeMillis();
        SQLConnection conn = null;
        Statement stat = null;
        try{
            try{
                conn = (SQLConnection) getConnection();
                stat = getStatement(conn, count, scroll);
                return result = executeQuery(stat.executeQuery(query), (int)start, count, scroll);
            }catch (Throwable e){
                conn = (SQLConnection)reconnect(conn, e);
                try{
                    stat = getStatement(conn, count, scroll);
                    return result = executeQuery(stat.executeQuery(query), (int)start, count, scroll);
                }catch (Throwable e1){
                    if (conn!=null) conn.close();
                    throw PalioException.putException(nameForLog, e1, fileErrorLog);
                }
            }
        }finally{
            finishRead(conn, stat, query, null, start, count, result!=null?result.data.size():-1, before);
        }
    }
    @Override
    public final int fastRead(SQLConnectable.QueryReader reader, String query, Object... params) throws PalioException {
        SQLConnection conn = null;
        Statement stat = null;
        if (params == null || params.length == 0){
            try{
                conn = (SQLConnection) getConnection();
                stat = getStatement(conn);
                return executeQuery(reader, stat.executeQuery(query), null);
            }catch (Throwable e){
                conn = (SQLConnection)reconnect(conn, e);
                try{
                    stat = getStatement(conn);
                    return executeQuery(reader, stat.executeQuery(query), null);
                }catch (Throwable e1){
                    if (conn!=null) conn.close();
                    throw PalioException.putException(nameForLog, e1, fileErrorLog);
                }
            }finally{
                finishRead(conn, stat);
            }
        }else{
            PreparedStatement pStat = null;
            try{
                try{
                    conn = (SQLConnection) getConnection();
                    pStat = prepareStatement(conn, query, params, Integer.MAX_VALUE, false);
                    return executeQuery(reader, pStat.executeQuery(), null);
                }catch (Throwable e){
                    conn = (SQLConnection)reconnect(conn, e);
                    try{
                        pStat = prepareStatement(conn, query, params, Integer.MAX_VALUE, false);
                        return executeQuery(reader, pStat.executeQuery(), null);
                    }catch (Throwable e1){
                        if (conn!=null) conn.close();
                        throw PalioException.putException(nameForLog, e1, fileErrorLog);
                    }
                }
            }finally{
                finishRead(conn, pStat);
            }
        }
    }

	/**
	 * Reads query result set and call given PalioCode for each read row.<br>
	 * @param rowParamName name of the parameter to which read rows will be bound
	 * @param query SQL query
	 * @param params query parameters; <b>you can't use '?' in constant text of query</b>
     * @param outTypeParams typy paramatrow wyjsciowych
	 * @param start number or row to start read with (first row is nr 1)
	 * @param count number of rows to read
	 * @param code PalioCode (compiled by Palio compiler Palio code) to execute on rows
	 */
	public final void read(String rowParamName, String query, Object[] params, Object[] outTypeParams, Long start, Long count, PalioCode code) throws PalioException {
       long _start = start!=null?start.longValue():1L; int _count = count!=null?count.intValue():Integer.MAX_VALUE;
       read(rowParamName, query, params, outTypeParams, _start, _count, code);
    }

    public final void read(String rowParamName, String query, Object[] params, Object[] outTypeParams, long start, int count, PalioCode code) throws PalioException{
        if (count <= 0) count = Integer.MAX_VALUE;
        int result = -1;
        long before = System.currentTimeMillis();
        SQLConnection conn = null;
        // Scrolling is only useful here to skip rows. No row count is taken.
        boolean scroll = start != 1L & enableScroll;

        if (params == null || params.length == 0){
            Statement stat = null;
            try{
                try{
                    conn = (SQLConnection) getConnection();
                    stat = getStatement(conn, count, scroll);
                    result = executeQuery(stat.executeQuery(query), outTypeParams, (int) start, count, rowParamName, code, scroll);
                }catch (Throwable e){
                    conn = (SQLConnection) reconnect(conn, e);
                    try{
                        stat = getStatement(conn, count, scroll);
                        result = executeQuery(stat.executeQuery(query), outTypeParams, (int) start, count, rowParamName, code, scroll);
                    }catch (Throwable e1){
                        if (conn != null) conn.close();
                        throw PalioException.putException(nameForLog, e1, fileErrorLog);
                    }
                }
            }finally{
                finishRead(conn, stat, query, params, start, count, result, before);
            }
        }else{
            PreparedStatement pStat = null;
            try{
                try{
                    conn = (SQLConnection) getConnection();
                    pStat = prepareStatement(conn, query, params, count, scroll);
                    result = executeQuery(pStat.executeQuery(), outTypeParams, (int) start, count, rowParamName, code, scroll);
                }catch (Throwable e){
                    conn = (SQLConnection) reconnect(conn, e);
                    try{
                        pStat = prepareStatement(conn, query, params, count, scroll);
                        result = executeQuery(pStat.executeQuery(), outTypeParams, (int) start, count, rowParamName, code, scroll);
                    }catch (Throwable e1){
                        if (conn != null) conn.close();
                        throw PalioException.putException(nameForLog, e1, fileErrorLog);
                    }
                }
            }finally{
                finishRead(conn, pStat, query, params, start, count, result, before);
            }
        }
    }

	/**
	 * Reads query result set and call given closure for each read row.<br>
	 * @param query SQL query
	 * @param params query parameters; <b>you can't use '?' in constant text of query</b>
     * @param outTypeParams typy paramatrow wyjsciowych
	 * @param start number or row to start read with (first row is nr 1)
	 * @param count number of rows to read
	 * @param code Groovy Closure
	 */
	public final void read(String query, Object[] params, Object[] outTypeParams, Long start, Long count, Closure code) throws PalioException {
       long _start = start!=null?start.longValue():1L; int _count = count!=null?count.intValue():Integer.MAX_VALUE;
       read(query, params, outTypeParams, _start, _count, code);
    }

    public final void read(String query, Object[] params, Object[] outTypeParams, long start, int count, Closure code) throws PalioException{
        if (count <= 0) count = Integer.MAX_VALUE;
        int result = -1;
        long before = System.currentTimeMillis();
        SQLConnection conn = null;
        // Scrolling is only useful here to skip rows. No row count is taken.
        boolean scroll = start != 1L & enableScroll;

        if (params == null || params.length == 0){
            Statement stat = null;
            try{
                try{
                    conn = (SQLConnection) getConnection();
                    stat = getStatement(conn, count, scroll);
                    result = executeQuery(stat.executeQuery(query), outTypeParams, (int) start, count, code, scroll);
                }catch (Throwable e){
                    conn = (SQLConnection) reconnect(conn, e);
                    try{
                        stat = getStatement(conn, count, scroll);
                        result = executeQuery(stat.executeQuery(query), outTypeParams, (int) start, count, code, scroll);
                    }catch (Throwable e1){
                        if (conn != null) conn.close();
                        throw PalioException.putException(nameForLog, e1, fileErrorLog);
                    }
                }
            }finally{
                finishRead(conn, stat, query, params, start, count, result, before);
            }
        }else{
            PreparedStatement pStat = null;
            try{
                try{
                    conn = (SQLConnection) getConnection();
                    pStat = prepareStatement(conn, query, params, count, scroll);
                    result = executeQuery(pStat.executeQuery(), outTypeParams, (int) start, count, code, scroll);
                }catch (Throwable e){
                    conn = (SQLConnection) reconnect(conn, e);
                    try{
                        pStat = prepareStatement(conn, query, params, count, scroll);
                        result = executeQuery(pStat.executeQuery(), outTypeParams, (int) start, count, code, scroll);
                    }catch (Throwable e1){
                        if (conn != null) conn.close();
                        throw PalioException.putException(nameForLog, e1, fileErrorLog);
                    }
                }
            }finally{
                finishRead(conn, pStat, query, params, start, count, result, before);
            }
        }
    }

	/**
	 * Runs one update statement and returns its update count. The statement is closed and the
	 * connection handed back even on failure. The tracing and debug entries are written after
	 * that.
	 */
	public final Integer write(String query) throws PalioException {
		long before = System.currentTimeMillis();
		SQLConnection conn = null;
		Statement stat = null;
		try{
			try{
				conn = (SQLConnection)getConnection();
                stat = getStatement(conn);
				return new Integer(stat.executeUpdate(query));
            }catch (Throwable e){
				conn = (SQLConnection)reconnect(conn, e);
				try{
                    stat = getStatement(conn);
					return new Integer(stat.executeUpdate(query));
                }catch (Throwable e1){
					if (conn!=null) conn.close();
					throw PalioException.putException(nameForLog, e1, fileErrorLog);
                }
            }
        }finally{
			try{stat.close();}catch (Throwable ex){}
			putConnection(conn);
			if (traceWrite) log(query, null, 0L, 0, -1, System.currentTimeMillis()-before, "WRITE");
			debugSave(query, null, 0L, 0L, -1, before, "WRITE");
        }
	}
	/**
	 * As write(String), but with bound parameters. setParams() applies the same null, Class and
	 * Date rules.
	 */
	public final Integer write(String query, Object[] params) throws PalioException {
		long before = System.currentTimeMillis();
		PreparedStatement pStat = null;
		SQLConnection conn = null;
		try{
			try{
				conn = (SQLConnection)getConnection();
                pStat = prepareStatement(conn, query, params);
				return new Integer(pStat.executeUpdate());
            }catch (Throwable e){
				conn = (SQLConnection)reconnect(conn, e);
				try{
                    pStat = prepareStatement(conn, query, params);
					return new Integer(pStat.executeUpdate());
                }catch (Throwable e1){
					if (conn!=null) conn.close();
					throw PalioException.putException(nameForLog, e1, fileErrorLog);
                }
            }
        }finally{
			try{pStat.close();}catch (Throwable ex){}
			putConnection(conn);
			if (traceWrite) log(query, params, 0L, 0, -1, System.currentTimeMillis()-before, "WRITE");
			debugSave(query, params, 0L, 0L, -1, before, "WRITE");
        }
	}

	/**
	 * Every element must be a String SQL statement. All of them are sent as one JDBC batch, and
	 * the counts come back in the order of the queries. The logged text joins the queries with ";
	 * ".
	 */
	public final Integer[] write(Object[] queries) throws PalioException {
		long before = System.currentTimeMillis();
		SQLConnection conn = null;
		Statement stat = null;
		try{
			try{
				conn = (SQLConnection)getConnection();
                stat = getStatement(conn);
				for (int i=0; i<queries.length; i++)
					stat.addBatch((String)queries[i]);
				int[] retval = stat.executeBatch();
				Integer[] ints = new Integer[retval.length];
				for (int i=ints.length-1; i>=0; i--) ints[i] = new Integer(retval[i]);
				return ints;
            }catch (Throwable e){
				conn = (SQLConnection)reconnect(conn, e);
				try{
                    stat = getStatement(conn);
					for (int i=0; i<queries.length; i++)
						stat.addBatch((String)queries[i]);
					int[] retval = stat.executeBatch();
					Integer[] ints = new Integer[retval.length];
					for (int i=ints.length-1; i>=0; i--) ints[i] = new Integer(retval[i]);
					return ints;
                }catch (Throwable e1){
					if (conn!=null) conn.close();
					throw PalioException.putException(nameForLog, e1, fileErrorLog);
                }
            }
        }finally{
			try{stat.close();}catch (Throwable ex){}
			putConnection(conn);
			StringBuffer buf = new StringBuffer(1024);
			for (int i=0; i<queries.length; i++) buf.append(queries[i]).append("; ");
			if (traceWrite) log(buf.toString(), null, 0L, 0, -1, System.currentTimeMillis()-before, "WRITE");
			debugSave(buf.toString(), null, 0L, 0L, -1, before, "WRITE");
        }
	}

	/**
	 * Calls stored procedures and functions in JDBC notation (...(?,?...).<br>
	 * @param query SQL query
     * @param params input parameter values; a null or a Class value sets SQL NULL of that type
     * @param outParamTypes names of out parameter types ("String", "Date", "Long", "Timestamp", "BigDecimal", "CLOB", "BLOB", "byte[]", "Object"); null for positions that are not out parameters
     * @param function If true then, then we have SQL functions
     * @return table of out parameters values (if not, null)
	 */
	private Object[] callableStatement(Connection conn, String query, Object[] params, Object[] outParamTypes, boolean function) throws SQLException {
		CallableStatement cStat = null;
		try{
			cStat = conn.prepareCall(query);
			Class[] outTypes = null;
		    // input params
            if (params!=null)
		  		for (int i = 0; i < params.length; i++){
                    // function is passed on to resolveJavaType() for both input NULLs and out
                    // registrations.
                    if (params[i] == null || params[i] instanceof Class) cStat.setNull(i + 1, resolveJavaType((Class) params[i], function));
                    else{
                        if (params[i] instanceof Date) cStat.setObject(i + 1, new Timestamp(((Date) params[i]).getTime()));
                        else cStat.setObject(i + 1, params[i]);
                    }
                }
		  	// output params
			if (outParamTypes!=null){
				outTypes = new Class[outParamTypes.length];
				for (int i=0; i<outParamTypes.length; i++){
                    String javaType = (String) outParamTypes[i];
					if ( null != javaType ) {
						if (javaType.equals("String")) outTypes[i] = String.class;
						else if (javaType.equals("Date")) outTypes[i] = Timestamp.class;
						else if (javaType.equals("Long")) outTypes[i] = Long.class;
						else if (javaType.equals("Timestamp")) outTypes[i] = Timestamp.class;
						else if (javaType.equals("BigDecimal")) outTypes[i] = BigDecimal.class;
						else if (javaType.equals("CLOB")) outTypes[i] = Clob.class;
						else if (javaType.equals("BLOB")) outTypes[i] = Blob.class;
						else if (javaType.equals("byte[]")) outTypes[i] = byte[].class;
						else if (javaType.equals("Object")) outTypes[i] = Object.class;
						else throw new SQLException("Unsupported SQL type: "+javaType);
		 				cStat.registerOutParameter(i+1, resolveJavaType(outTypes[i], function));
					}	
				}	
			}
	  		cStat.execute();
			// Try to return for each element of table outValue[] values of elements of table outTypes[]
			if (outTypes == null) return null;
			Object[] outValues = new Object[outTypes.length];
			for (int i=0; i<outTypes.length; i++){
				Class type = outTypes[i];
				if ( null != type)
					if (type == String.class) outValues[i] = cStat.getString(i+1);
					else if (type == Timestamp.class) outValues[i] = cStat.getTimestamp(i+1);
					else if (type == Long.class) {
						long result = cStat.getLong(i+1);
						// wasNull() is checked so that SQL NULL comes back as null instead of 0.
						outValues[i] = cStat.wasNull() ? null : new Long(result);
					} else if(type == BigDecimal.class) outValues[i] = cStat.getBigDecimal(i+1);
                    else if(type == byte[].class) outValues[i] = cStat.getBytes(i+1);
                    else if(type == Object.class) outValues[i] = cStat.getObject(i+1);
                    else if(type == Clob.class) {
                        Clob clob = cStat.getClob(i+1);
                        outValues[i] = clob != null ? clob.getSubString(1,(int)clob.length()) : null; // We got CLOB
                    }
                    else if(type == Blob.class) {
                        Blob blob = cStat.getBlob(i+1);
                        outValues[i] = blob != null ? blob.getBytes(1,(int)blob.length()) : null;
                    }
            }//next i  
			return outValues;
  		}finally{
			try{cStat.close();}catch (Throwable e){}
		} 
	}

	/**
	 * Execute Oracle style PL/SQL block<br>.
	 * @param query PL/SQL query
	 * @param params query parameter values; a null or a Class value sets SQL NULL of that type
     * @param outTypeParams Out params type
     * @return values of the out parameters, or null when no out types are given
	 */
	final public Object[] executePL_SQL(String query, Object[] params, Object[] outTypeParams) throws PalioException {
        return executePL_SQL(query, params, outTypeParams, false);
    }

    /**
     * Single attempt plus one retry after reconnect(). The connection is handed back in finally
     * even after the retry fails.
     */
    private Object[] executePL_SQL(String query, Object[] params, Object[] outTypeParams, boolean function) throws PalioException {
        long before = System.currentTimeMillis();
        SQLConnection conn = null;
        try{
            conn = (SQLConnection)getConnection();
            return callableStatement(conn.getConnection(), query, params, outTypeParams, function);
        }catch (Throwable e){
            conn = (SQLConnection) reconnect(conn, e);
            try{
                return callableStatement(conn.getConnection(), query, params, outTypeParams, function);
            }catch (Throwable e1){
                if (conn!=null) conn.close();
                throw PalioException.putException(nameForLog, e1, fileErrorLog);
            }
        }finally{
            putConnection(conn);
            if (traceExecute) log(query, params, 0L, 0, -1, System.currentTimeMillis()-before, "EXECUTE");
            debugSave(query, params, 0L, 0L, -1, before, "EXECUTE");
        }
    }

	/**
	 * Builds "{? = call query}" and shifts the given params one place right, so index 0 is the
	 * return value. For example, with query "f(?,?)" and 2 params, newParams has length 3 and
	 * newParams[0] is null. outTypes[0] = outType registers that slot as the out value, and
	 * element [0] of the result is returned.
	 */
	public final Object executeFunction(String query, Object[] params, String outType) throws PalioException {
		// The first position is reserved for the function's return value
	  	Object[] newParams, outTypes;
		if (params != null) {	  	
		  	newParams = new Object[params.length + 1];
            outTypes = new Object[newParams.length];
			System.arraycopy(params, 0, newParams, 1, params.length);
		} else {
			newParams = new Object[1];
            outTypes = new Object[1];
		}
		outTypes[0] = outType;
		return executePL_SQL("{? = call "+query+'}', newParams, outTypes, true)[0];
	}

	/**
	 * Wraps the query in JDBC call syntax. The params and out types keep their positions.
	 */
	final public Object[]  executeProcedure(String query, Object[] params, Object[] outTypesParams) throws PalioException {
		return executePL_SQL("{call "+query+'}', params, outTypesParams, false);
	}

	// Dedicated -------------------------------------------------------------------------------------------------------
	final public void dedicatedStart() throws PalioException{
		setDedicated("Transaction START");
	}

	final public void dedicatedStop() {
		unsetDedicated("Transaction STOP");
	}

    /**
     * Works only while a dedicated connection is set. Without one, the call does nothing. A failed
     * commit is rethrown, while a failed rollback below is only logged.
     */
    public void dedicatedCommit() throws PalioException{
		SQLConnection conn = (SQLConnection)getDedicatedConnection();
		if (conn!=null){
			try{conn.commit();}catch (Throwable e){
				throw PalioException.putException(nameForLog, e, fileErrorLog);
			}
			if (traceWrite) log("Transaction COMMIT");
		}
	}

	public void dedicatedRollback() {
		SQLConnection conn = (SQLConnection)getDedicatedConnection();
		if (conn!=null){
			try{conn.rollback();}catch (Throwable e){logError("Can't ROLLBACK", e);}
			if (traceWrite) log("Transaction ROLLBACK");
		}
	}
    // /Dedicated ------------------------------------------------------------------------------------------------------


    // Transaction -----------------------------------------------------------------------------------------------------
    final public void transactionStart() throws PalioException{
        // Starts, or joins, the SQLTransaction and registers this connector with it. commit() and
        // rollback() below act on that transaction.
        SQLTransaction.start().addConnector(this);
    }

    final public void transactionStop() throws PalioException{
        SQLTransaction.stop();
    }
    // /Transaction ----------------------------------------------------------------------------------------------------


    // SQLConnectable --------------------------------------------------------------------------------------------------
    public void commit() throws PalioException{
        SQLTransaction.get().commit();
    }

    public void rollback() throws PalioException{
        SQLTransaction.get().rollback();
    }

    public boolean isTransaction(){ return getDedicatedConnection()!=null; }
    public boolean isNoTransaction(){ return getDedicatedConnection()==null; }
    // /SQLConnectable -------------------------------------------------------------------------------------------------

    // Lob - modyfikacja duzych pol ze SQL'a ---------------------------------------------------------------------------
    private void writeLob(ResultSet result, Object body) throws PalioException, SQLException{
        // The LOB is taken from column 1 of the first row only. A CLOB body must be a String. A
        // BLOB takes either a byte[] or any other object through the matching writeBlob overload.
        // A byte[] column is changed in place with updateRow(). No row at all, or any other column
        // type, throws. A null body writes nothing.
        if (result != null && result.next()) {
            try {
                if (body != null) {
                    boolean done = false;
                    Object lob = result.getObject(1);
                    if (lob instanceof Clob) {done=true; writeClob((Clob) lob, (String) body);}
                    if (lob instanceof Blob)
                        if (body instanceof byte[]) {done=true; writeBlob((Blob) lob, (byte[]) body);}
                        else{done=true; writeBlob((Blob)lob, body);}
                    if (lob instanceof byte[]) {done=true; result.updateBytes(1, (byte[])body); result.updateRow();}
                    if(!done) // zaden z browanych typów danych
                        throw new PalioException(nameForLog + ' ' + Messages.getLabel("Connector.NoLobTypeSelected"));
                }
            } catch (Throwable e) {
                throw PalioException.putException(nameForLog, e, fileErrorLog);
            }
        } else // nie dokonano nawet pierwszego kroku
            throw new PalioException(nameForLog,new Exception(Messages.getLabel("Connector.NoLobSelected")), fileErrorLog);
    }

    /**
     * Parameters are bound straight with setObject(), without the null, Date or MSSQL handling of
     * setParams(). The parameters are not logged.
     */
    public void writeLob(String selectLob, Object[] params, Object body) throws PalioException{
        long before = System.currentTimeMillis();
        ResultSet result = null;
        Statement stat = null;
        PreparedStatement pstat = null;
        SQLConnection conn = null;
        try {
		    conn = (SQLConnection)getConnection();
            // updatable, so that a column read as byte[] can be changed with updateRow()
            if(params==null) {
                stat = conn.getConnection().createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
                result = stat.executeQuery(selectLob);
            }else{
                pstat=conn.getConnection().prepareStatement(selectLob, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
                for(int i=0; i<params.length; i++)
                    pstat.setObject(i + 1, params[i]);
                result = pstat.executeQuery();
            }
          	writeLob(result, body);
        } catch (SQLException e) {
        	throw new PalioException(nameForLog, e, fileErrorLog);
        } finally{
            try{if(result!=null) result.close();}catch(Throwable e){};
            try{if(pstat!=null) pstat.close();}catch(Throwable e){};
            try{if(stat!=null) stat.close();}catch(Throwable e){};
            putConnection(conn);
            if (traceWrite) log(selectLob, null, 0L, 0, -1, System.currentTimeMillis()-before, "WRITE Lob");
    		debugSave(selectLob, null, 0L, 0L, -1, before, "WRITE Lob");
        }
    }

    /**
     * Same as writeLob(selectLob, params, body) for a select without parameters.
     */
    public void writeLob(String selectLob, Object body) throws PalioException {
        writeLob(selectLob, null, body);
    }
    // / Lob - modyfikacja duzych pol ze SQL'a ------------------------------------------------------------------------

    public final DatabaseMetaData getMetaData() throws PalioException{
        SQLConnection conn = null;
        try{
            conn = (SQLConnection)getConnection();
            return conn.getConnection().getMetaData();
        }catch (Throwable e){
            conn = (SQLConnection)reconnect(conn, e);
            try{
                conn = (SQLConnection)getConnection();
                return conn.getConnection().getMetaData();
            }catch (Throwable e1){
                if (conn!=null) conn.close();
                throw PalioException.putException(nameForLog, e1, fileErrorLog);
            }
        }finally{
            putConnection(conn);
        }
    }

    public ResultSet getResultSet() {
        return localResultSet.get();
    }

    public ResultSetMetaData getResultSetMetaData() {
        return localResultSetMetaData.get();
    }


    // Pooling ---------------------------------------------------------------------------------------------------------
	protected final void refreshConnection(PooledConnection connection) throws SQLException{
		if (refreshSQL!=null){
			Statement stat = null;
			try{
				stat = getStatement((SQLConnection)connection);
				stat.executeQuery(refreshSQL);
            } finally {
                if (stat != null) stat.close();
            }
		}
	}
    // /Pooling --------------------------------------------------------------------------------------------------------


    // Info ------------------------------------------------------------------------------------------------------------
    public Object[] getInfo(){
        Object[] info = super.getInfo();
        // Slot 6 of the info array from the super class carries the scroll flag.
        info[6] = enableScroll;
        return info;
    }

    public String info(){
       StringBuilder s = new StringBuilder(256);
       info(s);
       return s.toString();
    }
    /**
     * A number read without a scale: a whole value within the long range as Long, otherwise (a
     * fraction or a larger value) the BigDecimal without trailing zeros; null for SQL NULL.
     */
    protected static Object wholeOrDecimal(BigDecimal val) {
        if (val == null) return null;
        if (val.compareTo(BigDecimal.valueOf(val.longValue())) == 0) return new Long(val.longValue());
        return val.stripTrailingZeros();
    }
    protected void info(StringBuilder s){
        super.info(s);
        // When connections come from DriverManager, driver stays null and no driver is named.
        s.append("<td>&nbsp;");
        if (driver!=null) s.append(driver.getClass().getSimpleName()).append(' ').append(driver.getMajorVersion()).append('.').append(driver.getMinorVersion());
        s.append(" (");
        s.append("enableScroll: ").append(enableScroll);
        s.append(")&nbsp;</td>");
    }
    // /Info -----------------------------------------------------------------------------------------------------------


    // Overloads -------------------------------------------------------------------------------------------------------
	public final LinkedList read(String query) throws PalioException{
        return read(query, (Object[])null, (Object[])null, 1l, Integer.MAX_VALUE, null, RESULT_Normal);
    }
	public final LinkedList read(String query, Object[] params) throws PalioException{
        return read(query, params, (Object[])null, 1l, Integer.MAX_VALUE, null, RESULT_Normal);
    }
    public final LinkedList read(String query, Object[] params, Object[] outTypeParams) throws PalioException{
        return read(query, params, outTypeParams, 1l, Integer.MAX_VALUE, null, RESULT_Normal);
    }

	/** @deprecated use read( query, params, start, count, paramNameRowCount ) */
	@Deprecated
	public final LinkedList read(String query, Long start, Integer count, String paramNameRowCount) throws PalioException{
        // These deprecated overloads unbox start and count directly, so a null Long or Integer
        // throws NullPointerException.
        return read(query, (Object[])null, (Object[]) null, start.longValue(), count.intValue(), paramNameRowCount, RESULT_Normal);
    }
	/** @deprecated use read(query, params, start, count ) */
	@Deprecated
	public final LinkedList read(String query, Object[] params, Long start, Integer count, String paramNameRowCount) throws PalioException{
        return read(query, params, (Object[])null, start.longValue(), count.intValue(), paramNameRowCount, RESULT_Normal);
    }
	/** @deprecated use read(query, params, outTypeParams, start, count, paramNameRowCount ) */
	@Deprecated
    public final LinkedList read(String query, Object[] params, Object[] outTypeParams, Long start, Integer count, String paramNameRowCount) throws PalioException{
        return read(query, params, outTypeParams, start.longValue(), count.intValue(), paramNameRowCount, RESULT_Normal);
    }


    /**
	 * Reads query result set and call given PalioCode for each read row.<br>
	 * @param rowParamName name of the parameter to which read rows will be bound
	 * @param query SQL query
	 */
	public final void read(String rowParamName, String query, PalioCode code) throws PalioException{
        read(rowParamName, query, (Object[])null, (Object[])null, 1l, Integer.MAX_VALUE, code);
    }
	/**
	 * Reads query result set and call given PalioCode for each read row.<br>
	 * @param rowParamName name of the parameter to which read rows will be bound
	 * @param query SQL query
	 * @param params query parameters; <b>you can't use '?' in constant text of query</b>
	 */
	public final void read(String rowParamName, String query, Object[] params, PalioCode code) throws PalioException{
        read(rowParamName, query, params, (Object[])null, 1l, Integer.MAX_VALUE, code);
    }
	/**
	 * Reads query result set and call given PalioCode for each read row.<br>
	 * @param rowParamName name of the parameter to which read rows will be bound
	 * @param query SQL query
	 * @param params query parameters; <b>you can't use '?' in constant text of query</b>
     * @param outTypeParams out parameers types
	 */
	public final void read(String rowParamName, String query, Object[] params, Object[] outTypeParams, PalioCode code) throws PalioException{
        read(rowParamName, query, params, outTypeParams, 1l, Integer.MAX_VALUE, code);
    }

	/**
	 * Reads query result set and call given PalioCode for each read row.<br>
	 * @param rowParamName name of the parameter to which read rows will be bound
	 * @param query SQL query
	 * @param start number or row to start read with (first row is nr 1)
	 * @param count number of rows to read
	 * @param code PalioCode (compiled by Palio compiler Palio code) to execute on rows
	 * @deprecated use read( rowParamName, query, params, outTypeParams, start, count, code )
	 */
	@Deprecated
	public final void read(String rowParamName, String query, Long start, Integer count, PalioCode code) throws PalioException{
        read(rowParamName, query, (Object[])null, (Object[])null, start.longValue(), count.intValue(), code);
    }
	/**
	 * Reads query result set and call given PalioCode for each read row.<br>
	 * @param rowParamName name of the parameter to which read rows will be bound
	 * @param query SQL query
	 * @param params query parameters; <b>you can't use '?' in constant text of query</b>
	 * @param start number or row to start read with (first row is nr 1)
	 * @param count number of rows to read
	 * @param code PalioCode (compiled by Palio compiler Palio code) to execute on rows
	 * @deprecated use read(rowParamName, query, params, outTypeParams, start, count, code )
	 */
	@Deprecated
	public final void read(String rowParamName, String query, Object[] params, Long start, Integer count, PalioCode code) throws PalioException{
        read(rowParamName, query, params, (Object[])null, start.longValue(), count.intValue(), code);
    }

    /**
	 * Reads query result set and call given closure for each read row.<br>
	 * @param query SQL query
	 */
	public final void read(String query, Closure code) throws PalioException{
        read(query, (Object[])null, (Object[])null, 1l, Integer.MAX_VALUE, code);
    }
	/**
	 * Reads query result set and call given closure for each read row.<br>
	 * @param query SQL query
	 * @param params query parameters; <b>you can't use '?' in constant text of query</b>
	 */
	public final void read(String query, Object[] params, Closure code) throws PalioException{
        read(query, params, (Object[])null, 1l, Integer.MAX_VALUE, code);
    }
	/**
	 * Reads query result set and call given closure for each read row.<br>
	 * @param query SQL query
	 * @param params query parameters; <b>you can't use '?' in constant text of query</b>
     * @param outTypeParams out parameers types
	 */
	public final void read(String query, Object[] params, Object[] outTypeParams, Closure code) throws PalioException{
        read(query, params, outTypeParams, 1l, Integer.MAX_VALUE, code);
    }

	/**
	 * Reads query result set and call given closure for each read row.<br>
	 * @param query SQL query
	 * @param start number or row to start read with (first row is nr 1)
	 * @param count number of rows to read
	 * @param code Closure to execute on rows
	 * @deprecated use read( query, params, outTypeParams, start, count, code )
	 */
	@Deprecated
	public final void read(String query, Long start, Integer count, Closure code) throws PalioException{
        read(query, (Object[])null, (Object[])null, start.longValue(), count.intValue(), code);
    }
	/**
	 * Reads query result set and call given closure for each read row.<br>
	 * @param query SQL query
	 * @param params query parameters; <b>you can't use '?' in constant text of query</b>
	 * @param start number or row to start read with (first row is nr 1)
	 * @param count number of rows to read
	 * @param code Closure to execute on rows
	 * @deprecated use read( query, params, outTypeParams, start, count, code )
	 */
	@Deprecated
	public final void read(String query, Object[] params, Long start, Integer count, Closure code) throws PalioException{
        read(query, params, (Object[])null, start.longValue(), count.intValue(), code);
    }

	public final LinkedList readAsMaps(String query) throws PalioException{
        return read(query, (Object[])null, (Object[])null, 1l, Integer.MAX_VALUE, null, RESULT_HashMap);
    }
	public final LinkedList readAsMaps(String query, Object[] params) throws PalioException{
        return read(query, params, (Object[])null, 1l, Integer.MAX_VALUE, null, RESULT_HashMap);
    }
    public final LinkedList readAsMaps(String query, Object[] params, Object[] outTypeParams) throws PalioException{
        return read(query, params, outTypeParams, 1l, Integer.MAX_VALUE, null, RESULT_HashMap);
    }

	/** @deprecated use readAsMaps( query, params, start, count, paramNameRowCount ) */
	@Deprecated
	public final LinkedList readAsMaps(String query, Long start, Integer count, String paramNameRowCount) throws PalioException{
        return read(query, (Object[])null, (Object[]) null, start.longValue(), count.intValue(), paramNameRowCount, RESULT_HashMap);
    }
	/**
	 * @see #readAsMaps(String, Long, Integer, String)
	 * @deprecated use readAsMaps( query, params, start, count, paramNameRowCount )
	 */
	@Deprecated
	public final LinkedList readAsMaps(String query, Object[] params, Long start, Integer count, String paramNameRowCount) throws PalioException{
        return read(query, params, (Object[])null, start.longValue(), count.intValue(), paramNameRowCount, RESULT_HashMap);
    }
	/**
	 * @see #read(String, Object[], Object[], Long, Integer, String)
	 */
    public final LinkedList readAsMaps(String query, Object[] params, Object[] outTypeParams, Long start, Integer count, String paramNameRowCount) throws PalioException{
        return read(query, params, outTypeParams, start.longValue(), count.intValue(), paramNameRowCount, RESULT_HashMap);
    }

	/**
	 * Read single row from query result set.<br>
	 * @param query<br>
	 * @return read row in Object[]
	 */
	public final Object[] readLine(String query) throws PalioException {return readLine(query, (Object[])null, (Object[])null);}

	/**
     * Read single row from query result set.<br>
	 * @param query<br>
	 * @param params - parameters<br>
	 * @return read row in Object[]
	 */
	public final Object[] readLine(String query, Object[] params) throws PalioException {return readLine(query, params, (Object[])null);}

	public final HashMap readLineAsMap(String query) throws PalioException {return readLineAsMap(query, (Object[])null, (Object[])null);}
	public final HashMap readLineAsMap(String query, Object[] params) throws PalioException {return readLineAsMap(query, params, (Object[])null);}

    // /Overloads ------------------------------------------------------------------------------------------------------

    protected boolean executeSql(String moduleName, String version, Properties configProperties, SQLBatch batch, boolean pretend, boolean insert) throws PalioException {
        String configKeyForVersion = moduleName != null ? moduleName + "_VERSION" : "VERSION";

        executeSql(configKeyForVersion, version, batch, pretend, insert);
        configProperties.setProperty(configKeyForVersion, version);

        StringBuilder builder = new StringBuilder();
        builder.append("Database ");
        if( moduleName != null ) builder.append(moduleName).append(' ');
        builder.append(insert ? "created of version " : "updated successful to version ");
        builder.append(version);

        String message = builder.toString();
		log(message);
        Instance.userInformation.get(instance.getName()).addInfo(message);
        return true;
    }

    /**
     * The P_CONFIG statement is added last, so the version row is written only after every earlier
     * statement has run. Each statement goes through write() on its own, so one that fails leaves
     * the earlier ones applied. Returns false for an empty batch, in which case nothing is added,
     * or for pretend, in which case everything is only logged.
     */
    private boolean executeSql(String configKeyForVersion, String version, SQLBatch batch, boolean pretend, boolean insert) throws PalioException {
        if (batch.isEmpty()) {
            return false;
        }

        log("\n----------------------------------------------------------------------------------------------------------");
        log("\nBellow SQL commands will be executed to update to version " + version + " --------------------------------");
        batch.add(insert ?
                  "insert into P_CONFIG (name, value) values ('" + configKeyForVersion + "', '" + version + "')"
                  : "update P_CONFIG set value='" + version + "' where name ='" + configKeyForVersion + "'");
        log(batch.toString());

        if (pretend) {
            log("No execute. Pretend option enabled.");
            return false;
        }

        log("Starting to execute");
        for (String sql : batch.getSqls()) {
            write(sql);
        }

        return true;
    }


}
