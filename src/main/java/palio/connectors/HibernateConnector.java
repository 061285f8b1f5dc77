/*
 * Connects the SQL connector framework to Hibernate. The constructor rewrites the connection
 * properties, and init loads the JDBC driver. init then starts a background thread that waits for
 * the instance's Groovy engine, builds a SessionFactory and records this connector in a static
 * per-instance map. The static getCurrentSession and openSession look up that map, so they work
 * only once that thread has registered the connector. Instance methods hand out sessions over the
 * connector's JDBC connections: either one reused session, or separate sessions tracked in
 * sessionPool that the caller must return through putSession.
 */
package palio.connectors;

import java.io.File;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.hibernate.EntityMode;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.cfg.Configuration;
import org.hibernate.connection.DriverManagerConnectionProvider;

import palio.ClassMapping;
import palio.Current;
import palio.Instance;
import palio.PalioException;
import palio.compiler.groovy.GroovyEngine;

/**
 * Class responsible for connecting with any DB based on Hibernate
 * 
 * 
 */
@Deprecated
public class HibernateConnector extends SQLConnector implements HibernateConnectable {

    /**
     * One Hibernate logger per instance, created by the first connector of that instance; later
     * connectors reuse it and their hibernateLoggerLevel has no effect.
     */
    public static Map<Instance, Logger> loggers = new ConcurrentHashMap<Instance, Logger>();

    private static final String MAPPING_ANNOTATION = "annotation";

    private static final String PROPERTY_USERNAME = "user";

    private static final String PROPERTY_PASSWORD = "password";

    // Org.Hibernate properties
    private static final String PROPERTY_HIB_USERNAME = "connection.username";

    private static final String PROPERTY_HIB_PASSWORD = "connection.password";

    private static final String PROPERTY_CONFIG_FILE = "configFile";

    /**
     * Filled only after initHibernate succeeds on the background thread, so entries always hold a
     * built SessionFactory.
     */
    private static Map<Instance, HibernateConnector> hibernateInstances = new ConcurrentHashMap<Instance, HibernateConnector>();

    private Configuration cfg;

    private SessionFactory sessionFactory;

    /**
     * Maps each session from getSession(EntityMode) to the connection it borrowed, so putSession
     * can reset that connection; all access synchronizes on the map itself.
     */
    private HashMap<Session, SQLConnection> sessionPool;

    /**
     * Shared by every caller of getSession() until it is found closed or disconnected.
     */
    private Session currentSession = null;

    public HibernateConnector(String URL, Properties properties) {
        super(URL, properties);
        String loggerLevel = properties.getProperty("hibernateLoggerLevel");
        // With a config file named, the properties stay as given; otherwise "user" and "password"
        // are copied to Hibernate's connection keys, but existing Hibernate keys win. The caller's
        // Properties object is changed in place.
        if (!properties.containsKey(PROPERTY_CONFIG_FILE)) {
            if (properties.containsKey(PROPERTY_USERNAME) && !properties.containsKey(PROPERTY_HIB_USERNAME)) {
                properties.put(PROPERTY_HIB_USERNAME, properties.get(PROPERTY_USERNAME));
            }
            if (properties.containsKey(PROPERTY_PASSWORD) && !properties.containsKey(PROPERTY_HIB_PASSWORD)) {
                properties.put(PROPERTY_HIB_PASSWORD, properties.get(PROPERTY_PASSWORD));
            }
        }
        // Without hibernateLoggerLevel the Hibernate logger is created at ERROR.
        if (loggerLevel != null) {
            configureHibernateLogger(loggerLevel);
        } else {
            configureHibernateLogger("ERROR");
        }
        // A non-empty URL overrides any hibernate.connection.url already in the properties; a null
        // or empty URL leaves it alone.
        if (URL != null && !URL.isEmpty()) {
            properties.put("hibernate.connection.url", URL);
        }
    }

    /**
     * Returns null when no instance is current. If the context's session is closed, a plain
     * session from openSession is returned instead, and the caller has to close it. A missing
     * registration or any other failure surfaces as a PalioException.
     */
    public static Session getCurrentSession() throws PalioException {
        try {
            Instance instance = Instance.getCurrent().getInstance();
            if (instance == null) {
                return null;
            }
            Session session = hibernateInstances.get(instance).sessionFactory.getCurrentSession();
            if (!session.isOpen()) {
                session = openSession();
            }
            return session;
        } catch (Exception ex) {
            throw new PalioException(ex);
        }
    }

    public void init() throws PalioException {
        super.init();
        try {
            sessionPool = new HashMap<Session, SQLConnection>();
            // get Driver for JDBC
            driver = (Driver) Class.forName(properties.getProperty("driver")).newInstance();
            // The Groovy engine may not exist yet when init runs, so this polls every 500 ms until
            // it does. init returns without waiting, and sessionFactory stays null until the
            // thread finishes.
            Runnable initializer = new Runnable() {

                @Override
                public void run() {
                    palio.Logger.info(HibernateConnector.class.getSimpleName() + "@" + "config (start)");
                    while (true) {
                        try {
                            GroovyEngine engine = instance.getGroovyEngine();
                            if (engine != null) {
                                // initialize Hibernate
                                initHibernate();
                                // Registration happens only after the factory is built, so static
                                // lookups never see a half-initialized connector.
                                hibernateInstances.put(instance, HibernateConnector.this);
                                break;
                            } else {
                                Thread.sleep(500);
                            }
                        } catch (Throwable e) {
                            // falls down here to clean shut down
                            break;
                        }
                    }
                    palio.Logger.info(HibernateConnector.class.getSimpleName() + "@" + "config (end)");
                }
            };
            Thread thread = new Thread(initializer);
            thread.start();
            newConnection(getConnection());
        } catch (Throwable e) {
            // Failures while loading the driver or opening the first connection are logged and
            // rethrown. Failures on the background thread only end that thread.
            logError("Unable to initialize connector:" + name, e);
            throw PalioException.putException(e);
        }
    }

    @Override
    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    public Long getSequence(String sequenceName) throws PalioException {
        throw new PalioException(nameForLog, new Exception("Method not Implemented"), fileErrorLog);
    }

    /**
     * Opens a session outside any session context, so the caller owns it and must close it. It
     * fails if the current instance has no registered connector.
     */
    public static Session openSession() throws PalioException {
        Instance instance = Instance.getCurrent().getInstance();
        return hibernateInstances.get(instance).sessionFactory.openSession();
    }

    /**
     * Return single opened and closed session. This session cannot be used in several threads. Use method getSession with assignment of <i>EntityMode</i> to create Session for separate threads
     */
    public Session getSession() throws PalioException {
        // Refreshing first means a closed JDBC connection is replaced before a session is opened
        // on it.
        refreshConnection();
        if (currentSession == null) {
            SQLConnection conn = (SQLConnection) getConnection();
            currentSession = sessionFactory.openSession(conn.getConnection());
        } else {
            boolean connected = currentSession.isConnected();
            boolean open = currentSession.isOpen();
            // A session that is closed or disconnected is replaced by one opened on the current
            // connection.
            if (!connected || !open) {
                SQLConnection conn = (SQLConnection) getConnection();
                currentSession = sessionFactory.openSession(conn.getConnection());
            }
        }
        return currentSession;
    }

    /**
     * Return new opened session forced to assigned entityMode for separate threads operations
     * 
     * @return new session */
    public Session getSession(EntityMode entityMode) throws PalioException {
        // transactionStart here is paired with transactionStop in putSession, and both run under
        // the same lock as the pool updates.
        synchronized (sessionPool) {
            transactionStart();
            SQLConnection conn = (SQLConnection) getConnection();
            // The session is opened on the borrowed JDBC connection, and getSession(entityMode)
            // derives a view in the requested entity mode, which is what gets tracked and
            // returned.
            Session newSession = sessionFactory.openSession(conn.getConnection()).getSession(entityMode);
            sessionPool.put(newSession, conn);
            return newSession;
        }
    }

    /**
     * Returns a session from getSession(EntityMode): it drops the pool entry, closes the session,
     * resets the connection, then ends the transaction. A session not in the pool gives a null
     * connection and fails at reset. A failing transactionStop is only printed.
     */
    public void putSession(Session session) {
        synchronized (sessionPool) {
            SQLConnection conn = sessionPool.remove(session);
            session.close();
            conn.reset();
            try {
                transactionStop();
            } catch (PalioException e) {
                e.printStackTrace();
            }
        }

    }

    public int getType() {
        return SQLConnectable.HIBERNATE;
    }

    public boolean needWriteLob() {
        return false;
    }

    /**
     * If the JDBC connection behind the current SQLConnection reports closed, newConnection is
     * called; an SQLException from the check becomes a PalioException.
     */
    protected void refreshConnection() throws PalioException {
        SQLConnection conn = (SQLConnection) getConnection();
        try {
            if (conn.getConnection().isClosed()) {
                newConnection(getConnection());
            }
        } catch (SQLException e) {
            throw PalioException.putException(e);
        }
    }

    protected Object resolveDataValue(ResultSet rSet, int column) throws SQLException {
        throw new SQLException("Method not Implemented");
    }

    protected int resolveJavaType(Class javaClass, boolean function) throws SQLException {
        throw new SQLException("Method not Implemented");
    }

    protected void writeBlob(Blob blob, byte[] body) throws Exception {
        throw new PalioException(nameForLog, new Exception("Method not Implemented"), fileErrorLog);
    }

    protected void writeBlob(Blob blob, Object body) throws Exception {
        throw new PalioException(nameForLog, new Exception("Method not Implemented"), fileErrorLog);
    }

    protected void writeClob(Clob clob, String body) throws Exception {
        throw new PalioException(nameForLog, new Exception("Method not Implemented"), fileErrorLog);
    }

    /**
     * Runs on the initializer thread, so a Current is created when none is set. The context class
     * loader is switched to the Groovy class loader so Hibernate can resolve script-defined
     * classes, and the finally block restores it.
     */
    private void initHibernate() throws PalioException {
        synchronized (this) {
            ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
            try {
                if (Instance.getCurrent() == null) {
                    Instance.setCurrent(new Current(instance));
                }
                Thread.currentThread().setContextClassLoader(instance.getGroovyEngine().getGroovyClassLoader());
                String mappingMethod = properties.getProperty("mappingMethod");
                if (MAPPING_ANNOTATION.equals(mappingMethod)) {
                    cfg = createAnnotationConfiguration();
                } else {
                    cfg = createStandardConfiguration();
                }
                // setProperties replaces everything set on the configuration so far, then the
                // connection provider is forced to DriverManagerConnectionProvider whatever the
                // properties say.
                cfg.setProperties(properties);
                cfg.setProperty("hibernate.connection.provider_class", DriverManagerConnectionProvider.class.getName());
                // Loader file configuration
                String configFile = properties.getProperty(PROPERTY_CONFIG_FILE);
                if (configFile != null && configFile.length() > 0) {
                    File file = new File(configFile);
                    if (file.exists()) {
                        // The config file is applied after the properties and the provider
                        // setting. A missing file is only logged, and the build continues with the
                        // properties alone.
                        cfg = cfg.configure(file);
                        palio.Logger.debug(HibernateConnector.class.getSimpleName() + "@" + "Loading config file " + configFile);
                    } else {
                        palio.Logger.debug(HibernateConnector.class.getSimpleName() + "@" + "Loading FILE DOES NOT EXIST: " + configFile);
                    }
                }

                sessionFactory = cfg.buildSessionFactory();
                palio.Logger.debug(HibernateConnector.class.getSimpleName() + "@" + "SessionFactory " + sessionFactory + " at instance " + instance);
            } catch (Throwable ex) {
                // Logged twice, to the connector's error log and to the debug log, then rethrown
                // so the initializer thread stops without registering.
                logError("Unable to initialize hibernate connection:" + name, ex);
                palio.Logger.debug(HibernateConnector.class.getSimpleName() + "@" + "Unable to initialize hibernate connection:" + name, ex);
                throw PalioException.putException(ex);
            } finally {
                Thread.currentThread().setContextClassLoader(currentClassLoader);
            }
        }
    }

    /**
     * mapClasses is a semicolon list, for example "a.B; Order". Each trimmed name is tried with
     * Class.forName and then with ClassMapping.palioToJavaClass. A name that neither resolves is
     * only logged, so the factory builds without that class.
     */
    private Configuration createAnnotationConfiguration() {
        AnnotationConfiguration cfg = new AnnotationConfiguration();
        String mapClasses = properties.getProperty("mapClasses");
        if (mapClasses != null && mapClasses.length() > 0) {
            String[] classNames = mapClasses.split(";");
            for (String className : classNames) {
                Class<?> clazz = null;
                String trimmedClassName = className.trim();
                try {
                    clazz = Class.forName(trimmedClassName);
                } catch (ClassNotFoundException ex) {
                }
                if (clazz == null) {
                    // search Palio class
                    clazz = ClassMapping.palioToJavaClass(trimmedClassName);
                }
                if (clazz != null) {
                    cfg.addAnnotatedClass(clazz);
                    palio.Logger.debug(HibernateConnector.class.getSimpleName() + "@" + "configure " + clazz);
                } else {
                    palio.Logger.debug(HibernateConnector.class.getSimpleName() + "@" + "configure CLASS NOT FOUND" + className);
                }
            }
        }
        return cfg;
    }

    /**
     * mappings is a semicolon list of resource paths passed to addResource as they are, without
     * trimming.
     */
    private Configuration createStandardConfiguration() {
        Configuration cfg = new Configuration();
        String mappingString = properties.getProperty("mappings");
        if (mappingString != null && mappingString.length() > 0) {
            String[] mappings = mappingString.split(";");
            for (String mappingFile : mappings) {
                cfg.addResource(mappingFile);
                palio.Logger.debug(HibernateConnector.class.getSimpleName() + "@" + "configure " + mappingFile);
            }
        }
        return cfg;
    }

    /**
     * Does nothing if the instance already has a logger. A failure to create one is logged at
     * debug level and leaves Hibernate logging unconfigured.
     */
    private void configureHibernateLogger(String level) {
        Logger hibernateLogger;
        try {
            hibernateLogger = loggers.get(instance);
            if (hibernateLogger != null) {
                return;
            }
            hibernateLogger = palio.Logger.createLogger("org", "hibernate", null, level, null, null, traceExecute);
            loggers.put(instance, hibernateLogger);
        } catch (Exception ex) {
            palio.Logger.debug(HibernateConnector.class.getSimpleName() + "@" + "Logger Cannot create Hibernate logger ", ex);
        }
    }
}
