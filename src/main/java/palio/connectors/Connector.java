/*
 * Base class for every data connector. It builds a concrete connector from an explicit class or
 * from a URL, holds the connector's name, URL, properties and owning instance, and provides
 * logging helpers and HTML info cells for status output. After construction, getConnector calls
 * init with the name, refresh interval and trace flags. setInstance may be called only once, and
 * the no-argument init registers a periodic refresh with the server when an interval is set.
 * Subclasses supply close and refresh.
 */
package palio.connectors;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.Properties;

import palio.Current;
import palio.Instance;
import palio.Logger;
import palio.ObjectExecutionContext;
import palio.PalioException;
import palio.PalioServer;
import palio.Utils;
import palio.pelements.PSession;

public abstract class Connector {
     /**
      * A given class must offer a public (String, Properties) constructor; every reflection
      * failure is wrapped in PalioException, including an exception thrown inside that
      * constructor. Without a class, the first subclass whose acceptsURL matches wins, so a URL
      * that several subclasses accept goes to the one checked earliest.
      */
     public static Connector getConnector(Class connectorClass, String name, String url, Properties properties, int refresh, boolean traceRead, boolean traceWrite, boolean traceExecute) throws palio.PalioException{
        Connector connector = null;
        if (connectorClass != null) {
            try{
                Constructor c = connectorClass.getConstructor(new Class[]{String.class, java.util.Properties.class});
                connector = (Connector) c.newInstance(new Object[]{url,properties});
            }
            catch (java.lang.NoSuchMethodException e) {
                throw new palio.PalioException(e);
            }
            catch (java.lang.InstantiationException e) {
                throw new palio.PalioException(e);
            }
            catch (java.lang.IllegalAccessException e) {
                throw new palio.PalioException(e);
            }
            catch (InvocationTargetException e) {
                throw new palio.PalioException(e);
            }
        } else if ( palio.connectors.PalioConnector.acceptsURL(url) )
            connector = new palio.connectors.PalioConnector(url,properties);
        else if ( palio.connectors.RemoteConnector.acceptsURL(url) )
            connector = new palio.connectors.RemoteConnector(url,properties);
        else if ( palio.connectors.OracleConnector.acceptsURL(url) )
            connector = new palio.connectors.OracleConnector(url,properties);
        else if( HSQLDBConnector.acceptsURL(url) )
            connector = new HSQLDBConnector(url,properties);
        else if( PostgreSQLConnector.acceptsURL(url) )
            connector = new PostgreSQLConnector(url,properties);
        else if( MySQLConnector.acceptsURL(url) )
            connector = new MySQLConnector(url,properties);
        else if( TCPConnector.acceptsURL(url) )
            connector = new TCPConnector(url,properties);
        else if( LDAPConnector.acceptsURL(url) )
            connector = new LDAPConnector(url,properties);
        else if( FTPConnector.acceptsURL(url) )
            connector = new FTPConnector(url,properties);
        else if( DB2SQLConnector.acceptsURL(url) )
            connector = new DB2SQLConnector(url,properties);
        else if( MSSQL2k5Connector.acceptsURL(url) )
            connector = new MSSQL2k5Connector(url,properties);
        else if( MSSQL2kConnector.acceptsURL(url) )
            connector = new MSSQL2kConnector(url,properties);
        else if( SybaseConnector.acceptsURL(url) )
            connector = new SybaseConnector(url,properties);
        else if( ClusterConnector.acceptsURL(url) )
            connector = new ClusterConnector(url,properties);
        else if( LinkConnector.acceptsURL(url) )
            connector = new LinkConnector(url,properties);
        if( connector != null ){
            connector.init(name, refresh, traceRead, traceWrite, traceExecute);
            return connector;
        }
        throw new PalioException("No Driver can service this URL: "+url);
    }
    protected ClusterConnector cluster = null;
    /**
     * A connector belongs to at most one cluster: null always clears membership, but setting a
     * non-null cluster while one is already set throws.
     */
    void setCluster(ClusterConnector connector) {
        if( cluster != null && connector != null )
            throw new RuntimeException("Connector can be only in one cluster");
        this.cluster = connector;
    }
    protected String      name;
    protected String      nameForLog, fileLog, fileErrorLog;
    protected Instance         instance;
    protected String    		    url;
    protected Properties properties;
    boolean traceRead, traceWrite, traceExecute;
    protected int refreshInterval;
    public Connector(String url, Properties properties) {
        this.url = url;
        this.properties = properties;
    }
    /**
     * The refresh value is in minutes and refreshInterval is in milliseconds, so refresh 5 gives
     * 300000, while zero or less leaves refresh off. A name "db" gives log name "connector.db" and
     * error log "connector.db.error".
     */
    public void init(String name, int refresh, boolean traceRead, boolean traceWrite, boolean traceExecute){
        this.name = name;
        nameForLog = "Connector "+name+" | ";
        fileLog = "connector."+name;
        fileErrorLog = fileLog+".error";
        refreshInterval = 60000 * refresh;
        this.traceRead = traceRead;
        this.traceWrite = traceWrite;
        this.traceExecute = traceExecute;
    }
        
    /**
     * Registration passes the instance field, so setInstance is expected to have run before this.
     */
    public void init() throws PalioException {
        if( refreshInterval > 0)
            PalioServer.registerMethod(this,"refresh", instance, refreshInterval);        
    }

    public final void setInstance(Instance instance) throws PalioException {
        if( this.instance != null )
            throw new PalioException(nameForLog+" Method setInstance can be only once initialized");
        this.instance = instance;
    }
    public final Instance  getInstance() {
        return this.instance;
    }
    public final String    getName() {
        return this.name;
    }

    public final String    getUrl() {
        return this.url;
    }
    protected final void log(String message) {
        Logger.getLogger(instance, fileLog).info(nameForLog+message);
    }
    /**
     * Errors go both to this connector's own log and to a shared error log.
     */
    protected final void logError(String message) {
        Logger.getLogger(instance, fileLog).error(nameForLog+message);
        Logger.getLogger(instance, "evvotix.error").error(nameForLog+message);
    }
    protected final void logError(String message, Throwable ex) {
        Logger.getLogger(instance, fileLog).error(nameForLog+message, ex);
        Logger.getLogger(instance, "evvotix.error").error(nameForLog+message, ex);
    }
    
    protected final void logDebug(String message) {
        Logger.getLogger(instance, fileLog).error(nameForLog+message);
    }
    
    protected final void logWarning(String message) {
        Logger.getLogger(instance, fileLog).warn(nameForLog+message);
    }
    
    /**
     * Writes one trace line per query, holding the option, the session, page and object of the
     * current request, the query text, its parameters with dates formatted, the row window, the
     * result count and the time. The buffer size is estimated first: query and code lengths, each
     * String parameter's length plus 3, 30 for any other parameter, the option, and 200 for the
     * fixed text. If the final text outgrows that estimate, a fatal entry reports both sizes.
     */
    final void log(String query, Object[] params, long start, int count, int resultCount, long time, String option){
        Long sessionID = null;
        Long pageID = null;
        Long objectID = null;
        String pageCode = null;
        String objectCode = null;
        Current current = Instance.getCurrent();
        int stringCount = query.length();
        if( current != null ){
            PSession session = Instance.getCurrent().getSession();
            if( session != null ) sessionID = session.getID();
            pageID = current.getPageID();
            // The page code is read and counted only when a page ID exists.
            if( pageID != null ){
                pageCode = current.getPageCode();
                stringCount += pageCode.length();
            }
            ObjectExecutionContext object = current.getObjectExecutionContext();
            if( object != null ){
                objectID = object.getID();
                objectCode = object.getCode();
                stringCount += objectCode.length();
            }
        }
        if( params != null ){
            for( int i = 0 ; i < params.length; i++ ){
                if( params[i] instanceof String ){
                    stringCount += ((String)params[i]).length()+3;
                } else {
                    stringCount += 30;
                }    
            }
        }
        if( option != null ){
            stringCount += option.length();
        }
        stringCount += 200; // For static parts
        StringBuilder buf = new StringBuilder(stringCount).append(nameForLog);
        if( option != null )
            buf.append(option).append(" | ");
         if( sessionID != null )
            buf.append("SessionID ").append(sessionID).append(" | ");
        if( pageID != null )
            buf.append("Page: ").append(pageID).append(" (").append(pageCode).append(") | ");
        if( objectID != null )
            buf.append("Object: ").append(objectID).append(" (").append(objectCode).append(") | ");
        buf.append("[\"").append(query).append("\"] | ");
        if( params != null ){
            buf.append("[");
            // cond is the last index, so the separator goes only between values: three parameters
            // print as "[a ; b ; c] | ".
            for( int i = 0, len = params.length, cond = len-1 ; i < len; i++ ){
                if( params[i] instanceof java.util.Date ){
                    buf.append(Utils.timeStampFormat1.format((Date)params[i]));
                } else {
                    buf.append(params[i]);
                }
                if( i != cond ){
                    buf.append(" ; ");
                }
            }
            buf.append("] | ");
        }
        // A start of zero or less means no row window, and a resultCount of -1 means no count is
        // known.
        if( start > 0 )
            buf.append("Rows: from ").append(start).append(", count ").append(count).append(" | ");
        if( resultCount > -1 )
            buf.append(" Result count ").append(resultCount).append(" | ");
        buf.append("Time ").append(time).append(")\n");
        Logger.getLogger(instance, fileLog).info(buf.toString());
        if( buf.length() > stringCount ){
            Logger.fatal(instance, "Connector log count: "+buf.length()+", reserved: "+stringCount);
        }
    }
    abstract public void close();
    abstract protected void refresh() throws PalioException;
    /**
     * Only slots 0 and 1 are filled here; the rest are left for subclasses, such as the cluster's
     * pool and current member in slots 2 and 3.
     */
    public Object[] getInfo(){
        Object[] info = new Object[8];
        info[0] = name;
        info[1] = getClass().getSimpleName();
        return info;
    }
    /**
     * The two empty cells pad the base row to four cells, the same count the cluster row reaches
     * with its pool and current-member cells.
     */
    public String info(){
        StringBuilder s = new StringBuilder(64);
        info(s);
        s.append("<td>&nbsp;</td>");
        s.append("<td>&nbsp;</td>");
        return s.toString();        
    }
    protected void info(StringBuilder s){
        s.append("<td>&nbsp;").append(name).append("&nbsp;</td><td>&nbsp;").append(getClass().getSimpleName()).append("&nbsp;</td>");        
    }
}
