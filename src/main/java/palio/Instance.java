/*
 * Holds the runtime state of one named instance: settings fixed at construction, database
 * connectors, modules, listeners, and maps caching pages, objects, media, MIME types, roles,
 * privileges, regions, users and sessions. The constructor ends in CONFIGURED; switchToDatabase,
 * switchToReady and switchToRunning each assert the previous state before advancing, and close
 * steps back down. Lookups go through the private getElement pair, which reads a cache map when
 * its flag is on and otherwise loads from the main connector, with an "asking" set so concurrent
 * callers for one ID wait on a single load. Clear methods drop entries, then notify pages and
 * instance listeners.
 */
package palio;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import palio.cluster.Cluster;
import palio.compiler.groovy.GroovyEngine;
import palio.connectors.Connector;
import palio.connectors.LinkConnectable;
import palio.connectors.LinkConnector;
import palio.connectors.PalioConnectable;
import palio.connectors.PooledConnector;
import palio.connectors.SQLConnectable;
import palio.connectors.schema.ScriptGenerationConfiguration;
import palio.listeners.PalioListener;
import palio.modules.core.Module;
import palio.pelements.PElement;
import palio.pelements.PIndexedElement;
import palio.pelements.PMedia;
import palio.pelements.PMimeType;
import palio.pelements.PObject;
import palio.pelements.PPage;
import palio.pelements.PPriv;
import palio.pelements.PRegion;
import palio.pelements.PRole;
import palio.pelements.PSession;
import palio.pelements.PTreeType;
import palio.pelements.PUser;
import palio.resources.PResources;
import palio.services.portal.agents.VersionerMetaData;
import palio.util.SerialExecutor;
import palio.webservices.WebServiceData;

import pl.com.torn.evvotix.util.VersionUtils;

import torn.omea.framework.cache.ConnectableContext;
import torn.omea.framework.core.OmeaContext;
import torn.omea.utils.JavaUtils;
import torn.util.CollectionUtils;

/****************************************************************************************
 *  Instance
 ****************************************************************************************
 * Klasa reprezentuj¹ca instancjê systemy. Znajduj¹ siê w niej globalne dla instancji
 * obiekty m.in: zbory z obiektami. Na podstawie klasy instancji stworzone jest
 * nazewnictwo dla systemu - identyfikacja systemu evvoTix, nazwy dla ciasteczek
 ***************************************************************************************/

public final class Instance {

  private final InstanceType instanceType;

  /**
   * Kinds of instance passed to the constructor and returned by getInstanceType.
   */
  public enum InstanceType {
    MASTER, STANDARD, RESTRICTED
  }

  public final static String HTML = "html";
  public final static String SCHEDULER = "scheduler";
  public final static String DESIGNER_OMEA = "designer/omea";

  /********************************************************************************
   * Wspólne dla wszystkich rodzajów serwerów evvoTix
   ********************************************************************************/

  private static final ThreadLocal<Current> _current = new ThreadLocal<Current>();

  /**
   * Returns the Current bound to the calling thread, or null when none is bound; preloadCode and
   * clearThreadResources bind and unbind it around their work.
   */
  public static Current getCurrent() {
    return _current.get();
  }

  /**
   * Binds a Current to the calling thread alone; passing null unbinds it, which
   * clearThreadResources does at the end of its cleanup.
   */
  public static void setCurrent(final Current current) {
    _current.set(current);
  }

  // informacje o zalogowanych u¿ytkownikach

  public final static Map<String, UserMessages> userInformation = Collections.synchronizedMap(new TreeMap<String, UserMessages>());

  // ------------------------------------

  // zbiór blokowanych serwisów internetowych

  private final static Set<String> RestrictedWebsites = new HashSet<String>(21);

  /**
   * The set is static, so additions apply to every instance; isEnabled consults it only for
   * instances configured without an allow list. Writers synchronize on the set itself.
   */
  static final void addRestrictedWebsites(final Set<String> websites) {
    synchronized (RestrictedWebsites) {
      RestrictedWebsites.addAll(websites);
    }
  }

  // ------------------------------------

  // cache elementów wg kodu

  private final ElementByCodeCache elementByCodeCache;

  // ------------------------------------

  // zarz¹dca wtyczek

  private ModuleManager modules;

  // ------------------------------------

  // "standardowe" do ³¹czenia siê z baz¹ danych

  private Connector palioConnector;
  /**
   * Connector named "data"; when none is configured, switchToDatabase creates a link connector
   * pointing at "palio" and stores it here.
   */
  private Connector dataConnector;

  // ------------------------------------

  // zbiór obiektów bazowych

  private PBuffer pBuffer = new PBuffer();

  // ------------------------------------

  // kontenery (w teorii), w których znajduj¹ siê obiekty systemowe

  private final HashMap PTreeTypes = new HashMap(23);

  /**
   * Cache maps keyed by element ID; the methods that read or write them synchronize on the map
   * itself, and each map is paired with an asking set of IDs whose load is in progress.
   */
  private final HashMap PPages = new HashMap(331);

  private final HashMap PObjects = new HashMap(471);

  private final HashMap PMedia = new HashMap(111);

  private final HashMap PMimeTypes = new HashMap(23);

  /**
   * Roles are cached twice, by ID and by name (the element's indexed value); loading or clearing
   * through one map also updates the other so the two stay in step.
   */
  private final HashMap PRoles = new HashMap();
  private final HashMap PRoleNames = new HashMap();

  private final HashMap PPrivs = new HashMap();
  private final HashMap PPrivNames = new HashMap();

  private final HashMap PRegions = new HashMap();
  private final HashMap PRegionNames = new HashMap();

  private final HashMap PUsers = new HashMap(211);
  private final HashMap PUserNames = new HashMap(211);

  private final Map<String, PalioListener> listeners = new TreeMap<String, PalioListener>();

  /**
   * Set by switchToDatabase and null before it, so getConnector, close's connector loop and
   * clearThreadResources assume at least the DATABASE state.
   */
  private Map<String, Connector> connectors;

  // ------------------------------------

  // kontener na sesje

  protected final Map<Long, PSession> PSessions = new HashMap<Long, PSession>(471);

  // ------------------------------------

  private String name;

  /**
   * Zestaw uprawnieñ hierarchicznych per uprawnienie wraz z kolejnoœci¹.
   * Zestaw uprawnieñ przechowywany w postaci id-uprawnienia -&gt; LinkedList(id
   * rol)
   */

  private final HashMap PrivsToRolesHierarchy = new HashMap();

  /**
   * Domyœlna strona.
   */

  private Long defaultPage;

  /**
   * Parametry wykorzystywane przez system.
   */

  private Properties configProperties;

  /**
   * Zapisywanie odwoñ do stron.
   */

  private boolean pageStatistic;

  /**
   * Flagi cachowania s³ownientów.
   */

  private boolean cacheMedia, cacheCode, cacheRole, cacheUser, restrictExceptions;

  /**
   * Host HTML we wszystkich zapytaniach http/https (null: bie¿¹cy host)
   */

  private int runSecure;

  private String runHost;

  /**
   * Host media we wszystkich zapytaniach http/https (null: bie¿¹cy host)
   */

  private int mediaSecure;

  private String mediaHost;

  /**
   * Czy przekierowaæ na stronê domoœln¹.
   */

  private boolean redirectHTML;

  /**
   * Dzielenie sesji pomiêdzy aplikacje
   */

  private boolean shared;

  /**
   * Ustawienie regionalne, strefa czasowa
   */

  private final Locale locale;

  private final TimeZone timeZone;

  /**
   * Identyfikator evvoTix
   */

  private final String SID;

  /**
   * Hash alghoritm
   */

  private final String messageDigestAlghoritm;

  /**
   * Sticky parameters
   **/

  private final LinkedList<String> stickyParams;

  private final HashMap<String, String> stickyParamDefaultValues;

  /**
   * Format daty
   */

  private final String stringDateFormat;

  private final DateFormat dateFormat;

  /**
   * Formatowanie waluty
   */
  private final String currencyDecimal;

  private final String currencyThousand;

  private final int currencyScale;

  /**
   * Informacje o sesjach
   */

  private long sessionTimeoutInMillis;

  /**
   * Minutes as configured, or LONG_ZERO when the configured value was not positive;
   * sessionTimeoutInMillis holds the same limit in milliseconds.
   */
  private Long sessionTimeOut;

  private long sessionMaxDurationInMillis;

  private Long sessionMaxDuration;

  public boolean isRestrictExceptions() {
    return restrictExceptions;
  }

  /**
   * Object compatible
   */
  private int compatible;

  /**
   * Max possible clients
   */

  private int maxClients;

  private int maxSessions;

  /**
   * Number of requests currently holding capacity; raised by reserveCapacity and lowered by
   * releaseCapacity.
   */
  private AtomicInteger currentClients = new AtomicInteger(0);

  private boolean sessionCookies;

  private boolean sessionUrl;

  /**
   * Informacje o cookies
   */

  private String cookieSessionID, cookieSessionKey;

  private String cookieName;

  private boolean sessionWriteParams;

  private boolean sessionActivityLog;

  private boolean sessionStaticIP;

  private boolean sessionStoreRegion;

  /**
   * Map whose values setHeadersQuery joins into headersQuery; may be null, in which case
   * headersQuery stays null.
   */
  private final Map<String, String> requestHeaders;

  private String headersQuery;

  /**
   * When non-null it fully replaces the static restricted set in isEnabled.
   */
  private Set<String> allowWebsites;

  private List<WebServiceData> webServicesData;

  private SingletonsManager singletonsManager = new SingletonsManager(new InstanceSingletonsFactory());

  /**
   * Atomic so getState and isStateMinimumAt see the latest value from any thread; it starts at
   * CREATING and the constructor moves it to CONFIGURED.
   */
  private final AtomicReference<InstanceLifeCycleState> state = new AtomicReference<InstanceLifeCycleState>(InstanceLifeCycleState.CREATING);

  private final ScriptGenerationConfiguration scriptGenerationConfiguration = new ScriptGenerationConfiguration();

  /**
   * Created by the constructor with a name derived from the instance name.
   */
  public final SerialExecutor QueneSessions;

  /********************************************************************************
   * Konstruktor
   ********************************************************************************/

  Instance(final String name, final Map<String, org.apache.log4j.Logger> loggers, final String language, final String timeZone, final boolean cacheMedia, final boolean cacheCode,
      final boolean cacheRole, final boolean cacheUser, final int runSecure, final String runHost, final int mediaSecure, final String mediaHost, final boolean redirectHTML,
      final long sessionTimeOut, final long sessionMaxDuration, final boolean sessionCookies, final boolean sessionUrl, final String cookiesShared,
      final boolean sessionWriteParams, final boolean sessionActivityLog, final boolean sessionStaticIP, final boolean sessionStoreRegion,
      final Map<String, String> requestHeaders, final boolean shared, int maxClients, int maxSessions, final Long defaultPage, final boolean pageStatistic,
      final String SID, final String algorithm, final String dateFormat, final String currencyThousand, final String currencyDecimal, final int currencyScale,
      final boolean restrictExceptions, final LinkedList<String> stickyParams, final HashMap<String, String> stickyParamDefaultValues, final InstanceType instanceType,
      final Set allowWebsites) throws PalioException {
    this.name = name;
    this.instanceType = instanceType;

    // Registration happens before logging and before the fields below are set, so the server can
    // see this instance while it is still being configured.
    PalioServer.registerInstance(this);

    this.loggers = loggers;

    Logger.info(this, "");
    Logger.info(this, "");
    Logger.info(this, "Instance starting with evvoTix server version " + PalioServer.getSpecificationVersion() + " ...");

    // flagi cachowania s³ownictw etc

    this.cacheMedia = cacheMedia;
    this.cacheCode = cacheCode;
    // Role and user caching are forced off for a shared instance: shared=true with cacheRole=true
    // still leaves cacheRole false.
    this.cacheRole = !shared && cacheRole;
    this.cacheUser = !shared && cacheUser;
    this.shared = shared;
    this.restrictExceptions = restrictExceptions;
    this.stickyParams = stickyParams;
    this.stickyParamDefaultValues = stickyParamDefaultValues;

    // host wszystkich przekierowañ

    this.runSecure = runSecure;
    // An empty host string is normalised to null, so readers of runHost and mediaHost test for
    // null alone.
    this.runHost = (runHost == null || runHost.equals("")) ? null : runHost;
    this.mediaSecure = mediaSecure;
    this.mediaHost = (mediaHost == null || mediaHost.equals("")) ? null : mediaHost;

    // flaga przekierowania na home strony

    this.redirectHTML = redirectHTML;

    // domyœlna strona

    this.defaultPage = defaultPage;

    // informacja o odwo³aniu do strony

    this.pageStatistic = pageStatistic;

    // region

    this.locale = (language != null && !language.equals("")) ? new Locale(language.toLowerCase(), language.toUpperCase()) : Locale.getDefault();

    // strefa czasowa

    this.timeZone = (timeZone != null && !timeZone.equals("")) ? TimeZone.getTimeZone(timeZone) : TimeZone.getDefault();

    // format daty

    if (dateFormat == null || dateFormat.equals("")) {
      // Without a pattern the stored string is dd-MM-yyyy and the shared Utils.dateFormat object
      // is returned by getDateFormat.
      this.stringDateFormat = "dd-MM-yyyy";
      this.dateFormat = Utils.dateFormat;
    } else {
      this.stringDateFormat = dateFormat;
      // A pattern of its own gets a new SimpleDateFormat, set non-lenient so out-of-range dates
      // fail to parse instead of rolling over.
      this.dateFormat = new SimpleDateFormat(dateFormat);
      this.dateFormat.setLenient(false); // zeby daty typu 2008-02-31 nie byly
      // zamieniane na 2008-03-02
    }

    // sformatowana waluta

    this.currencyDecimal = currencyDecimal != null ? currencyDecimal : ",";
    // Null separators fall back to a comma for the decimal mark and a space for thousands;
    // currencyScale is kept as given.
    this.currencyThousand = currencyThousand != null ? currencyThousand : " ";
    this.currencyScale = currencyScale;

    // identyfikator wewnêtrzny palio

    this.SID = SID != null ? SID : "8023123";

    // algorym hashuj¹cy

    this.messageDigestAlghoritm = algorithm;

    // informacje o sesjach

    if (sessionTimeOut > 0) {
      // Minutes are converted to milliseconds, e.g. 30 gives 30 * 60 * 1000 = 1,800,000; zero or a
      // negative value means no timeout and both fields become zero.
      this.sessionTimeoutInMillis = sessionTimeOut * 60 * 1000;
      this.sessionTimeOut = sessionTimeOut;
    } else {
      this.sessionTimeoutInMillis = 0;
      this.sessionTimeOut = Constants.LONG_ZERO;
    }

    if (sessionMaxDuration > 0) {
      // Same conversion for the maximum session length: 120 minutes becomes 7,200,000 ms;
      // non-positive values store zero in both fields.
      this.sessionMaxDurationInMillis = sessionMaxDuration * 60 * 1000;
      this.sessionMaxDuration = sessionMaxDuration;
    } else {
      this.sessionMaxDurationInMillis = 0;
      this.sessionMaxDuration = Constants.LONG_ZERO;
    }

    // informacje o cookies

    this.sessionCookies = sessionCookies;
    this.sessionUrl = sessionUrl;
    // The cookie base is the shared name when given, otherwise the context name plus the instance
    // name; a base "app" yields cookies named app_Session_ID and app_Session_Key.
    this.cookieName = cookiesShared != null ? cookiesShared : PalioServer.ContextName + name;
    this.cookieSessionID = this.cookieName + "_Session_ID";
    this.cookieSessionKey = this.cookieName + "_Session_Key";

    // informacja o sesji

    this.sessionWriteParams = sessionWriteParams;
    this.sessionActivityLog = sessionActivityLog;
    this.sessionStoreRegion = sessionStoreRegion;

    // czy sesje s¹ przypisane do adresu IP

    this.sessionStaticIP = sessionStaticIP;

    // parametry HTTP requestu do wybrania

    this.requestHeaders = requestHeaders;
    this.allowWebsites = allowWebsites;

    // query do wyci¹gniecia parametrów

    setHeadersQuery();

    // maksymalna liczba klientów (0 lub mniej: bez ograniczeñ)

    if (maxClients <= 0)
      maxClients = Integer.MAX_VALUE;

    // Non-positive limits become Integer.MAX_VALUE, so reserveCapacity and login do not reject in
    // practice for such an instance; the same rule applies to maxSessions below.
    this.maxClients = maxClients;

    if (maxSessions <= 0)
      maxSessions = Integer.MAX_VALUE;

    this.maxSessions = maxSessions;

    // The element-by-code cache receives this instance after all configuration fields above have
    // been set.
    this.elementByCodeCache = new ElementByCodeCache(this);

    this.QueneSessions = new SerialExecutor(name + " - Quene - Session", this);

    // Reaching CONFIGURED is the precondition that switchToDatabase asserts.
    state.set(InstanceLifeCycleState.CONFIGURED);
  }

  public ScriptGenerationConfiguration getScriptGenerationConfiguration() {
    return scriptGenerationConfiguration;
  }

  /**
   * Requires CONFIGURED, checked only when assertions are enabled. Initialises every connector in
   * the map, requires one named "palio", and supplies a "data" connector when absent; then loads
   * configuration properties and lets the main connector update the database from them before
   * entering DATABASE and notifying instance listeners.
   */
  void switchToDatabase(final Map<String, Connector> connectors, final String compatibleVersion) throws PalioException {
    assert (state.get() == InstanceLifeCycleState.CONFIGURED);

    this.connectors = connectors;

    for (final Connector conn : connectors.values()) {
      conn.setInstance(this);
      conn.init();
    }

    palioConnector = connectors.get("palio");

    if (palioConnector == null) {
      throw new PalioException("Instance " + name + " hasn't defined palio connector");
    }

    dataConnector = connectors.get("data");

    if (dataConnector == null) {
      // instancja nie ma connector'a "data" => laczymy sie bezposrednio z naszym palio

      dataConnector = new LinkConnector("link://palio", null);
      // The fallback is initialised under the name "data" and then put into the caller's map, so
      // later getConnector("data") and close find it.
      dataConnector.init("data", 0, false, false, false);
      dataConnector.setInstance(this);
      dataConnector.init();

      connectors.put("data", dataConnector);
    }

    // odczyt konfiguracji

    this.configProperties = getPalioConnector().loadConfig();
    // Configuration must be loaded first because updateDatabase receives the properties and
    // getLongProperty below reads them.
    getPalioConnector().updateDatabase(configProperties);

    // A DEFAULT_PAGE value stored in the configuration overrides the constructor argument; a
    // non-numeric value makes new Long throw NumberFormatException.
    this.defaultPage = getLongProperty("DEFAULT_PAGE", defaultPage);

    // An empty compatibility version falls back to the fixed code 70400; otherwise VersionUtils
    // decodes the string into the int returned by getCompatible.
    this.compatible = JavaUtils.isEmpty(compatibleVersion) ? 70400 : VersionUtils.decodePalioVersion(compatibleVersion);

    state.set(InstanceLifeCycleState.DATABASE);
    Logger.info(this, "Instance in database state");
    invokeListeners(new InstanceLifeCycleStateChangeEvent(this, InstanceLifeCycleState.DATABASE));
  }

  /**
   * Requires DATABASE. Creates the Groovy engine and the module manager from the per-module
   * properties, then enters READY; getModule needs this step, since the module manager is null
   * before it.
   */
  void switchToReady(final Map<String, Properties> modulesParams) throws PalioException {
    assert (state.get() == InstanceLifeCycleState.DATABASE);

    groovyEngine = new GroovyEngine(this);
    this.modules = new ModuleManager(this, modulesParams);
    state.set(InstanceLifeCycleState.READY);
    Logger.info(this, "Instance ready");
    invokeListeners(new InstanceLifeCycleStateChangeEvent(this, InstanceLifeCycleState.READY));
  }

  /**
   * Requires READY. Stores the web service data, instantiates each configured listener through
   * setListener, registers checkSessions and checkUsers with PalioServer passing 60000, then
   * enters RUNNING and notifies instance listeners.
   */
  void switchToRunning(final Map<String, Properties> listeners, final List<WebServiceData> webServicesData) throws PalioException {
    assert (state.get() == InstanceLifeCycleState.READY);

    this.webServicesData = webServicesData;

    // A null listener map is accepted and adds no listeners.
    if (listeners != null) {
      for (final Map.Entry<String, Properties> entry : listeners.entrySet()) {
        setListener(entry.getKey(), entry.getValue());
      }
    }

    PalioServer.registerMethod(this, "checkSessions", this, 60000);
    PalioServer.registerMethod(this, "checkUsers", this, 60000);

    state.set(InstanceLifeCycleState.RUNNING);
    Logger.info(this, "Instance is running");
    invokeListeners(new InstanceLifeCycleStateChangeEvent(this, InstanceLifeCycleState.RUNNING));
  }

  /**
   * Czy instancja ma odpowiedni stan do przetwarzania œrodowiska (state ==
   * RUNNING).
   * 
   * @deprecated u¿yæ {@link #isStateMinimumAt(InstanceLifeCycleState)}
   */
  @Deprecated
  public boolean isRegistered() {
    return this.isStateMinimumAt(InstanceLifeCycleState.RUNNING);
  }

  public InstanceLifeCycleState getState() {
    return state.get();
  }

  /**
   * Compares through InstanceLifeCycleState.isEqualOrHigherThan; isRegistered uses RUNNING as the
   * minimum.
   */
  public boolean isStateMinimumAt(final InstanceLifeCycleState minimum) {
    return state.get().isEqualOrHigherThan(minimum);
  }

  public InstanceType getInstanceType() {
    return instanceType;
  }

  /**
   * Reads configProperties, so it works only after switchToDatabase has loaded them; an absent key
   * returns defaultValue.
   */
  private Long getLongProperty(final String name, final Long defaultValue) {
    final String value = configProperties.getProperty(name);

    if (value != null)
      return new Long(value);
    else
      return defaultValue;
  }

  // query HTTP-a do wyci¹gniêcia parametrów

  private void setHeadersQuery() {
    // Puts a comma before each header value in map iteration order, e.g. values X-A and X-B give
    // ",X-A,X-B"; an empty map gives an empty string and a null map leaves headersQuery null.
    if (requestHeaders != null) {
      final Iterator iterator = requestHeaders.values().iterator();
      final StringBuffer query = new StringBuffer(512);

      while (iterator.hasNext()) {
        query.append(',');
        query.append(iterator.next());
      }

      headersQuery = query.toString();
    }
  }

  public ElementByCodeCache getElementByCodeCache() {
    return elementByCodeCache;
  }

  public final String getName() {
    return name;
  }

  public final String getSID() {
    return SID;
  }

  /**
   * Creates a fresh MessageDigest per call, so callers do not share digest state; a null or empty
   * algorithm name selects MD5 and an unknown name yields null rather than an exception.
   */
  public final MessageDigest getMessageDigest() {
    try {
      return MessageDigest.getInstance((messageDigestAlghoritm == null || messageDigestAlghoritm.equals("")) ? "MD5"
          : messageDigestAlghoritm);
    } catch (final NoSuchAlgorithmException ex) {
      return null;
    }
  }

  public final Locale getLocale() {
    return locale;
  }

  public final TimeZone getTimeZone() {
    return timeZone;
  }

  public final String getStringDateFormat() {
    return stringDateFormat;
  }

  public final DateFormat getDateFormat() {
    return dateFormat;
  }

  public final String getCurrencyThousand() {
    return currencyThousand;
  }

  public final String getCurrencyDecimal() {
    return currencyDecimal;
  }

  public final int getCurrencyScale() {
    return currencyScale;
  }

  public final boolean isSessionCookies() {
    return sessionCookies;
  }

  public final boolean isSessionUrl() {
    return sessionUrl;
  }

  public final String getCookieName() {
    return cookieName;
  }

  /**
   * Cookie name for URL-style sessions: the base name followed directly by the ID, e.g. base "app"
   * and ID 42 give "app42".
   */
  public String getCookieSession(final Object sessionID) {
    return cookieName + sessionID;
  }

  /**
   * Does nothing unless session cookies are enabled. With sessionUrl on, one cookie named by
   * getCookieSession carries the key; otherwise two cookies carry the ID and the key under the
   * _Session_ID and _Session_Key names.
   */
  public void addCookieSession(final HttpServletResponse response, final PSession session) {
    if (sessionCookies) {
      if (sessionUrl)
        response.addCookie(new Cookie(getCookieSession(session.getID()), session.getKey()));
      else {
        response.addCookie(new Cookie(getCookieSessionID(), session.getID().toString()));
        response.addCookie(new Cookie(getCookieSessionKey(), session.getKey()));
      }
    }
  }

  public String getCookieSessionID() {
    return cookieSessionID;
  }

  public String getCookieSessionKey() {
    return cookieSessionKey;
  }

  public final boolean isSessionActivityLog() {
    return sessionActivityLog;
  }

  public final boolean isSessionWriteParams() {
    return sessionWriteParams;
  }

  public final boolean isSessionStaticIP() {
    return sessionStaticIP;
  }

  public final Map<String, String> getRequestHeaders() {
    return requestHeaders;
  }

  public final String getHTTPHeadersQuery() {
    return headersQuery;
  }

  public int getMaxClients() {
    return maxClients;
  }

  public int getCurrentClients() {
    return currentClients.get();
  }

  public int getMaxSessions() {
    return maxSessions;
  }

  /**
   * Counts entries in the session map, which includes dead sessions until checkSessions removes
   * them.
   */
  public int getCurrentSessions() {
    return PSessions.size();
  }

  public List<WebServiceData> getWebServicesData() {
    return webServicesData;
  }

  /**
   * Increments first and compares afterwards: with maxClients 2, a third concurrent call sees 3
   * and throws, and the counter stays at 3 until a releaseCapacity call lowers it.
   */
  public void reserveCapacity() throws PalioException {
    if (currentClients.incrementAndGet() > maxClients)
      throw new PalioException("MaxClients reached. Please, try later");
  }

  public void releaseCapacity() {
    currentClients.decrementAndGet();
  }

  /**
   * An allow list, when present, decides alone: a website is enabled only if listed. Without it, a
   * website is enabled unless it is in the static restricted set shared by all instances.
   */
  public boolean isEnabled(final String website) {
    if (allowWebsites != null)
      return allowWebsites.contains(website);

    if (RestrictedWebsites.contains(website))
      return false;

    return true;
  }

  public final boolean cacheMedia() {
    return cacheMedia;
  }

  public final boolean cacheCode() {
    return cacheCode;
  }

  public final boolean cacheRole() {
    return cacheRole;
  }

  public final boolean cacheUser() {
    return cacheUser;
  }

  public final int runSecure() {
    return runSecure;
  }

  public final String runHost() {
    return runHost;
  }

  public final int mediaSecure() {
    return mediaSecure;
  }

  public final String mediaHost() {
    return mediaHost;
  }

  public boolean isRedirectHTML() {
    return redirectHTML;
  }

  public LinkedList<String> getStickyParams() {
    return stickyParams;
  }

  public HashMap<String, String> getStickyParamDefaultValues() {
    return stickyParamDefaultValues;
  }

  /**
   * Looks the module up in the manager created by switchToReady; a missing module raises a
   * PalioException carrying the name.
   */
  public final Module getModule(final String name) throws PalioException {
    final Module module = modules.getModule(name);

    if (module != null)
      return module;

    throw new PalioException(Messages.getLabel("Error.NotFoundModule"), name);
  }

  /**
   * Same lookup plus a type check, so a module of another class raises UnexpectedModuleType
   * instead of a ClassCastException at the caller.
   */
  public final <C extends Module> C getModule(final String name, final Class<C> clazz) throws PalioException {
    final Module module = modules.getModule(name);
    if (module == null) {
      throw new PalioException(Messages.getLabel("Error.NotFoundModule"), name);
    }
    if (clazz.isInstance(module)) {
      return (C) module;
    } else {
      throw new PalioException(Messages.getLabel("Error.UnexpectedModuleType"), name);
    }
  }

  /**
   * Returns a sorted copy, so callers can iterate while listeners are added.
   */
  public final Set<String> getListenerNames() {
    return new TreeSet<String>(listeners.keySet());
  }

  public final PalioListener getListener(final String name) {
    return listeners.get(name);
  }

  /**
   * Loads the class named by the "class" property and calls its (String, Instance, Properties)
   * constructor; the result replaces any listener under the same name. Failures are logged twice,
   * to the instance log and with a null instance, then rethrown as PalioException; the wrong-type
   * exception thrown inside the try is itself caught by the Throwable branch and wrapped again.
   */
  public final void setListener(final String name, final Properties params) throws PalioException {
    try {
      final Class<?> listenerClass = Class.forName(params.getProperty("class"));

      if (PalioListener.class.isAssignableFrom(listenerClass)) {
        listeners.put(name, (PalioListener) (listenerClass.getConstructor(new Class[] { String.class, Instance.class, Properties.class })).newInstance(new Object[] { name, this, params }));
      } else {
        Logger.error(this, Messages.getLabel("Error.WrongListener") + name);
        Logger.error(null, Messages.getLabel("Error.WrongListener") + name);
        throw new PalioException(Messages.getLabel("Error.WrongListener") + name);
      }
    } catch (final ClassNotFoundException e) {
      Logger.error(this, Messages.getLabel("Error.NotFoundListener") + name, e);
      Logger.error(null, Messages.getLabel("Error.NotFoundListener") + name, e);
      throw new PalioException(Messages.getLabel("Error.NotFoundListener") + name);
    } catch (final Throwable e) {
      Logger.error(this, Messages.getLabel("Error.Listener") + name, e);
      Logger.error(null, Messages.getLabel("Error.Listener") + name, e);
      throw new PalioException(Messages.getLabel("Error.Listener") + name + ": ", e);
    }
  }

  public ModuleManager getModuleManager() {
    return modules;
  }

  public final TreeMap<String, PalioListener> getListeners() {
    return new TreeMap(listeners);
  }

  /**
   * Unwraps a link connector to the connector it points at; a connector that is neither a link nor
   * PalioConnectable fails the cast.
   */
  public final PalioConnectable getPalioConnector() {
    return palioConnector instanceof LinkConnectable ? (PalioConnectable) ((LinkConnectable) palioConnector).getConnector() : (PalioConnectable) palioConnector;
  }

  /**
   * With the fallback created in switchToDatabase this resolves through the link to the connector
   * named "palio".
   */
  public final SQLConnectable getDataConnector() {
    return dataConnector instanceof LinkConnectable ? (SQLConnectable) ((LinkConnectable) dataConnector).getConnector() : (SQLConnectable) dataConnector;
  }

  /**
   * Resolves link connectors the same way; a null name or a name not in the map raises a
   * RuntimeException with the NoSuchConnector message.
   */
  public final Connector getConnector(final String name) {
    if (name != null) {
      final Connector connector = connectors.get(name);

      if (connector != null) {
        if (connector instanceof LinkConnectable) {
          return ((LinkConnectable) connector).getConnector();
        }
        return connector;
      }
    }
    throw new RuntimeException(PResources.get("Palio.Error.NoSuchConnector", name));
  }

  /**
   * Changes the live map used by getConnector and close; getConnectors hands out a sorted copy
   * instead.
   */
  public final void removeConnector(final String name) {
    connectors.remove(name);
  }

  public final void addConnector(final String name, final Connector connector) {
    connectors.put(name, connector);
  }

  public final Map<String, Connector> getConnectors() {
    return new TreeMap<String, Connector>(connectors);
  }

  public PBuffer getPBuffer() {
    return pBuffer;
  }

  /********************************************************************************
   * Pobiera obiekt w cache jeœli nie ma w cache, to ze rdzenia systemu. Je¿eli
   * nie ma obiektu w rdzeniu systemu, to jest to b³¹d i zwraca PalioException z
   * informacj¹ co nie istnieje.
   ********************************************************************************/

  private Object getElement(final int elemType, final Object ID) throws PalioException {
    PRole role;
    PPriv priv;
    PRegion region;
    PUser user;

    // Loads straight from the main connector by type code; the ID must be a Long for ID types and
    // a String for the *_NAME types, otherwise the cast fails. Role, privilege, region and user
    // loads also file the result in the opposite map (name map after an ID load, ID map after a
    // name load), while the calling getElement stores it in the map it was asked for.
    switch (elemType) {
    case PAGE:
      return getPalioConnector().getPage((Long) ID);

    case OBJECT:
      return getPalioConnector().getObject((Long) ID);

    case MEDIA:
      return getPalioConnector().getMedia((Long) ID);

    case MIME_TYPE:
      return getPalioConnector().getMimeType((Long) ID);

    case ROLE:
      role = getPalioConnector().getRole((Long) ID);

      // Guarded by cacheRole, which the constructor turns off for shared instances; the same flag
      // guards the privilege and region branches below.
      if (cacheRole) {
        synchronized (PRoleNames) {
          PRoleNames.put(role.getIndexedValue(), role);
        }
      }
      return role;

    case ROLE_NAME:
      role = getPalioConnector().getRole((String) ID);

      if (cacheRole) {
        synchronized (PRoles) {
          PRoles.put(role.getID(), role);
        }
      }
      return role;

    case PRIV:
      priv = getPalioConnector().getPriv((Long) ID);

      if (cacheRole) {
        synchronized (PPrivNames) {
          PPrivNames.put(priv.getIndexedValue(), priv);
        }
      }
      return priv;

    case PRIV_NAME:
      priv = getPalioConnector().getPriv((String) ID);

      if (cacheRole) {
        synchronized (PPrivs) {
          PPrivs.put(priv.getID(), priv);
        }
      }
      return priv;

    case REGION:
      region = getPalioConnector().getRegion((Long) ID);

      if (cacheRole) {
        synchronized (PRegionNames) {
          PRegionNames.put(region.getIndexedValue(), region);
        }
      }
      return region;

    case REGION_NAME:
      region = getPalioConnector().getRegion((String) ID);

      if (cacheRole) {
        synchronized (PRegions) {
          PRegions.put(region.getID(), region);
        }
      }
      return region;

    case USER:
      user = getPalioConnector().getUser((Long) ID);

      // Guarded by cacheUser, likewise off for shared instances.
      if (cacheUser) {
        synchronized (PUserNames) {
          PUserNames.put(user.getIndexedValue(), user);
        }
      }
      return user;

    case USER_NAME:
      user = getPalioConnector().getUser((String) ID);

      if (cacheUser) {
        synchronized (PUsers) {
          PUsers.put(user.getID(), user);
        }
      }
      return user;

    case SESSION:
      return getPalioConnector().getSession((Long) ID);

    case TREE_TYPE:
      return getPalioConnector().getTreeType((Long) ID);
    }
    // Unknown type codes, such as 0 or 15, end here with an exception.
    throw new PalioException("No such method to execute " + elemType);
  }

  /**
   * Cached lookup that loads each key once under concurrency. Under the cache lock it reads the
   * entry; on a miss it claims the ID in askingList unless another thread already holds it. The
   * claimant loads, stores the result and in finally releases the claim and wakes waiters; a
   * waiter sleeps on askingList until the claim is gone, rereads the cache and loads itself if the
   * claimant failed. A null cache skips all of this.
   */
  private Object getElement(final Map cache, final HashSet askingList, final int elemType, final Object ID) throws PalioException {
    boolean asking = false;

    Object element;

    if (cache != null) {
      // Lock order is the cache map, then askingList; putSessionFromPreload takes the same order,
      // which keeps the two from deadlocking each other.
      synchronized (cache) {
        if ((element = cache.get(ID)) == null)
          synchronized (askingList) {
            if (!(asking = askingList.contains(ID)))
              askingList.add(ID);
          }
      }

      if (asking) {
        synchronized (askingList) {
          while (asking) {
            try {
              // Interruptions are swallowed and the loop re-checks the set, so a waiter leaves
              // only once the ID is no longer being loaded.
              askingList.wait();
            } catch (final InterruptedException ex) {
            }

            asking = askingList.contains(ID);
          }
        }

        synchronized (cache) {
          element = cache.get(ID);
        }
      }

      // Reached by the claimant, or by a waiter whose claimant stored nothing because its load
      // threw.
      if (element == null) {
        try {
          element = getElement(elemType, ID);

          synchronized (cache) {
            cache.put(ID, element);
          }
        } finally {
          synchronized (askingList) {
            askingList.remove(ID);
            askingList.notifyAll();
          }
        }
      }
    } else
      element = getElement(elemType, ID);

    return element;
  }

  /**
   * Read-only probe that does not load: returns null when caching is off, the ID is absent, or the
   * stored value is a String, which callers treat as no element.
   */
  private Object getCachedElement(final Map cache, final Object ID) {
    if (cache == null) {
      return null;
    }

    final Object element;
    synchronized (cache) {
      element = cache.get(ID);
    }

    if (element instanceof String) {
      return null;
    }

    return element;
  }

  public final String getConfig(final String property) {
    return configProperties.getProperty(property);
  }

  public final void setConfig(final String property, final String value) {
    configProperties.setProperty(property, value);
  }

  public final Long getDefaultPageID() {
    return defaultPage;
  }

  /**
   * Updates the field, the in-memory properties and the database copy in that order; a null page
   * ID throws at toString after the field has already changed.
   */
  public final void setDefaultPageID(final Long defaultPage) throws PalioException {
    this.defaultPage = defaultPage;
    configProperties.setProperty("DEFAULT_PAGE", defaultPage.toString());
    getPalioConnector().setConfig("DEFAULT_PAGE", defaultPage.toString());
  }

  public final boolean isPageStatistic() {
    return pageStatistic;
  }

  /**
   * Type codes shared by getElement, addToCache, clear and getCacheSize; the *_NAME codes address
   * the maps keyed by name.
   */
  public final static int PAGE = 1, OBJECT = 2, MEDIA = 3, MIME_TYPE = 4, ROLE = 5, ROLE_NAME = 6, PRIV = 7, PRIV_NAME = 8, REGION = 9, REGION_NAME = 10, USER = 11,
      USER_NAME = 12, SESSION = 13, TREE_TYPE = 14;

  /**
   * A null ID is replaced by the default page ID, which comes from the constructor or the
   * DEFAULT_PAGE configuration.
   */
  public final PPage getPage(Long ID) throws PalioException {
    if (ID == null)
      ID = defaultPage;

    return (PPage) getElement(cacheCode ? PPages : null, askingPages, PAGE, ID);
  }

  public final PPage getCachedPage(Long ID) {
    if (ID == null)
      ID = defaultPage;

    return (PPage) getCachedElement(cacheCode ? PPages : null, ID);
  }

  public final PTreeType getTreeType(final Long ID) throws PalioException {
    return (PTreeType) getElement(cacheCode ? PTreeTypes : null, askingTreeTypes, TREE_TYPE, ID);
  }

  public final PObject getObject(final Long ID) throws PalioException {
    return (PObject) getElement(cacheCode ? PObjects : null, askingObjects, OBJECT, ID);
  }

  public final PMedia getMedia(final Long ID) throws PalioException {
    return (PMedia) getElement(cacheMedia ? PMedia : null, askingMedia, MEDIA, ID);
  }

  public final PMimeType getMimeType(final Long ID) throws PalioException {
    return (PMimeType) getElement(cacheCode ? PMimeTypes : null, askingMimeTypes, MIME_TYPE, ID);
  }

  public final PRole getRole(final Long ID) throws PalioException {
    return (PRole) getElement(cacheRole ? PRoles : null, askingRoles, ROLE, ID);
  }

  public final PRole getCachedRole(final Long ID) {
    return (PRole) getCachedElement(cacheRole ? PRoles : null, ID);
  }

  public final PRole getRole(final String name) throws PalioException {
    return (PRole) getElement(cacheRole ? PRoleNames : null, askingRoleNames, ROLE_NAME, name);
  }

  public final PPriv getPriv(final Long ID) throws PalioException {
    return (PPriv) getElement(cacheCode ? PPrivs : null, askingPrivs, PRIV, ID);
  }

  public final PPriv getPriv(final String name) throws PalioException {
    return (PPriv) getElement(cacheCode ? PPrivNames : null, askingPrivNames, PRIV_NAME, name);
  }

  public final PRegion getRegion(final Long ID) throws PalioException {
    return (PRegion) getElement(cacheRole ? PRegions : null, askingRegions, REGION, ID);
  }

  public final PRegion getRegion(final String name) throws PalioException {
    return (PRegion) getElement(cacheRole ? PRegionNames : null, askingRegionNames, REGION_NAME, name);
  }

  public final PUser getUser(final Long userID) throws PalioException {
    return (PUser) getElement(cacheUser ? PUsers : null, askingUsers, USER, userID);
  }

  public final PUser getCachedUser(final Long userID) {
    return (PUser) getCachedElement(cacheUser ? PUsers : null, userID);
  }

  public final PUser getUser(final String name) throws PalioException {
    return (PUser) getElement(cacheUser ? PUserNames : null, askingUserNames, USER_NAME, name);
  }

  public final PSession getSession(final Long ID) throws PalioException {
    return (PSession) getElement(cacheUser ? PSessions : null, askingSessions, SESSION, ID);
  }

  /**
   * Validating variant: returns the session only if it is alive and its key equals sessionKey; a
   * load error is logged at debug level and also gives null.
   */
  public final PSession getSession(final Long ID, final String sessionKey) {
    try {
      final PSession session = (PSession) getElement(cacheUser ? PSessions : null, askingSessions, SESSION, ID);

      if (session == null || !session.isAlive() || !session.getKey().equals(sessionKey))
        return null;

      return session;

    } catch (final PalioException pe) {
      Logger.debug(this, (new StringBuffer(128)).append("getSession id: ").append(ID).append(" - key: ").append(sessionKey).toString(), pe);
    }

    return null;
  }

  public final PSession getCachedSession(final Long ID) {
    return (PSession) getCachedElement(cacheUser ? PSessions : null, ID);
  }

  /**
   * Inserts a session from a preloaded row unless it is already cached or being loaded, claiming
   * the ID in askingSessions so concurrent getSession calls wait. The session is built outside the
   * locks, then stored, the claim released and waiters woken together. It writes PSessions
   * regardless of cacheUser.
   */
  public final void putSessionFromPreload(final Object[] row, final Map<String, String> headers, final HashMap<String, Object> params) throws PalioException {
    final Long ID = (Long) row[0];

    synchronized (PSessions) {
      if (PSessions.containsKey(ID))
        return;

      synchronized (askingSessions) {
        if (askingSessions.contains(ID))
          return;

        askingSessions.add(ID);
      }
    }

    final PSession session = new PSession(this, // instancja
        (Long) row[0], // ID
        (Long) row[1], // ID roli
        (Date) row[2], // data logowania
        (Date) row[3], // data ostatniego dostêpu
        (Date) row[4], // data wygaœniêcia
        (String) row[5], // IP
        (String) row[6], // agent
        (Long) row[7], headers, params); // ID regionu

    synchronized (PSessions) {
      synchronized (askingSessions) {
        askingSessions.remove(ID);

        PSessions.put(ID, session);

        askingSessions.notifyAll();
      }
    }
  }

  /**
   * Asking sets, one per cache map, holding IDs or names whose load is in progress; getElement
   * waits and notifies on them.
   */
  private final HashSet askingTreeTypes = new HashSet();

  private final HashSet askingPages = new HashSet();

  private final HashSet askingObjects = new HashSet();

  private final HashSet askingMedia = new HashSet();

  private final HashSet askingMimeTypes = new HashSet();

  private final HashSet askingRoles = new HashSet();

  private final HashSet askingRoleNames = new HashSet();

  private final HashSet askingPrivs = new HashSet();

  private final HashSet askingPrivNames = new HashSet();

  private final HashSet askingRegions = new HashSet();

  private final HashSet askingRegionNames = new HashSet();

  private final HashSet askingUsers = new HashSet();

  private final HashSet askingUserNames = new HashSet();

  private final HashSet askingSessions = new HashSet();

  public final boolean isShared() {
    return shared;
  }

  /********************************************************************************
   * Dodanie elementu do cache.
   ********************************************************************************/

  public void addToCache(final int elemType, final Object elem, final Long ID, final String name) throws PalioException {
    // Stores an element under both its ID and its name; roles, privileges, regions and users are
    // the types with name maps, and other codes throw. Each pair is written only when the
    // governing flag, cacheRole or cacheUser, is on.
    switch (elemType) {
    case ROLE:
      if (cacheRole) {
        synchronized (PRoles) {
          PRoles.put(ID, elem);
        }

        synchronized (PRoleNames) {
          PRoleNames.put(name, elem);
        }
      }
      break;

    case PRIV:
      if (cacheRole) {
        synchronized (PPrivs) {
          PPrivs.put(ID, elem);
        }

        synchronized (PPrivNames) {
          PPrivNames.put(name, elem);
        }
      }
      break;

    case REGION:
      if (cacheRole) {
        synchronized (PRegions) {
          PRegions.put(ID, elem);
        }

        synchronized (PRegionNames) {
          PRegionNames.put(name, elem);
        }
      }
      break;

    case USER:
      if (cacheUser) {
        synchronized (PUsers) {
          PUsers.put(ID, elem);
        }

        synchronized (PUserNames) {
          PUserNames.put(name, elem);
        }
      }
      break;

    default:
      throw new PalioException("No such named cache type " + elemType);
    }
  }

  /**
   * ID-only variant for pages, objects, media, MIME types and sessions; writes are skipped when
   * the governing flag is off, and other codes throw.
   */
  public void addToCache(final int elemType, final Object elem, final Long ID) throws PalioException {
    switch (elemType) {
    case PAGE:
      if (cacheCode) {
        synchronized (PPages) {
          PPages.put(ID, elem);
        }
      }
      break;

    case OBJECT:
      if (cacheCode) {
        synchronized (PObjects) {
          PObjects.put(ID, elem);
        }
      }
      break;

    case MEDIA:
      if (cacheCode) {
        synchronized (PMedia) {
          PMedia.put(ID, elem);
        }
      }
      break;

    case MIME_TYPE:
      if (cacheCode) {
        synchronized (PMimeTypes) {
          PMimeTypes.put(ID, elem);
        }
      }
      break;

    case SESSION:
      if (cacheUser) {
        synchronized (PSessions) {
          PSessions.put(ID, (PSession) elem);
        }
      }
      break;

    default:
      throw new PalioException("No such cache type " + elemType);
    }
  }

  /**
   * Name-only variant, supported for users alone.
   */
  public void addToCache(final int elemType, final Object elem, final String name) throws PalioException {
    switch (elemType) {
    case USER:
      if (cacheUser) {
        synchronized (PUserNames) {
          PUserNames.put(name, elem);
        }
      }
      break;

    default:
      throw new PalioException("No such cache type " + elemType);
    }
  }

  /**
   * Snapshot of live sessions taken under the map lock; the returned list is separate, so later
   * map changes do not affect it.
   */
  public final LinkedList<PSession> getActiveSessions() {
    final LinkedList<PSession> sessions = new LinkedList<PSession>();

    synchronized (PSessions) {
      for (final PSession session : PSessions.values()) {
        if (session != null && session.isAlive()) {
          sessions.add(session);
        }
      }
    }
    return sessions;
  }

  public long getSessionTimeoutInMillis() {
    return sessionTimeoutInMillis;
  }

  public Long getSessionTimeout() {
    return sessionTimeOut;
  }

  public Long getSessionMaxDuration() {
    return sessionMaxDuration;
  }

  public boolean isSessionStoreRegion() {
    return this.sessionStoreRegion;
  }

  public long getSessionMaxDurationInMillis() {
    return sessionMaxDurationInMillis;
  }

  /**
   * Reports map sizes regardless of the caching flags; unknown type codes give -1.
   */
  public final int getCacheSize(final int elemType) {
    switch (elemType) {
    case PAGE:
      return PPages.size();

    case OBJECT:
      return PObjects.size();

    case MEDIA:
      return PMedia.size();

    case MIME_TYPE:
      return PMimeTypes.size();

    case ROLE:
      return PRoles.size();

    case ROLE_NAME:
      return PRoleNames.size();

    case PRIV:
      return PPrivs.size();

    case PRIV_NAME:
      return PPrivNames.size();

    case REGION:
      return PRegions.size();

    case REGION_NAME:
      return PRegionNames.size();

    case USER:
      return PUsers.size();

    case USER_NAME:
      return PUserNames.size();

    case SESSION:
      return PSessions.size();

    case TREE_TYPE:
      return PTreeTypes.size();
    }
    return -1;
  }

  /********************************************************************************
   * Zamkniêcie instancji systemowej.
   ********************************************************************************/

  public final void close() {
    // Closes listeners and drops to DATABASE when at least READY; the second test then also holds,
    // so connectors are closed and the state ends at CONFIGURED. From CONFIGURED or CREATING
    // nothing is closed.
    if (state.get().isEqualOrHigherThan(InstanceLifeCycleState.READY)) {
      for (final PalioListener listener : listeners.values()) {
        listener.close();
      }

      state.set(InstanceLifeCycleState.DATABASE);
    }
    if (state.get().isEqualOrHigherThan(InstanceLifeCycleState.DATABASE)) {
      for (final Connector connector : connectors.values()) {
        connector.close();
      }
      state.set(InstanceLifeCycleState.CONFIGURED);
    }
  }

  /********************************************************************************
   * Usuniêcie wszystkich obiektów z cache.
   ********************************************************************************/

  public final void clear() {
    // Clears object, page, media, MIME type, role, privilege, region and tree-type maps plus
    // compiled Groovy classes; user, user-name and session maps are kept. Ends by firing a REFRESH
    // event.
    synchronized (PObjects) {
      PObjects.clear();
    }

    // The engine is null until switchToReady, so clearing before READY skips it.
    if (groovyEngine != null) {
      try {
        groovyEngine.clearCache();
      } catch (final PalioException e) {
        Logger.error(this, "Cannot drop cached groovy classes", e);
      }
    }

    synchronized (PPages) {
      PPages.clear();
    }

    synchronized (PMedia) {
      PMedia.clear();
    }

    synchronized (PMimeTypes) {
      PMimeTypes.clear();
    }

    synchronized (PRoles) {
      PRoles.clear();
    }

    synchronized (PRoleNames) {
      PRoleNames.clear();
    }

    synchronized (PPrivs) {
      PPrivs.clear();
    }

    synchronized (PPrivNames) {
      PPrivNames.clear();
    }

    synchronized (PRegions) {
      PRegions.clear();
    }

    synchronized (PRegionNames) {
      PRegionNames.clear();
    }

    synchronized (PTreeTypes) {
      PTreeTypes.clear();
    }

    invokeListeners(new InstanceEvent(this, InstanceEvent.Type.REFRESH));
  }

  /**
   * Resetuje zasoby, które s¹ kojarzone z w¹tkiem. Dodatkowo po³¹czenia
   * oznacza, ¿e s¹ pulowane.
   */
  public void clearThreadResources() {
    // Runs the thread's Current finish hook, then in finally clears the per-thread resources of
    // pooled connectors and unbinds Current, so the thread is reset even when the hook throws.
    final Current current = getCurrent();

    try {
      if (current != null) {
        current.fireExecutionFinished();
      }
    } finally {
      for (final Connector conn : connectors.values()) {
        if (conn instanceof PooledConnector) {
          ((PooledConnector) conn).clearThreadResources();
        }
      }

      setCurrent(null);
    }
  }

  /**
   * Removes one entry by ID and then its name entry, using the removed element's indexed value as
   * the name key; an ID not in the map leaves the name map untouched. A null ID empties both maps.
   */
  private void clear(final HashMap cacheID, final Map cacheName, final Long ID) {
    if (ID != null) {
      final PIndexedElement elem;

      synchronized (cacheID) {
        elem = (PIndexedElement) cacheID.remove(ID);
      }

      if (elem != null) {
        synchronized (cacheName) {
          cacheName.remove(elem.getIndexedValue());
        }
      }
    } else {
      synchronized (cacheID) {
        cacheID.clear();
      }

      synchronized (cacheName) {
        cacheName.clear();
      }
    }
  }

  /**
   * Bulk form: removes IDs under the ID lock first, collecting the removed elements, then removes
   * their names under the name lock, so the two locks are not held together.
   */
  private void clear(final HashMap cacheID, final Map cacheName, final Collection ID) {
    final ArrayList elems = new ArrayList(ID.size());

    synchronized (cacheID) {
      for (final Object id : ID) {
        final PIndexedElement elem = (PIndexedElement) cacheID.remove(id);

        if (elem != null)
          elems.add(elem);
      }
    }

    if (!elems.isEmpty())
      synchronized (cacheName) {
        for (final Iterator iter = elems.iterator(); iter.hasNext();)
          cacheName.remove(((PIndexedElement) iter.next()).getIndexedValue());
      }
  }

  /********************************************************************************
   * Usuniêcie poszczególnych obiektów z cache.
   ********************************************************************************/

  public final void clear(final int elemType, final String name) {
    // USER is the one supported type; it drops the name entry and leaves the ID map as is.
    switch (elemType) {
    case USER:
      synchronized (PUserNames) {
        PUserNames.remove(name);
      }
      break;
    default:
      throw new RuntimeException("No such element type to clear");
    }
  }

  /**
   * A null ID empties the whole map for most types, but for SESSION it removes nothing. Roles,
   * privileges, regions and users go through the paired clear so both maps stay in step.
   * Afterwards elementChanged informs pages and listeners.
   */
  public final void clear(final int elemType, final Long ID) {
    switch (elemType) {
    case PAGE:
      synchronized (PPages) {
        if (ID != null) {
          PPages.remove(ID);
        } else {
          PPages.clear();
        }
      }
      break;

    case OBJECT:
      synchronized (PObjects) {
        if (ID != null) {
          PObjects.remove(ID);
        } else {
          PObjects.clear();
        }
      }
      try {
        if (ID != null) {
          // Compiled Groovy classes for the object, or all of them for a null ID, are dropped
          // together with the cached object.
          groovyEngine.clearCache(Collections.singleton(ID));
        } else {
          groovyEngine.clearCache();
        }
      } catch (final PalioException e) {
        Logger.error(this, "Cannot drop cached groovy classes", e);
      }
      break;

    case MEDIA:
      synchronized (PMedia) {
        if (ID != null) {
          PMedia.remove(ID);
        } else {
          PMedia.clear();
        }
      }
      break;

    case MIME_TYPE:
      synchronized (PMimeTypes) {
        if (ID != null) {
          PMimeTypes.remove(ID);
        } else {
          PMimeTypes.clear();
        }
      }
      break;

    case ROLE:
      clear(PRoles, PRoleNames, ID);
      break;

    case PRIV:
      clear(PPrivs, PPrivNames, ID);
      break;

    case REGION:
      clear(PRegions, PRegionNames, ID);
      break;

    case USER:
      clear(PUsers, PUserNames, ID);
      break;

    case SESSION:
      synchronized (PSessions) {
        if (ID != null) {
          PSessions.remove(ID);
        }
      }
      break;

    case TREE_TYPE:
      synchronized (PTreeTypes) {
        if (ID != null) {
          PTreeTypes.remove(ID);
        } else {
          PTreeTypes.clear();
        }
      }
      break;

    default:
      throw new RuntimeException("No such element type to clear");
    }

    elementChanged(elemType, ID);
  }

  /**
   * Bulk form; unknown type codes fall through the switch without an error, yet elementChanged
   * still runs for each ID.
   */
  public final void clear(final int elemType, final Collection<Long> IDs) {
    switch (elemType) {
    case PAGE:
      synchronized (PPages) {
        for (final Long ID : IDs) {
          PPages.remove(ID);
        }
      }
      break;

    case OBJECT:
      synchronized (PObjects) {
        for (final Long ID : IDs) {
          PObjects.remove(ID);
        }
      }
      if (groovyEngine != null) {
        try {
          groovyEngine.clearCache(IDs);
        } catch (final PalioException e) {
          Logger.error(this, "Cannot drop cached groovy classes", e);
        }
      }
      break;

    case MEDIA:
      synchronized (PMedia) {
        for (final Long ID : IDs) {
          PMedia.remove(ID);
        }
      }
      break;

    case MIME_TYPE:
      synchronized (PMimeTypes) {
        for (final Long ID : IDs) {
          PMimeTypes.remove(ID);
        }
      }
      break;

    case ROLE:
      clear(PRoles, PRoleNames, IDs);
      break;

    case PRIV:
      clear(PPrivs, PPrivNames, IDs);
      break;

    case REGION:
      clear(PRegions, PRegionNames, IDs);
      break;

    case USER:
      clear(PUsers, PUserNames, IDs);
      break;

    case SESSION:
      synchronized (PSessions) {
        for (final Long ID : IDs) {
          PSessions.remove(ID);
        }
      }
      break;

    case TREE_TYPE:
      synchronized (PTreeTypes) {
        for (final Long ID : IDs) {
          PTreeTypes.remove(ID);
        }
      }
      break;
    }

    for (final Long ID : IDs) {
      elementChanged(elemType, ID);
    }
  }

  /********************************************************************************
   * Logowanie u¿ytkownika wg. loginu i has³a.
   ********************************************************************************/

  public final PSession login(final String userName, final String password, final String clientIP, final Map<String, String> headers, final PSession session)
      throws PalioException {
    // The session limit is checked against the current map size before authentication. A lookup
    // failure is rethrown with its message replaced by BadLogin, so callers see the same message
    // for a missing user and for other lookup errors.
    if (PSessions.size() >= maxSessions)
      throw new PalioException("MaxSessionsReached");

    PUser user;

    try {
      user = getUser(userName);
    } catch (final PalioException e) {
      e.setMessage("BadLogin");
      throw e;
    }

    // A null result from user.login keeps the session passed in.
    final PSession newSession = user.login(password, clientIP, null, headers, session);

    return (newSession != null) ? newSession : session;
  }

  /********************************************************************************
   * Logowanie u¿ytkownika wg. loginu, has³a i regionu, ze sprawdzeniem dostêpu
   * do strony.
   ********************************************************************************/

  public final PSession login(final String userName, final String password, final String clientIP, final Map<String, String> headers, final PSession session,
      final Long region, final Long pageID) throws PalioException {
    // Without a region it delegates to the plain login; with one, the user logs into that region.
    // Either way the resulting session must be able to access the page, where a null pageID means
    // the default page, or RegionInaccessible is thrown.
    if (PSessions.size() >= maxSessions)
      throw new PalioException("MaxSessionsReached");
    final PSession newSession;

    if (region == null) {
      newSession = login(userName, password, clientIP, headers, session);
    } else {
      PUser user;

      try {
        user = getUser(userName);
      } catch (final PalioException e) {
        e.setMessage("BadLogin");
        throw e;
      }

      newSession = user.login(password, clientIP, region, headers, session);
    }

    final PSession activeSession = (newSession != null) ? newSession : session;
    final PPage page = getPage(pageID);

    if (page.canAccess(activeSession)) {
      return activeSession;
    }

    throw new PalioException("RegionInaccessible");
  }

  /********************************************************************************
   * Usuniêcie martwych sesji i wylogowanie sesji przeterminowanych.
   ********************************************************************************/

  public void checkSessions() throws PalioException {
    // Dead and null sessions are removed during iteration; timed-out live ones are only collected,
    // and logged out after the lock is released so logout does not run while the map is locked.
    final LinkedList<PSession> sessionsToKill = new LinkedList<PSession>();

    synchronized (PSessions) {
      for (final Iterator<PSession> iter = PSessions.values().iterator(); iter.hasNext();) {
        final PSession session = iter.next();

        if (session != null) {
          if (!session.isAlive())
            iter.remove();
          else if (session.isTimeOut()) {
            sessionsToKill.add(session);
          }
        } else {
          iter.remove();
          Logger.fatal("Found null session, Instance: " + name);
        }
      }
    }

    for (final PSession sessionToKill : sessionsToKill) {
      sessionToKill.logout();
    }
  }

  /********************************************************************************
   * Usuniêcie z cache u¿ytkowników bez aktywnych sesji.
   ********************************************************************************/

  public void checkUsers() {
    // Evicts users with no sessions from both maps, removing the name entry by getName; lock order
    // is PUsers, then PUserNames.
    synchronized (PUsers) {
      for (final Iterator iter = PUsers.values().iterator(); iter.hasNext();) {
        final PUser user = (PUser) iter.next();

        if (user != null) {
          if (user.getSessionsCount() == 0) {
            iter.remove();

            synchronized (PUserNames) {
              PUserNames.remove(user.getName());
            }
          }
        } else {
          iter.remove();
          Logger.fatal("Found null user, Instance: " + name);
        }
      }
    }
  }

  /********************************************************************************
   * Asynchroniczne wykonywanie.
   ********************************************************************************/

  public void asynchronicRun(final String title, final Runnable target) {
    // Starts a new thread per call, named after the instance and the title; anything thrown by the
    // target is logged instead of propagated.
    final Instance instance = this;
    final Thread task = new Thread(new Runnable() {
      public void run() {
        try {
          target.run();
        } catch (final Throwable e) {
          Logger.error(instance, "asynchronicRun - " + title, e);
        }
      }
    }, "evvoTix - " + name + " - asynchronicRun - " + title);
    task.start();
  }

  /********************************************************************************
   * Przygotowanie hierarchicznej listy uprawnieñ i ról. Lista przechowywana w
   * mapie per id uprawnienia.
   ********************************************************************************/

  public void rebuildPrivsToRolesHierarchy() throws PalioException {
    // Maps each privilege ID to the role IDs that hold it, each role followed by its ancestors.
    // For role 3 with parent 1 holding privilege 10 the entry is 10 -> [3, 1]; another role
    // holding 10 has its list merged with CollectionUtils.sum into a new list.
    synchronized (PrivsToRolesHierarchy) {
      PrivsToRolesHierarchy.clear();

      for (final Iterator roleIterator = getPalioConnector().getAllRoles().iterator(); roleIterator.hasNext();) {
        final PRole prole = (PRole) roleIterator.next();
        final LinkedList roleHierarchy = getRoleHierarchy(prole.getID());

        for (final Iterator privIterator = prole.getPrivsIterator(); privIterator.hasNext();) {
          final Long currentPriv = (Long) privIterator.next();
          if (!PrivsToRolesHierarchy.keySet().contains(currentPriv)) {
            PrivsToRolesHierarchy.put(currentPriv, roleHierarchy);
          } else {
            final LinkedList sum = new LinkedList(CollectionUtils.sum((Collection) PrivsToRolesHierarchy.get(currentPriv), roleHierarchy));
            PrivsToRolesHierarchy.put(currentPriv, sum);
          }
        }
      }
    }
  }

  /********************************************************************************
   * Czyszczenie hierarchicznej listy uprawnieñ i ról. Lista przechowywana w mapie
   * per id uprawnienia.
   ********************************************************************************/

  public void clearPrivsToRolesHierarchy() {
    synchronized (PrivsToRolesHierarchy) {
      PrivsToRolesHierarchy.clear();
    }
  }

  /********************************************************************************
   * Zwraca list¹ id ról, które maj¹ odpowiednie (id) uprawnienie
   ********************************************************************************/

  public LinkedList getPrivRolesHierarchy(final Long privID) throws PalioException {
    // Rebuilds lazily when the map is empty, under the same lock; an unknown privilege returns
    // null.
    synchronized (PrivsToRolesHierarchy) {
      if (PrivsToRolesHierarchy.isEmpty()) {
        rebuildPrivsToRolesHierarchy();
      }

      return (LinkedList) PrivsToRolesHierarchy.get(privID);
    }
  }

  /**
   * Returns the live values view of the privilege ID cache.
   */
  public Collection getPPrivs() {
    return PPrivs.values();
  }

  /**
   * With user caching on this returns the live values of the user cache; otherwise it asks the
   * connector.
   */
  public Collection getPUsers() throws PalioException {
    if (cacheUser)
      return PUsers.values();
    else
      return getPalioConnector().getUsers();
  }

  /********************************************************************************
   * Lista id roli i ról nadrzêdnych. W przypadku, gdy rola nie istnieje
   * wyrzucany jest wyj¹tek.
   ********************************************************************************/

  public LinkedList getRoleHierarchy(final Long roleID) throws PalioException {
    // Follows parent IDs through getRole until one is null: role 5 with parent 2, whose parent is
    // null, gives [5, 2]. A missing role anywhere in the chain throws from getRole.
    final LinkedList<Long> roles = new LinkedList<Long>();

    roles.add(roleID);

    for (Long currentRole = getRole(roleID).getParentID(); currentRole != null; currentRole = getRole(currentRole).getParentID()) {
      roles.add(currentRole);
    }

    return roles;
  }

  /**
   * Bulk insert keyed by each element's ID under one lock; it does not consult the caching flags.
   */
  private <E extends PElement> void putElementsToCache(final Map<Long, E> cache, final Collection<E> elements) {
    synchronized (cache) {
      for (final E element : elements) {
        cache.put(element.getID(), element);
      }
    }
  }

  /********************************************************************************
   * Preloadowanie sesji
   ********************************************************************************/

  public void preloadSessions() {
    // Session preloading is skipped when no timeout is configured. A loading failure is logged,
    // followed by a 60000 ms sleep on this thread, and the count then logged stays 0.
    if (sessionTimeOut > 0) {
      int loadedSessions = 0;

      try {
        loadedSessions = getPalioConnector().loadSessions();
      } catch (final Throwable e) {
        Logger.fatal(this, "PreloadSessions - loadActiveSessions, Instance: " + name, e);

        try {
          Thread.sleep(60000);
        } catch (final InterruptedException ex) {
        }
      }
      Logger.info(this, "Loaded " + loadedSessions + " sessions");
    } else {
      Logger.info(this, "Omit loading sessions");
    }
  }

  public void preloadCode() throws PalioException {
    // Order matters: pages and roles are cached before the hierarchy rebuild, whose getRole calls
    // can then hit the role map; objects are cached and then precompiled with a Current bound to
    // this thread, each failure logged without stopping the remaining objects, and Current is
    // unbound in finally.
    putElementsToCache(PPages, getPalioConnector().getAllPages());
    putElementsToCache(PRoles, getPalioConnector().getAllRoles());

    getElementByCodeCache().preload(TREE_TYPE);
    getElementByCodeCache().preload(OBJECT);
    getElementByCodeCache().preload(PAGE);

    rebuildPrivsToRolesHierarchy();

    putElementsToCache(PPrivs, getPalioConnector().getAllPrivs());

    Collection<PObject> allObjects = getPalioConnector().getAllObjects();
    putElementsToCache(PObjects, allObjects);

    Current current = new Current(this);
    setCurrent(current);
    try {
      for (PObject object : allObjects) {
        try {
          current.addObjectExecutionContext(new ObjectExecutionContext(object, null));
          object.precompile();
        } catch (PalioException e) {
          Logger.error(this, "Error during object compilation in preload mode (id = " + object.getID() + ", code = " + object.getCode() + "): ", e);
        }
      }
    } finally {
      current.removeObjectExecutionContext();
      setCurrent(null);
    }
  }

  public void preloadMedia() throws PalioException {
    putElementsToCache(PMedia, getPalioConnector().getAllMedia());
    getElementByCodeCache().preload(MEDIA);
  }

  public String getDatabaseVersion() {
    // A missing VERSION property reports "0.0.0".
    final String version = configProperties.getProperty("VERSION");

    return (version == null ? "0.0.0" : version);
  }

  public int getCompatible() {
    return compatible;
  }

  private final HashMap<String, String> adminUsers = new HashMap<String, String>(1);

  public void registerAdmin(final String login, final String password) {
    synchronized (adminUsers) {
      adminUsers.put(login, password);
    }
  }

  public String getAdminPassword(final String login) {
    synchronized (adminUsers) {
      return adminUsers.get(login);
    }
  }

  /**
   * Unknown logins give false; otherwise a plain string comparison with the registered password.
   */
  public boolean isAdminUser(final String login, final String password) {
    synchronized (adminUsers) {
      if (!adminUsers.containsKey(login)) {
        return false;
      }

      final String storedPassword = adminUsers.get(login);

      return storedPassword.equals(password);
    }
  }

  private ConnectableContext versionerSource = new ConnectableContext(VersionerMetaData.getInstance());

  /**
   * Rejstruje ¿ród³o danych z metadanymi VersionerMetaData.
   */
  public void registerVersionSource(final OmeaContext source) {
    // Connects the shared versioner context once; a second call trips the assertion when
    // assertions are enabled.
    assert (!versionerSource.isConnected());
    versionerSource.connect(source);
  }

  /**
   * Pobierz Ÿróde³ zainicjowane +registerVersionSource+
   * 
   * @return kontekst dla obiektów o metadanych VersionerMetaData
   */
  public OmeaContext getVersionerSource() {
    return versionerSource;
  }

  private Cluster cluster = null;

  /**
   * cluster stays null until this runs, so addClusterServer needs it first; getUniqueID and
   * checkUniqueID skip cluster updates while it is null.
   */
  public void setupCluster(final int port, final String password) {
    assert (cluster == null);
    cluster = new Cluster(this, port, password);
  }

  public void addClusterServer(final String host, final int port) {
    cluster.getDispatcher().addServer(host, port);
  }

  public Cluster getCluster() {
    return cluster;
  }

  private Map<String, org.apache.log4j.Logger> loggers;

  /**
   * Returns null for names absent from the logger map passed to the constructor.
   */
  public org.apache.log4j.Logger getLogger(final String name) {
    return loggers.get(name);
  }

  private GroovyEngine groovyEngine;

  public GroovyEngine getGroovyEngine() {
    return groovyEngine;
  }

  private final List<InstanceListener> instanceListeners = new CopyOnWriteArrayList<InstanceListener>();

  /**
   * Ignores null and already registered listeners.
   */
  public void addInstanceListener(final InstanceListener listener) {
    synchronized (instanceListeners) {
      if (listener != null) {
        if (!instanceListeners.contains(listener)) {
          instanceListeners.add(listener);
        }
      }
    }
  }

  public void removeInstanceListener(final InstanceListener listener) {
    synchronized (instanceListeners) {
      if (listener != null && !instanceListeners.isEmpty()) {
        instanceListeners.remove(listener);
      }
    }
  }

  /**
   * Calls listeners in registration order; a PalioException from one is logged to the "listener"
   * logger and the rest still run, while other exceptions propagate to the caller.
   */
  public void invokeListeners(final InstanceEvent event) {
    synchronized (instanceListeners) {
      if (event != null && !instanceListeners.isEmpty()) {
        for (final InstanceListener l : instanceListeners) {
          try {
            l.handleInstanceEvent(event);
          } catch (final PalioException e) {
            Logger.getLogger("listener").error(event.getEventType().name() + ": " + l.getClass(), e);
          }
        }
      }
    }
  }

  /**
   * For OBJECT changes every cached page is told the ID first. Pages and objects are then looked
   * up again, which reloads them when they were just evicted, and an ELEMENT_CHANGED event carries
   * the fresh element; other types fire no event.
   */
  private void elementChanged(final int elemType, final Long id) {
    if (elemType == OBJECT) {
      synchronized (PPages) {
        for (final Object element : PPages.values()) {
          PPage page = (PPage) element;
          page.notifyObjectChanged(id);
        }
      }
    }

    try {
      synchronized (instanceListeners) {
        PElement element = null;

        switch (elemType) {
        case PAGE:
          element = getPage(id);
          break;
        case OBJECT:
          element = getObject(id);
          break;
        }

        if (element != null) {
          invokeListeners(new InstanceEvent(this, InstanceEvent.Type.ELEMENT_CHANGED, element));
        }
      }
    } catch (final PalioException e) {
      Logger.getLogger("listener").error("ELEMENT_CHANGED: Unable to invoke listeners", e);
    }
  }

  private final LinkedList<Long> uniqueIDs = new LinkedList<Long>();

  /**
   * Eight hours in milliseconds: 1000 * 60 * 60 * 8 = 28,800,000.
   */
  private final long uniqueIDtimeout = 1000 * 60 * 60 * 8;

  public void addUniqueID(final Long uid) {
    synchronized (uniqueIDs) {
      uniqueIDs.add(uid);
    }
  }

  public void removeUniqueID(final Long uid) {
    synchronized (uniqueIDs) {
      uniqueIDs.remove(uid);
    }
  }

  /**
   * Needs a Current bound to the thread. A positive ID is recorded locally and on the cluster if
   * one exists; a non-positive ID is returned negated and not recorded, e.g. -7 becomes 7.
   */
  public long getUniqueID() {
    final long uid = getCurrent().getUniqueID();

    if (uid > 0) {
      synchronized (uniqueIDs) {
        uniqueIDs.add(uid);
      }

      if (cluster != null) {
        cluster.addUniqueID(uid);
      }

      return uid;
    } else
      return -uid;
  }

  /**
   * Scans recorded IDs in insertion order, dropping entries whose value plus eight hours is not
   * after the current time. A match is removed locally and on the cluster and returns true; the
   * scan stops with false at the first recorded value greater than uid.
   */
  public boolean checkUniqueID(final Long uid) {
    final long now = System.currentTimeMillis();

    synchronized (uniqueIDs) {
      for (final Iterator<Long> iter = uniqueIDs.iterator(); iter.hasNext();) {
        final long val = iter.next().longValue();

        if (val + uniqueIDtimeout <= now)
          iter.remove();
        else if (uid.longValue() == val) {
          iter.remove();

          if (cluster != null) {
            cluster.removeUniqueID(uid);
          }

          return true;
        } else if (uid < val)
          return false;
      }

      return false;
    }
  }

  /**
   * Delegates to the singletons manager, whose factory below builds singletons with a constructor
   * taking this Instance.
   */
  @SuppressWarnings("unchecked")
  public <T> T getSingletonInstance(Class<T> singletonClass) {
    return (T) singletonsManager.getInstance(singletonClass);
  }

  /**
   * Requires each singleton class to declare a public constructor taking Instance, since
   * getConstructor finds public constructors alone.
   */
  private class InstanceSingletonsFactory implements SingletonsManager.SingletonsFactory {

    @Override
    public Object createInstance(Class<?> instanceClass) throws Exception {
      return instanceClass.getConstructor(Instance.class).newInstance(Instance.this);
    }

  }
}
