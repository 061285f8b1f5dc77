package palio.connectors;

import groovy.lang.Closure;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.LinkedList;

import palio.PalioException;
import palio.compiler.PalioCode;

/**
 * {@link palio.connectors.SQLConnector} based classes should implement that interface to get
 * easy way how to write code which accepts different palio connectors
 */
public interface SQLConnectable {
	/**
	 * Type codes returned by getType(); callers compare against these to branch on the backing
	 * system. The value 2 is not assigned, so do not rely on the codes being contiguous.
	 */
	public final static int PALIO = -1;
	public final static int GENERIC = 0;
	public final static int ORACLE = 1;
	public final static int POSTGRESQL = 3;
	public final static int MSSQL = 4;
	public final static int HSQL = 5;
	public final static int HIBERNATE = 6;
	public final static int DB2 = 7;
	public final static int SYBASE = 8;
	public final static int MYSQL = 9;

	/**
	 * Returns every row of the result; the row shape is set by the implementation. The shorter
	 * overloads pass fewer of the arguments accepted by the full read variants.
	 */
	public LinkedList read(String query) throws PalioException;
	
	/**
	 * Values in args are bound to the query parameters in order; their SQL types are guessed from
	 * their Java classes.
	 */
	public LinkedList read(String query, Object[] args) throws PalioException;
	
	/**
	 * argTypes parallels args one to one and fixes each parameter's SQL type instead of guessing
	 * it from the Java class.
	 */
	public LinkedList read(String query, Object[] args, Object[] argTypes) throws PalioException;
	
	/**
	 * @deprecated in favor of {@link #read(String, Object[], Object[], Long, Long, String)}
	 */
	@Deprecated
	public LinkedList read(String query, Long from, Integer count, String paramNameRowCount) throws PalioException;
	
	/**
	 * @deprecated in favor of {@link #read(String, Object[], Object[], Long, Long, String)}
	 */
	@Deprecated
	public LinkedList read(String query, Object[] args, Long from, Integer count, String paramNameRowCount) throws PalioException;
	
	/**
	 * Paged variant taking boxed from/count, which the deprecated overloads point to; from is the
	 * first row to return and count the number of rows.
	 */
	public LinkedList read(String query, Object[] args, Object[] argTypes, Long from, Long count, String paramNameRowCount) throws PalioException;
	
	/**
	 * @deprecated in favor of {@link #read(String, Object[], Object[], long, int, String)}
	 */
	@Deprecated
	public LinkedList read(String query, Object[] args, Object[] argTypes, Long from, Integer count, String paramNameRowCount) throws PalioException;
    
    /**
     * API for query result fetching.
     * @param query SQL query to execute
     * @param args list of query arguments
     * @param argTypes list of query arguments types. The types are used to identify query parameter to avoid
     *        conversion. Can be <b>null</b> - argument types will be guessed based on their Java types.
     *        If diferent Java type than {@link java.sql.Timestamp} will be used for argument with {@link java.sql.Types#TIMESTAMP}
     *        then conversion will be applied and indexes built on database column of data type <b>TIMESTAMP</b> won't be utilized.
     *        <b>Note:</b> If argTypes array is not specified then all dates in <b>args</b> needs to be either {@link Date}
     *        or {@link java.sql.Timestamp} to avoid issues with precission losing.
     * @param limit how many lines from result fetch, 0 means to fetch all
     * @param offset offset to start fetching result data
     * @param paramNameRowCount if not null variable of this name will be filled with number of rows in result set
     * @return list of rows fetched by the query, columns are based on querie's "selected" columns
     * @throws PalioException in case of problems during DB access
     */
	public LinkedList read(String query, Object[] args, Object[] argTypes, long offset, int limit, String paramNameRowCount) throws PalioException;
	
	/**
	 * Same queries as read, but each row comes back as a map keyed by column name or label instead
	 * of as an array.
	 */
	public LinkedList readAsMaps(String query) throws PalioException;
	
	public LinkedList readAsMaps(String query, Object[] args) throws PalioException;
	
	public LinkedList readAsMaps(String query, Object[] args, Object[] argTypes) throws PalioException;
	
	/**
	 * @deprecated in favour of {@link #readAsMaps(String, Object[], Object[], Long, Long, String)}
	 */
	@Deprecated
	public LinkedList readAsMaps(String query, Long from, Integer count, String paramNameRowCount) throws PalioException;
	
	/**
	 * @deprecated in favour of {@link #readAsMaps(String, Object[], Object[], Long, Long, String)}
	 */
	@Deprecated
	public LinkedList readAsMaps(String query, Object[] args, Long from, Integer count, String paramNameRowCount) throws PalioException;
	
	/**
	 * Paged map variant that the deprecated readAsMaps overloads point to.
	 */
	public LinkedList readAsMaps(String query, Object[] args, Object[] argTypes, Long from, Long count, String paramNameRowCount) throws PalioException;
	
	/**
	 * @deprecated in favour of {@link #readAsMaps(String, Object[], Object[], Long, Long, String)}
	 */
	@Deprecated
	public LinkedList readAsMaps(String query, Object[] args, Object[] argTypes, Long from, Integer count, String paramNameRowCount) throws PalioException;	
	
	/**
	 * Callback variant: the rows are handed to palioCode instead of being collected, so large
	 * results need not be held in memory.
	 */
	public void read(String rowParamName, String sql, PalioCode palioCode) throws PalioException;
	
	public void read(String rowParamName, String sql, Object[] args, PalioCode palioCode) throws PalioException;
	
	public void read(String rowParamName, String sql, Object[] args, Object[] argTypes, PalioCode palioCode) throws PalioException;
	
	/**
	 * @deprecated in favour of {@link #read(String, String, Object[], Object[], Long, Long, PalioCode)}
	 */
	@Deprecated
	public void read(String rowParamName, String sql, Long from, Integer count, PalioCode palioCode) throws PalioException;
	
	/**
	 * @deprecated in favour of {@link #read(String, String, Object[], Object[], Long, Long, PalioCode)}
	 */
	@Deprecated
	public void read(String rowParamName, String sql, Object[] args, Long from, Integer count, PalioCode palioCode) throws PalioException;
	
	/**
	 * Paged callback variant that the deprecated PalioCode overloads point to.
	 */
	public void read(String rowParamName, String sql, Object[] args, Object[] argTypes, Long from, Long count, PalioCode palioCode) throws PalioException;
	
	/**
	 * Groovy variant: the closure is invoked with the fetched rows instead of a list being
	 * returned.
	 */
	public void read(String sql, Closure closure) throws PalioException;
	
	public void read(String sql, Object[] args, Closure closure) throws PalioException;
	
	public void read(String sql, Object[] args, Object[] argTypes, Closure closure) throws PalioException;
	
	/**
	 * @deprecated in favour of {@link #read(String, Object[], Object[], Long, Long, Closure)}
	 */
	@Deprecated
	public void read(String sql, Long from, Integer count, Closure closure) throws PalioException;
	
	/**
	 * @deprecated in favour of {@link #read(String, Object[], Object[], Long, Long, Closure)}
	 */
	@Deprecated
	public void read(String sql, Object[] args, Long from, Integer count, Closure closure) throws PalioException;
	
	/**
	 * Paged closure variant that the deprecated Closure overloads point to.
	 */
	public void read(String sql, Object[] args, Object[] argTypes, Long from, Long count, Closure closure) throws PalioException;

	/**
	 * Experimental method for fetching large ammount of data. If there is no transaction active the method
	 * will try to open new connection for fetching data to allow another select/write opeartions executed
	 * during fetch-process.
	 * @param readerQueue a consumer of fetched data
	 * @param sql the SQL string to execute to fetch data
	 * @param args arguments of the SQL statements which will be binded to the statement. The argument types
	 *        will be guessed based on their types. Supported types: {@link Date}, {@link java.sql.Time}, {@link java.sql.Timestamp}
	 *        {@link Double}, {@link Float}, {@link BigDecimal}, {@link Long}/{@link Byte}/{@link Integer}, {@link String} (sizes bigger than 1024 chars will converted to CLOB)
	 * @return amount of fetched rows
	 * @throws PalioException instance
	 */
	public int fastRead(final QueryReader readerQueue, final String sql, final Object... args) throws PalioException;
	
	/**
	 * This method returns first row from ResultSet from query
	 * if there is no row it returns null
	 * @param query SQL query to execute
	 * @return Object[] containing first row values
	 * @throws PalioException in case of problems during DB access or when query will
	 *         return more than one row
	 */
	public Object[] readLine(String query) throws PalioException;
	
	/**
	 * Single-row read with bound arguments; see readLine(String) for the empty and multi-row
	 * cases.
	 */
	public Object[] readLine(String query, Object[] args) throws PalioException;
	
	public Object[] readLine(String query, Object[] args, Object[] argTypes) throws PalioException;
	
	/**
	 * Single-row read returning the row as a map keyed by column name or label.
	 */
	public HashMap readLineAsMap(String query) throws PalioException;
	
	public HashMap readLineAsMap(String query, Object[] args) throws PalioException;
	
	public HashMap readLineAsMap(String query, Object[] args, Object[] argTypes) throws PalioException;

	/**
	 * Runs a data-changing statement; the Integer is the result reported for that statement.
	 */
	public Integer write(String query) throws PalioException;
	
	public Integer write(String query, Object[] args) throws PalioException;
	
	/**
	 * Runs several statements and returns one result per query, in the same order as queries.
	 */
	public Integer[] write(Object[] queries) throws PalioException;
	
	/**
	 * Runs a procedural block; argTypes marks each argument's type and direction, and the returned
	 * array holds the output values.
	 */
	public Object[] executePL_SQL(String plsql, Object[] args, Object[] argTypes) throws PalioException;
	
	/**
	 * The first argument carries the function name and where the returned value is placed among
	 * the ordered arguments.
	 */
	public Object executeFunction(String query, Object[] args, String outType) throws PalioException;
	
	/**
	 * @param nameOrdered the name with ordered arguments used for identification, what to put to return fields and how to order input ones
	 * @param otherArguments all other field values. Arguments marked as 'R' (return) can be <b>null</b>.
	 * @param argTypes types of the arguments
	 * 
	 * @return list of return values in order specified in <b>nameOrdered</b>
	 * @throws PalioException in case of problems
	 */
	public Object[] executeProcedure(String nameOrdered, Object[] otherArguments, Object[] argTypes) throws PalioException;
	
	/**
	 * Opens a transaction on this connector; pair every call with transactionStop.
	 */
	public void transactionStart() throws PalioException;

	/**
	 * Closes the transaction opened by transactionStart.
	 */
	public void transactionStop() throws PalioException;

	public void commit() throws PalioException;
	
	public void rollback() throws PalioException;
	
	/**
	 * isTransaction and isNoTransaction are queried separately, so do not assume one is always the
	 * negation of the other.
	 */
	public boolean isTransaction();
	
	public boolean isNoTransaction();
	
	/**
	 * Writes LOB content through the given statement; check needWriteLob first, because some
	 * connectors reject LOB writing.
	 */
	public void writeLob(String sql, Object content) throws PalioException;
	
	public void writeLob(String sql, Object[] args, Object content) throws PalioException;
	
	/**
	 * Get next value for given sequence
	 * @param sequence name of sequence
	 * @return next value for given sequence
	 * @throws PalioException
	 */
	public Long getSequence(String sequence) throws PalioException;
	
	/**
	 * Exposes the JDBC database metadata of the underlying connection.
	 */
	public DatabaseMetaData getMetaData() throws PalioException;

	/**
	 * Returns the current JDBC result set, so it is tied to the most recent statement executed.
	 */
	public ResultSet getResultSet() throws PalioException;
	
	public ResultSetMetaData getResultSetMetaData() throws PalioException;
	
	/**
	 * Returns connection's type dependent on concrete implementation.
	 * Couple of constants (from {@link SQLConnectable}) can be used to identify connector type.
	 * 
	 * @return connection's type
	 */
	public int getType();

	/**
	 * Returns name of connecor specified in initiation of concrete connector
	 */
	public String getName();

	/**
	 * Returns URL to identify target system of used connector
	 */
	public String getUrl();
	
	/**
	 * Tells callers whether LOB columns must go through writeLob instead of ordinary parameter
	 * binding.
	 */
	public boolean needWriteLob() throws PalioException;
	
	/**
	 * Row consumer for fastRead; read is called once per fetched row with that row's column
	 * values.
	 */
	public static abstract class QueryReader {
		public abstract void read(Object[] values) throws PalioException;
	}
}
