/*
 * Runs the server's life cycle from a configuration file. start reads the root element, stores the
 * server administrators, then builds each configured instance and moves it through its states in a
 * fixed order: connectors and DATABASE, modules and READY, optional preloading, then listeners,
 * web services, admins and cluster before RUNNING. An instance that fails is closed and reported
 * in userMessages while the rest still start. Instances and objects hand periodic methods to
 * registerMethod, which runs them on one shared scheduler, keyed by instance so closeInstance can
 * cancel them. The admins map doubles as the started flag: null before start and after stop.
 */
package palio;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Element;

import palio.config.PalioConfig;
import palio.connectors.Connector;
import palio.webservices.WebServiceData;

import static palio.config.ConfigurationUtils.getElement;
import static palio.config.ConfigurationUtils.getElements;
import static palio.config.PalioConfig.get;
import static palio.config.PalioConfig.getBoolean;
import static palio.config.PalioConfig.getInt;
import static palio.config.PalioConfig.getLong;
import static palio.config.PalioConfig.getMap;
import static palio.config.PalioConfig.getProperties;

/**
 * The server: {@link #start(File)} reads the configuration (see {@link PalioConfig}) and brings
 * each configured instance through its states (database, ready, running); it keeps the instances
 * by name, runs the periodic methods registered by instances and connectors, and checks the
 * server administrators. {@link #stop()} closes every instance.
 */
public final class PalioServer {

    public static String serverName;

    /** The prefix of the session cookie names (cookie = ContextName + instance name + suffix). */
    public static String ContextName = "";

    public static Date StartedDate = new Date();

    /**
     * The start time as "yyyy-MM-dd HH:mm:ss", set together with StartedDate by start.
     */
    public static String StartedStringDate;

    public static UserMessages userMessages = new UserMessages();

    /**
     * Instances by name, guarded by its own lock. Being a TreeMap keeps getInstanceNames sorted.
     */
    private static final Map<String, Instance> instances = new TreeMap<String, Instance>();

    /**
     * Periodic tasks per instance, with null as the key for server-wide ones. Its lock also guards
     * the creation and shutdown of scheduler.
     */
    private static final Map<Instance, List<ScheduledFuture<?>>> tasks = new HashMap<Instance, List<ScheduledFuture<?>>>();

    /**
     * The login -> password map of the server administrators; null while the server is stopped,
     * which makes start runnable and authorizeAdmin throw.
     */
    private static volatile Map<String, String> admins;

    private static ScheduledExecutorService scheduler;

    private PalioServer() {
    }

    public static String getSpecificationVersion() {
        return Version.getSpecificationVersion();
    }

    /** Starts the server from the configuration file; an instance that fails is logged and left closed. */
    public static synchronized void start(File configuration) throws PalioException {
        // A non-null admins means start already ran without a stop in between.
        if (admins != null)
            throw new PalioException("The server is already started");
        Element root = PalioConfig.load(configuration);
        serverName = get(root, "name", "evvoTix");
        ContextName = get(root, "contextName", serverName + "_");
        StartedDate = new Date();
        StartedStringDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(StartedDate);
        userMessages = new UserMessages();
        // Set before any instance starts, so admins is non-null even when every instance fails.
        admins = getMap(root, "admin", "login", "password");
        // Only the website attribute of each restrict element is used; the keys name the websites
        // marked restricted.
        Set<String> restricted = new HashSet<String>(getMap(root, "restrict", "website", "").keySet());
        Instance.addRestrictedWebsites(restricted);
        Logger.info("Server " + serverName + " " + Version.getPublicVersion() + " starting from " + configuration);
        for (Element element : getElements(root, "instance")) {
            String name = get(element, "name", null);
            try {
                // Each failure, even an Error, is caught per instance, so one bad instance does
                // not keep the next ones from starting.
                startInstance(name, element);
                userMessages.addInfo("Instance " + name + " is running");
            } catch (Throwable ex) {
                Logger.error(null, "Instance " + name + " cannot start", ex);
                userMessages.addError("Instance " + name + " cannot start: " + ex);
            }
        }
    }

    /** Closes every instance and stops the periodic methods. */
    public static synchronized void stop() {
        List<Instance> all;
        // The map is copied and cleared under its lock, but instances are closed outside it so a
        // slow close does not block getInstance.
        synchronized (instances) {
            all = new ArrayList<Instance>(instances.values());
            instances.clear();
        }
        for (Instance instance : all) {
            try {
                closeInstance(instance);
            } catch (RuntimeException ex) {
                Logger.error(instance, "Instance not closed cleanly", ex);
            }
        }
        synchronized (tasks) {
            // shutdownNow also interrupts running periodic methods; setting scheduler to null lets
            // a later registerMethod build a new one after a restart.
            if (scheduler != null)
                scheduler.shutdownNow();
            scheduler = null;
        }
        admins = null;
        Logger.info("Server " + serverName + " stopped");
    }

    private static void startInstance(String name, Element e) throws PalioException {
        // The instance's message list exists before its constructor runs.
        Instance.userInformation.put(name, new UserMessages());
        Map<String, org.apache.log4j.Logger> loggers = new HashMap<String, org.apache.log4j.Logger>();
        for (Element l : getElements(e, "logger")) {
            String logger = get(l, "name", null);
            // Builds the log4j logger "evvotix.<instance>.<logger name>", INFO by default since
            // trace is false, and hands it to the instance under the bare logger name.
            loggers.put(logger, Logger.createLogger(Logger.MAIN, name, logger, get(l, "level", null), get(l, "file", null), get(l, "pattern", null), false));
        }
        Map<String, String> headers = getMap(e, "header", "name", "column");
        Map<String, String> sticky = getMap(e, "sticky", "name", "default");
        HashMap<String, String> stickyDefaults = new HashMap<String, String>();
        // Every sticky name is kept in the list passed below, but only names with a non-empty
        // default get an entry in stickyDefaults.
        for (Map.Entry<String, String> entry : sticky.entrySet())
            if (!entry.getValue().isEmpty())
                stickyDefaults.put(entry.getKey(), entry.getValue());
        Set<String> allow = getMap(e, "allow", "website", "").keySet();
        Instance instance;
        try {
            // The constructor registers the instance by name first. A missing or unknown type
            // fails in valueOf with IllegalArgumentException, which the catch below also handles.
            instance = new Instance(name, loggers, get(e, "language", null), get(e, "timeZone", null),
                    getBoolean(e, "cacheMedia", true), getBoolean(e, "cacheCode", true), getBoolean(e, "cacheRole", true), getBoolean(e, "cacheUser", true),
                    getInt(e, "runSecure", 0), get(e, "runHost", null), getInt(e, "mediaSecure", 0), get(e, "mediaHost", null), getBoolean(e, "redirectHTML", false),
                    getLong(e, "sessionTimeout", 30L), getLong(e, "sessionMaxDuration", 0L), getBoolean(e, "sessionCookies", true), getBoolean(e, "sessionUrl", false),
                    get(e, "cookiesShared", null), getBoolean(e, "sessionWriteParams", false), getBoolean(e, "sessionActivityLog", false),
                    getBoolean(e, "sessionStaticIP", false), getBoolean(e, "sessionStoreRegion", false), headers.isEmpty() ? null : headers,
                    getBoolean(e, "shared", false), getInt(e, "maxClients", 0), getInt(e, "maxSessions", 0), getLong(e, "defaultPage", null),
                    getBoolean(e, "pageStatistic", false), get(e, "SID", null), get(e, "algorithm", null), get(e, "dateFormat", null),
                    get(e, "currencyThousand", null), get(e, "currencyDecimal", null), getInt(e, "currencyScale", 2), getBoolean(e, "restrictExceptions", false),
                    new LinkedList<String>(sticky.keySet()), stickyDefaults, Instance.InstanceType.valueOf(get(e, "type", "STANDARD").toUpperCase()),
                    allow.isEmpty() ? null : new HashSet<String>(allow));
        } catch (PalioException | RuntimeException ex) {
            synchronized (instances) {
                // Drops the name registered by the failed constructor, so no half-built instance
                // stays reachable through getInstance.
                instances.remove(name);
            }
            throw ex;
        }
        Map<String, Connector> connectors = new LinkedHashMap<String, Connector>();
        try {
            for (Element c : getElements(e, "connector")) {
                String className = get(c, "class", null);
                // An unknown class name throws ClassNotFoundException, caught below like any
                // failure of the later steps.
                connectors.put(get(c, "name", null), Connector.getConnector(className == null ? null : Class.forName(className), get(c, "name", null), get(c, "url", null),
                        getProperties(c), getInt(c, "refresh", 0), getBoolean(c, "traceRead", false), getBoolean(c, "traceWrite", false), getBoolean(c, "traceExecute", false)));
            }
            // The state switches must run in this order; connectors are needed for DATABASE and
            // modules for READY.
            instance.switchToDatabase(connectors, get(e, "compatible", null));
            Map<String, Properties> modules = new LinkedHashMap<String, Properties>();
            for (Element m : getElements(e, "module"))
                modules.put(get(m, "name", null), getProperties(m));
            instance.switchToReady(modules);
            if (getBoolean(e, "preloadCode", false))
                instance.preloadCode();
            if (getBoolean(e, "preloadMedia", false))
                instance.preloadMedia();
            Map<String, Properties> listeners = new LinkedHashMap<String, Properties>();
            for (Element l : getElements(e, "listener")) {
                Properties properties = getProperties(l);
                // The class goes into the listener's own properties; a missing class becomes "".
                properties.setProperty("class", get(l, "class", ""));
                listeners.put(get(l, "name", null), properties);
            }
            List<WebServiceData> services = new ArrayList<WebServiceData>();
            for (Element w : getElements(e, "webservice"))
                services.add(new WebServiceData(get(w, "class", null), mapOrNull(w, "param"), mapOrNull(w, "securityIn"), mapOrNull(w, "securityOut")));
            for (Map.Entry<String, String> admin : getMap(e, "admin", "login", "password").entrySet())
                instance.registerAdmin(admin.getKey(), admin.getValue());
            Element cluster = getElement(e, "cluster");
            if (cluster != null) {
                instance.setupCluster(getInt(cluster, "port", 0), get(cluster, "password", ""));
                for (Element server : getElements(cluster, "server"))
                    instance.addClusterServer(get(server, "host", "localhost"), getInt(server, "port", 0));
            }
            instance.switchToRunning(listeners, services);
            if (getBoolean(e, "preloadSessions", false))
                instance.asynchronicRun("preloadSessions", instance::preloadSessions);
        } catch (Exception ex) {
            // Read before closeInstance changes the state.
            boolean opened = instance.isStateMinimumAt(InstanceLifeCycleState.DATABASE);
            closeInstance(instance);
            // When the instance never reached DATABASE, the connectors built so far are closed
            // here as well.
            if (!opened)
                for (Connector connector : connectors.values())
                    connector.close();
            // Any other exception is wrapped with the instance name; a PalioException passes
            // through unchanged.
            throw ex instanceof PalioException ? (PalioException) ex : new PalioException("Instance " + name + ": " + ex, ex);
        }
    }

    /**
     * Turns an empty name -> value map into null, for web service settings that are absent.
     */
    private static Map<String, String> mapOrNull(Element element, String tag) {
        Map<String, String> map = getMap(element, tag, "name", "value");
        return map.isEmpty() ? null : map;
    }

    private static void closeInstance(Instance instance) {
        synchronized (tasks) {
            // cancel(false) lets a run already in progress finish; removeOnCancelPolicy takes the
            // cancelled tasks out of the queue.
            List<ScheduledFuture<?>> list = tasks.remove(instance);
            if (list != null)
                for (ScheduledFuture<?> task : list)
                    task.cancel(false);
        }
        // The cluster is closed before the instance itself.
        if (instance.getCluster() != null)
            instance.getCluster().close();
        instance.close();
        Logger.info(instance, "Instance closed");
    }

    /** Called first by the Instance constructor; a second instance of one name is refused. */
    static void registerInstance(Instance instance) throws PalioException {
        synchronized (instances) {
            // A duplicate name is refused and the first instance is left as it was.
            if (instances.containsKey(instance.getName()))
                throw new PalioException("Instance " + instance.getName() + " is already registered");
            instances.put(instance.getName(), instance);
        }
    }

    /** The instance of the name, or null. */
    public static Instance getInstance(String name) {
        synchronized (instances) {
            // A null name is answered here because a TreeMap with natural ordering throws
            // NullPointerException on a null key.
            return name == null ? null : instances.get(name);
        }
    }

    /** The names of the instances (sorted); with onlyRunning, of those in the RUNNING state only. */
    public static Collection<String> getInstanceNames(boolean onlyRunning) {
        // A new list is filled under the lock, so callers can iterate it while instances come and
        // go.
        List<String> names = new ArrayList<String>();
        synchronized (instances) {
            for (Instance instance : instances.values())
                if (!onlyRunning || instance.isStateMinimumAt(InstanceLifeCycleState.RUNNING))
                    names.add(instance.getName());
        }
        return names;
    }

    /** True when the user is a server administrator of the configuration with this password. */
    public static boolean authorizeAdmin(String user, String password) throws PalioException {
        // The volatile field is read once, so a concurrent stop cannot null it between the check
        // and the lookup.
        Map<String, String> users = admins;
        if (users == null)
            throw new PalioException("The server is not started");
        // An unknown user gets null from the map, which equals no password, so the answer is
        // false.
        return user != null && password != null && password.equals(users.get(user));
    }

    /**
     * Runs the no-argument method (of any access, declared by the target's class or a superclass)
     * every period ms, the first time one period from now, with a scheduler Current of the instance.
     */
    public static void registerMethod(final Object target, final String methodName, final Instance instance, long period) throws PalioException {
        Method found = null;
        // getDeclaredMethod sees private and protected methods too but only of one class, so the
        // loop climbs superclasses; the nearest declaration wins.
        for (Class<?> c = target.getClass(); c != null && found == null; c = c.getSuperclass()) {
            try {
                found = c.getDeclaredMethod(methodName);
            } catch (NoSuchMethodException ex) {
            }
        }
        if (found == null)
            throw new PalioException("No method " + methodName + "() in " + target.getClass().getName());
        final Method method = found;
        // Needed for non-public methods, which invoke would otherwise reject.
        method.setAccessible(true);
        final org.apache.log4j.Logger log = Logger.getLogger(instance, "scheduler");
        Runnable task = () -> {
            if (instance != null)
                Instance.setCurrent(new Current(instance));
            try {
                method.invoke(target);
                if (log.isDebugEnabled())
                    log.debug("Ran " + target.getClass().getSimpleName() + "." + methodName);
            } catch (InvocationTargetException ex) {
                // The method's own exception is logged, not the reflection wrapper.
                log.error("Periodic " + target.getClass().getSimpleName() + "." + methodName + " failed", ex.getCause());
            } catch (Throwable ex) {
                // Catching everything keeps the task scheduled; with scheduleWithFixedDelay an
                // exception escaping the task would stop all later runs.
                log.error("Periodic " + target.getClass().getSimpleName() + "." + methodName + " failed", ex);
            } finally {
                if (instance != null)
                    instance.clearThreadResources();
            }
        };
        synchronized (tasks) {
            if (scheduler == null) {
                // Built lazily, on the first registration, with four threads. They are daemons, so
                // they do not keep the JVM alive.
                ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(4, r -> {
                    Thread thread = new Thread(r, "evvoTix - scheduler");
                    thread.setDaemon(true);
                    return thread;
                });
                executor.setRemoveOnCancelPolicy(true);
                scheduler = executor;
            }
            // With a fixed delay, period 60000 runs first 60 s from now, then 60 s after each run
            // ends. A period of zero or less makes the executor throw IllegalArgumentException.
            tasks.computeIfAbsent(instance, k -> new ArrayList<ScheduledFuture<?>>()).add(scheduler.scheduleWithFixedDelay(task, period, period, TimeUnit.MILLISECONDS));
        }
    }
}
