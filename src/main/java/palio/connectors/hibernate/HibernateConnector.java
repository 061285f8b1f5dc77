/*
 * Connects a palio instance to Hibernate: connector properties, an optional XML config held in a
 * palio object or file, and mapping resources or annotated classes are combined into one
 * SessionFactory. initHibernate builds that factory under a write lock, closing any earlier one,
 * while getSessionFactory reads it under the read lock, so sessions are never handed out
 * mid-rebuild. init builds at once only if the instance is already running and registers a
 * listener that rebuilds on start, refresh or a change to the config object. The dedicated*
 * methods drive a transaction on the current session and are expected to be called as start, then
 * commit or rollback, then stop.
 */
package palio.connectors.hibernate;

import java.io.File;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.cfg.Configuration;
import org.hibernate.connection.DriverManagerConnectionProvider;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import palio.ClassMapping;
import palio.Current;
import palio.Instance;
import palio.InstanceEvent;
import palio.InstanceLifeCycleState;
import palio.InstanceListener;
import palio.PalioException;
import palio.annotations.Assigned;
import palio.connectors.Connector;
import palio.connectors.DedicatedConnectionSupport;
import palio.pelements.PElement;
import palio.pelements.PObject;

/**
 * Hibernate connector.
 * The hibernate configuration can be loaded from a palio object (configObject)
 * or from a file (configFile); other parameters see hibernate documentation.
 */
public class HibernateConnector extends Connector implements DedicatedConnectionSupport {

    private static final String MAPPING_ANNOTATION = "annotation";
    private static final String PROPERTY_USERNAME = "user";
    private static final String PROPERTY_PASSWORD = "password";
    private static final String PROPERTY_DRIVER = "driver";
    private static final String PROPERTY_DIALECT = "dialect";
    private static final String PROPERTY_CONFIG_OBJECT = "configObject";
    private static final String PROPERTY_CONFIG_FILE = "configFile";
    private SessionFactory sessionFactory;
    private boolean isAnnotationBasedConfiguration;
    /**
     * Filled only by annotation-based configuration; stays null otherwise.
     */
    private Set<String> mappingClassNames; //names of the mapped annotated classes
    private final ReadWriteLock configurationLock = new ReentrantReadWriteLock();
    /**
     * Remembers the config object's code only after it was parsed, so isConfigObject matches
     * nothing until then.
     */
    private String configObjectCode;

    /**
     * Constructor
     * @param url
     * @param properties
     */
    public HibernateConnector(String url, Properties properties) {
        super(url, properties);
        // The JDBC URL given to the connector becomes hibernate.connection.url unless it is null
        // or empty.
        if (url != null && !url.isEmpty())
		{
            this.properties.put("hibernate.connection.url", url);
        }
        // Short connector keys are copied under Hibernate's names, e.g. user=sa also becomes
        // hibernate.connection.username=sa; the short keys stay in properties as well.
        putHibernateProperty(PROPERTY_USERNAME, "hibernate.connection.username");
        putHibernateProperty(PROPERTY_PASSWORD, "hibernate.connection.password");
        putHibernateProperty(PROPERTY_DRIVER, "hibernate.connection.driver_class");
        putHibernateProperty(PROPERTY_DIALECT, "hibernate.dialect");
    }

    /**
     * @return current hibernate session
     */
    public Session getCurrentSession() {
        return getSessionFactory().getCurrentSession();
    }

    /**
     * 
     * @return newly opened session
     */
    public Session getNewSession() {
        return getSessionFactory().openSession();
    }

    private SessionFactory getSessionFactory() {
        configurationLock.readLock().lock();
        try {
            if (sessionFactory == null) {
                // Also raised after a failed initHibernate, since the old factory is closed and
                // nulled before the rebuild starts.
                throw new NullPointerException("Session factory has't been created (caused probably by configuration problems). See connector logs.");
            }
            return sessionFactory;
        } finally {
            configurationLock.readLock().unlock();
        }
    }

    private void initHibernate() throws PalioException {
        try {
            // Holding the write lock for the whole rebuild blocks getSessionFactory callers until
            // the new factory exists or the rebuild fails.
            configurationLock.writeLock().lock();
            if (sessionFactory != null) {
                sessionFactory.close();
                sessionFactory = null;
            }
            String mappingMethod = properties.getProperty("mappingMethod");
            Configuration configuration;
            // A missing mappingMethod property selects the standard, resource-based configuration.
            if (MAPPING_ANNOTATION.equals(mappingMethod)) {
                isAnnotationBasedConfiguration = true;
                configuration = createAnnotationConfiguration();
            } else {
                isAnnotationBasedConfiguration = false;
                configuration = createStandardConfiguration();
            }
            configuration.setProperty("hibernate.connection.provider_class", DriverManagerConnectionProvider.class.getName());
            String configFile = properties.getProperty(PROPERTY_CONFIG_FILE);
            String configObjectCode = properties.getProperty(PROPERTY_CONFIG_OBJECT);
            PObject configObject = null;
            // A missing config object is only logged; the code then falls through to the
            // configFile branch.
            if (configObjectCode != null && !configObjectCode.isEmpty()) {
                try {
                    configObject = instance.getObject(instance.getElementByCodeCache().getElementByCode(Instance.OBJECT, configObjectCode));
                } catch (PalioException ex) {
                    logWarning("Loading OBJECT DOES NOT EXIST: " + configObjectCode);
                }
            }


            // A config object takes precedence over configFile; only one of them is loaded.
            if (configObject != null) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // no external entities or external DTDs are resolved
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                factory.setExpandEntityReferences(false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                // The object's tag text must be a complete Hibernate XML configuration document.
                Document configObjectContentDocument = builder.parse(new InputSource(new StringReader(configObject.getTag())));
                this.configObjectCode = configObjectCode;
                configuration = configuration.configure(configObjectContentDocument);
                log("Loading config object " + configObjectCode);
            } else if (configFile != null && !configFile.isEmpty()) {
                File file = new File(configFile);
                if (file.exists()) {
                    configuration = configuration.configure(file);
                    log("Loading config file " + configFile);
                } else {
                    logWarning("Loading FILE DOES NOT EXIST: " + configFile);
                }
            }
            // Added last, so connector properties override values of the same name from the config
            // object or file.
            configuration.addProperties(properties);
            ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
            try {
                // The Groovy class loader is installed while the factory is built so mapped
                // classes defined there can be resolved; the previous loader is restored even when
                // building fails.
                Thread.currentThread().setContextClassLoader(instance.getGroovyEngine().getGroovyClassLoader());
                sessionFactory = configuration.buildSessionFactory();
            } finally {
                Thread.currentThread().setContextClassLoader(currentClassLoader);
            }
            log("SessionFactory created");
        } catch (Throwable ex) {
            logError("Unable to initialize hibernate connection:" + name, ex);
            throw PalioException.putException(ex);
        } finally {
            configurationLock.writeLock().unlock();
        }
    }
    /**
     * Finds the codes of all JPA mapping class objects; each code is treated as a class name.
     */
    private final static String GET_JPA_MAPPING_CLASS_OBJECTS_SQL = "select CODE from P_OBJECTS where TYPE_ID=" + PObject.Type.JPA_MAPPING_CLASS.getId();

    private Configuration createAnnotationConfiguration() {
        AnnotationConfiguration cfg = new AnnotationConfiguration();
        Set<String> mappingClassNames = new HashSet<String>();
        Set<Class<?>> mappingClasses = new HashSet<Class<?>>();
        //class names from connector properties
        String configFileMappingClassNames = properties.getProperty("mapClasses");
        // mapClasses is a ';'-separated list, e.g. "a.B; c.D" gives two trimmed names; unresolved
        // names are logged and skipped.
        if (configFileMappingClassNames != null && configFileMappingClassNames.length() > 0) {
            String[] classNames = configFileMappingClassNames.split(";");
            for (String className : classNames) {
                Class<?> clazz = getMappingClass(className.trim());
                if (clazz == null) {
                    logWarning("configure: Class " + className + " not found");
                } else {
                    mappingClasses.add(clazz);
                    mappingClassNames.add(clazz.getName());
                }
            }
        }
        //class names from jpa mapping objects
        List<Object[]> queryResult = null;
        try {
            // A database error is logged and only skips this source, so the classes from
            // mapClasses are still registered.
            queryResult = getInstance().getPalioConnector().read(GET_JPA_MAPPING_CLASS_OBJECTS_SQL);
        } catch (PalioException ex) {
            logError("configure: Error while getting mapping class names from database", ex);
            queryResult = null;
        }
        if (queryResult != null && !queryResult.isEmpty()) {
            for (Object[] row : queryResult) {
                String className = (String) row[0];
                // Database-listed classes must also be assigned to this connector, unlike those
                // named in mapClasses.
                Class<?> clazz = getAnnotatedMappingClass(className);
                if (clazz != null) {
                    mappingClasses.add(clazz);
                    mappingClassNames.add(clazz.getName());
                } else {
                    logWarning("configure: Class " + className + " not found or is not assigned to any connector.");
                }
            }
        }
        for (Class<?> clazz : mappingClasses) {
            cfg.addAnnotatedClass(clazz);
            log("HibernateConnector@configure " + clazz);
        }
        // Replaces the whole set on each rebuild, so names from a previous configuration do not
        // linger.
        this.mappingClassNames = mappingClassNames;
        return cfg;
    }

    private Class<?> getAnnotatedMappingClass(String className) {
        Class<?> clazz = getMappingClass(className);
        if (clazz == null) {
            return null;
        }
        Assigned assignedAnnotation = clazz.getAnnotation(Assigned.class);
        // The class qualifies only when its Assigned annotation lists this connector's name, e.g.
        // connector db1 and connector = {"db1", "db2"}.
        if (assignedAnnotation != null && assignedAnnotation.connector() != null && Arrays.asList(assignedAnnotation.connector()).contains(getName())) {
            return clazz;
        } else {
            return null;
        }
    }

    private Class<?> getMappingClass(String className) {
        // Class lookup goes through the current instance context, so one is set for this thread
        // while the class is looked up when it is missing.
        Current current = Instance.getCurrent();
        // A Current built for this connector's instance is installed only when the thread has
        // none.
        if (current == null) {
            Instance.setCurrent(new Current(instance));
        }
        try {
            return ClassMapping.palioToJavaClass(className);
        } finally {
            // Restores whatever was there before, including null, so the temporary context never
            // leaks to the thread.
            Instance.setCurrent(current);
        }
    }

    private boolean isElementHibernateConnectorRelated(PElement element) {
        // True for the config object, a class already mapped by the last annotation configuration,
        // or a JPA mapping class object assigned to this connector.
        if (isConfigObject(element)) {
            return true;
        }
        if (element instanceof PObject) {
            PObject palioObject = (PObject) element;
            if (mappingClassNames != null && mappingClassNames.contains(palioObject.getCode())) {
                return true;
            }
            if (palioObject.getType() == PObject.Type.JPA_MAPPING_CLASS && getAnnotatedMappingClass(palioObject.getCode()) != null) {
                return true;
            }
        }
        return false;
    }

    private boolean isConfigObject(PElement element) {
        if (element instanceof PObject) {
            PObject palioObject = (PObject) element;
            if (configObjectCode != null && configObjectCode.equals(palioObject.getCode())) {
                return true;
            }
        }
        return false;
    }

    private Configuration createStandardConfiguration() {
        Configuration cfg = new Configuration();
        String mappingString = properties.getProperty("mappings");
        if (mappingString != null && mappingString.length() > 0) {
            // Each ';'-separated entry is added unchanged as a classpath mapping resource.
            String[] mappings = mappingString.split(";");
            for (String mappingFile : mappings) {
                cfg.addResource(mappingFile);
                log("configure " + mappingFile);
            }
        }
        return cfg;
    }

    private void putHibernateProperty(String connectorParameterName, String hibernateParameterName) {
        String propertyValue = this.properties.getProperty(connectorParameterName);
        // Empty values are ignored, so an empty user does not clear a username already set.
        if (propertyValue != null && !propertyValue.isEmpty()) {
            this.properties.put(hibernateParameterName, propertyValue);
        }
    }

    @Override
    public void init() throws PalioException {
        super.init();
        // If the instance is not yet running, building waits for the INSTANCE_STARTED event below.
        if (getInstance().getState() == InstanceLifeCycleState.RUNNING) {
            initHibernate();
        }
        getInstance().addInstanceListener(new InstanceListener() {

            @Override
            public void handleInstanceEvent(InstanceEvent event) throws PalioException {
                switch (event.getEventType()) {
                    case ELEMENT_CHANGED:
                        // Other changed elements are ignored; only the config object triggers a
                        // rebuild.
                        if (isConfigObject(event.getElement())) {
                            initHibernate();
                        }
                        break;
                    case REFRESH:
                    case INSTANCE_STARTED:
                        initHibernate();
                        break;
                }
            }
        });
    }

    @Override
    public void close() {
        if (sessionFactory != null) {
            sessionFactory.close();
        }
    }

    @Override
    protected void refresh() throws PalioException {
    }

    public void dedicatedCommit() throws PalioException {
        // Commits the transaction begun by dedicatedStart on the same current session.
        getCurrentSession().getTransaction().commit();
    }

    public void dedicatedRollback() throws PalioException {
        getCurrentSession().getTransaction().rollback();
    }

    public void dedicatedStart() throws PalioException {
        getCurrentSession().beginTransaction();
    }

    public void dedicatedStop() throws PalioException {
        // Closes the current session after commit or rollback; a later dedicatedStart obtains a
        // session again through getCurrentSession.
        getCurrentSession().close();
    }
}
