package palio.modules;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import evvotix.modules.PalioParam;

import palio.Constants;
import palio.Current;
import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.config.PalioConfig;
import palio.connectors.SQLConnectable;
import palio.modules.core.Module;

import pl.com.torn.evvotix.lang.modules.annotations.PalioParamMeaning;

/**
 * BugBase module - stores bugs, their comments, keywords, params and bug resources
 * (priorities, categories, modules, states, info types) in SQL tables.
 */
public class BugBase extends Module implements palio.Constants {


    private static final String VERSION = "2.1.3";
    private ResourceBundle resources;
    /** Internal class which loads and store all bug resources */
    private BugResources bugResources;
    /** Value of the "bugReportUrl" config param */
    private String bugReportUrl;
    /** Inner default bugbase SQL connector */
    private SQLConnectable moduleDefaultConnector;

    static {
        ModuleManager.registerModule("bugbase", BugBase.class, 2);
    }

    /** Constructor */
    public BugBase(Instance instance, Properties parameters) {
        super(instance, parameters);
        // The resource cache is bound to the instance data connector here, but it loads lazily on
        // the first lookup, so building the module runs no SQL.
        bugResources = new BugResources(instance);
        bugReportUrl = this.getConfigParam("bugReportUrl");
        moduleDefaultConnector = instance.getDataConnector();
    }

    /**
     * Return string with module version number
     * @return String with version
     */
    public String getVersion() {
        return VERSION;
    }

    /**
     * Gets all BugBase bug modules
     * @throws palio.PalioException
     * @return Collection - each row contains [0]-module Id, [1]-name, [2]-code, [3]-description, [4]-type
     * @deprecated Use getModules() instead.
     */
    @Deprecated
    public Collection getBugModules() throws PalioException {
        return bugResources.getResourceByType("MODULE");
    }

    /**
     * Gets all BugBase bug modules
     * @param connector
     * @throws palio.PalioException
     * @return Collection - each row contains [0]-module Id, [1]-name, [2]-code, [3]-description, [4]-type
     * @deprecated Use getModules() instead.
     */
    @Deprecated
    public Collection getBugModules( @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector) throws PalioException {
        // TODO: WYJATKI
        if (bugResources.con == (SQLConnectable) instance.getConnector(connector))
            return bugResources.getResourceByType("MODULE");
        else {
            // The reload repoints the single shared cache at this connector. Later lookups that
            // take no connector, getModules() for example, then read this connector's resources
            // until another reload.
            bugResources.reload((SQLConnectable) instance.getConnector(connector));
            return bugResources.getResourceByType("MODULE");
        }
    }

    /**
     * Get Object[] containing bug module with given ID
     * @param id 
     * @throws palio.PalioException 
     * @return Object[] with module name (as [1]) or null
     * @deprecated Use getModuleById(id) instead.
     */
    @Deprecated
    public Object[] getBugModule(Long id) throws PalioException {
        return bugResources.getResourceById("MODULE", id);
    }

    /**
     * Get Object[] containing bug module with given ID
     * @param id 
     * @param connector 
     * @throws palio.PalioException 
     * @return Object[] with module name (as [1]) or null
     * @deprecated Use getModuleById(id) instead.
     */
    @Deprecated
    public Object[] getBugModule(Long id, @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector) throws PalioException {
        // TODO: WYJATKI
        if (bugResources.con == (SQLConnectable) instance.getConnector(connector)) {
            return bugResources.getResourceById("MODULE", id);
        } else {
            // This has the same effect as in getBugModules(connector): the shared cache stays on
            // this connector afterwards.
            bugResources.reload((SQLConnectable) instance.getConnector(connector));
            return bugResources.getResourceById("MODULE", id);
        }
    }

    /**
     * Add a new bug module to BugBase
     * @param name 
     * @param description 
     * @throws palio.PalioException 
     * @return ID of new bug module
     * @deprecated Use addModule(name, code, description) instead.
     */
    @Deprecated
    public Long addBugModule(String name, String description) throws PalioException {
        // The code is passed as null. Only resources with a non-null code are indexed by code, so
        // a module added here never appears in getModules() or getBugModules(). This path writes
        // through the instance data connector, whereas addModule writes through the cache
        // connector.
        return bugResources.addResource(instance.getDataConnector(), "MODULE", name, null, description);
    }

    /**
     * Add a new bug module to BugBase
     * @param name 
     * @param description 
     * @param connector 
     * @throws palio.PalioException 
     * @return ID of new bug module
     * @deprecated Use addModule(name, code, description) instead.
     */
    @Deprecated
    public Long addBugModule(String name, String description, @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector) throws PalioException {
        return bugResources.addResource((SQLConnectable) instance.getConnector(connector), "MODULE", name, null, description);
    }

    /**
     * Update an existing bug module in BugBase
     * @param id 
     * @param name 
     * @param description 
     * @throws palio.PalioException 
     * @deprecated Use updateModule(ID, name, code, description) instead 
     */
    @Deprecated
    public void updateBugModule(Long id, String name, String description) throws PalioException {
        // Passing a null code clears the stored code. After the reload the module drops out of the
        // by-code index and out of getModules().
        bugResources.updateResource(instance.getDataConnector(), id, "MODULE", name, (String) null, description);
    }

    /**
     * Update an existing bug module in BugBase
     * @param id 
     * @param name 
     * @param description 
     * @param connector 
     * @throws palio.PalioException 
     * @deprecated Use updateModule(ID, name, code, description) instead 
     */
    @Deprecated
    public void updateBugModule(Long id, String name, String description, @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector) throws PalioException {
        bugResources.updateResource((SQLConnectable) instance.getConnector(connector), id, "MODULE", name, (String) null, description);
    }

    /**
     * Returns String with priority name
     * @param priorityId priority code
     * @throws palio.PalioException 
     * @return priority name
     * @deprecated user getPriorityByCode instead
     */
    @Deprecated
    public String getPriorityName(String priorityId) throws PalioException {
        // priorityId is a priority code, not an id, and it must match a loaded priority because
        // element [1] of the lookup result is read directly.
        return (String)(bugResources.getResourceByCode("PRIORITY", priorityId))[1];
    }

    /**
     * Returns String with category name
     * @param categoryId category code
     * @throws palio.PalioException 
     * @return category name
     * @deprecated use getCategoryByCode instead
     */
    @Deprecated
    public String getCategoryName(String categoryId) throws PalioException {
        return (String)(bugResources.getResourceByCode("CATEGORY", categoryId))[1];
    }

    /**
     * Returns String with bug status name
     * @param status status code
     * @throws palio.PalioException 
     * @return status name
     * @deprecated use getStateByCode instead
     */
    @Deprecated
    public String getStatusName(String status) throws PalioException {
        return (String)(bugResources.getResourceByCode("STATE", status))[1];
    }

    /**
     * Obtains all available data about bugs.
     * @param title
     * @param keywords
     * @param module
     * @param category
     * @param priority
     * @param after
     * @param before
     * @param status
     * @param pageId
     * @param objectId
     * @throws palio.PalioException
     * @return Collection - each row contains next data:<br>content[0] - bugId<br>content[1] - title<br>content[2] - category id<br>content[3] - module id<br>content[4] - module name<br>content[5] - priority code<br>content[6] - personId<br>content[7] - login<br>content[8] - submission date<br>content[9] - number of additional info (details) for this bug<br>content[10] - bug modification date<br>content[11] - bug status<br>content[12] - pageID<br>content[13] - objectID
     */

    public Collection getBugs(String title, String keywords, Long module, String category, String priority, Date after, Date before, String status, @PalioParam(meaning = PalioParamMeaning.PAGE_ID) Long pageId, @PalioParam(meaning = PalioParamMeaning.OBJECT_ID) Long objectId) throws PalioException {
        // The defaults are onlyActive false and no bug id filter, and the query runs on the
        // instance data connector.
        return getBugs(title, keywords, module, category, priority, after, before, status, pageId, objectId, false, null, instance.getDataConnector());
    }

    /**
     * onlyActive is unboxed when the query is built, so it must not be null.
     */
    public Collection getBugs(String title, String keywords, Long module, String category, String priority, Date after, Date before, String status, @PalioParam(meaning = PalioParamMeaning.PAGE_ID) Long pageId, @PalioParam(meaning = PalioParamMeaning.OBJECT_ID) Long objectId,Boolean onlyActive,Long bugId) throws PalioException {
        return getBugs(title, keywords, module, category, priority, after, before, status, pageId, objectId,onlyActive,bugId, instance.getDataConnector());
    }

    /**
     * Obtains all available data about bugs.
     * @param title
     * @param keywords
     * @param module
     * @param category
     * @param priority
     * @param after
     * @param before
     * @param status
     * @param pageId
     * @param objectId
     * @param onlyActive
     * @param bugId
     * @param connector
     * @throws palio.PalioException
     * @return Collection - each row contains next data:<br>content[0] - bugId<br>content[1] - title<br>content[2] - category id<br>content[3] - module id<br>content[4] - module name<br>content[5] - priority code<br>content[6] - personId<br>content[7] - login<br>content[8] - submission date<br>content[9] - number of additional info (details) for this bug<br>content[10] - bug modification date<br>content[11] - bug status<br>content[12] - pageID<br>content[13] - objectID
     * @deprecated use getBugs( arguments ) instead
     */
    @Deprecated
    public Collection getBugs(String title, String keywords, Long module, String category, String priority, Date after, Date before, String status, @PalioParam(meaning = PalioParamMeaning.PAGE_ID) Long pageId, @PalioParam(meaning = PalioParamMeaning.OBJECT_ID) Long objectId, Boolean onlyActive,Long bugId,@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector) throws PalioException {
        // TODO: WYJATKI
        return getBugs(title, keywords, module, category, priority, after, before, status, pageId, objectId,onlyActive,bugId, (SQLConnectable)instance.getConnector(connector));
    }

    /**
     * Obtains all available data about bugs.
     * @param title
     * @param keywords
     * @param module
     * @param category
     * @param priority
     * @param after
     * @param before
     * @param status
     * @param pageId
     * @param objectId
     * @param connector
     * @throws palio.PalioException
     * @return Collection - each row contains next data:<br>content[0] - bugId<br>content[1] - title<br>content[2] - category id<br>content[3] - module id<br>content[4] - module name<br>content[5] - priority code<br>content[6] - personId<br>content[7] - login<br>content[8] - submission date<br>content[9] - number of additional info (details) for this bug<br>content[10] - bug modification date<br>content[11] - bug status<br>content[12] - pageID<br>content[13] - objectID
     * @deprecated use getBugs( arguments ) instead
     */
    @Deprecated
    public Collection getBugs(String title, String keywords, Long module, String category, String priority, Date after, Date before, String status, @PalioParam(meaning = PalioParamMeaning.PAGE_ID) Long pageId, @PalioParam(meaning = PalioParamMeaning.OBJECT_ID) Long objectId, @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector) throws PalioException {
        return getBugs(title, keywords, module, category, priority, after, before, status, pageId, objectId,false,null, (SQLConnectable)instance.getConnector(connector));
    }

       /**
     * Obtains all available data about bugs.
     * @param title
     * @param keywords
     * @param module
     * @param category
     * @param priority
     * @param after
     * @param before
     * @param status
     * @param pageId
     * @param objectId
     * @param onlyActive
     * @param connector
     * @throws palio.PalioException
     * @return Collection - each row contains next data:<br>content[0] - bugId<br>content[1] - title<br>content[2] - category id<br>content[3] - module id<br>content[4] - module name<br>content[5] - priority code<br>content[6] - personId<br>content[7] - login<br>content[8] - submission date<br>content[9] - number of additional info (details) for this bug<br>content[10] - bug modification date<br>content[11] - bug status<br>content[12] - pageID<br>content[13] - objectID
     * @deprecated use getBugs( arguments ) instead
     */
    @Deprecated
    public Collection getBugs(String title, String keywords, Long module, String category, String priority, Date after, Date before, String status, @PalioParam(meaning = PalioParamMeaning.PAGE_ID) Long pageId, @PalioParam(meaning = PalioParamMeaning.OBJECT_ID) Long objectId, Boolean onlyActive,@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector) throws PalioException {
        return getBugs(title, keywords, module, category, priority, after, before, status, pageId, objectId, onlyActive, null, (SQLConnectable)instance.getConnector(connector));
    }

    public Collection getBugs(String title, String keywords, Long module, String category, String priority, Date after, Date before, String status, @PalioParam(meaning = PalioParamMeaning.PAGE_ID) Long pageId, @PalioParam(meaning = PalioParamMeaning.OBJECT_ID) Long objectId, Boolean onlyActive) throws PalioException {
        return getBugs(title, keywords, module, category, priority, after, before, status, pageId, objectId, onlyActive, null, instance.getDataConnector());
    }

    /**
     * Obtains bug data from last week on default connector
     * @throws palio.PalioException
     * @return Collection - each row contains next data:<br>content[0] - bugId<br>content[1] - title<br>content[2] - category id<br>content[3] - module id<br>content[4] - module name<br>content[5] - priority code<br>content[6] - personId<br>content[7] - login<br>content[8] - submission date<br>content[9] - number of additional info (details) for this bug<br>content[10] - bug modification date<br>content[11] - bug status<br>content[12] - pageID<br>content[13] - objectID
     */
    public Collection getBugs() throws PalioException {
        Date after = new Date();
        long millis = after.getTime();
        // 1000 * 3600 * 24 * 7 = 604,800,000 ms, which is seven days. The product is computed in
        // int and still fits below 2,147,483,647.
        millis -= 1000 * 3600 * 24 * 7;
        after.setTime(millis);
        return getBugs(null, null, null,null,  null, after, null, null, null, null);
    }

    /**
     * Obtains bug data from last week for given connector
     * @param connector
     * @return Collection
     * @throws palio.PalioException
     * @deprecated use getBugs( arguments ) instead
     */
    @Deprecated
    public Collection getBugs(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector)  throws PalioException {
        Date after = new Date();
        long millis = after.getTime();
        // The cutoff is the same seven days before now as in getBugs().
        millis -= 1000 * 3600 * 24 * 7;
        after.setTime(millis);
        return getBugs(null,null,null,null,null,after,null,null,null,null,connector);
    }

    /**
     * Obtains bug data from given module on default connector
     * @param title
     * @param keywords
     * @param moduleId
     * @return Collection - each row contains next data:<br>content[0] - bugId<br>content[1] - title<br>content[2] - category id<br>content[3] - module id<br>content[4] - module name<br>content[5] - priority code<br>content[6] - personId<br>content[7] - login<br>content[8] - submission date<br>content[9] - number of additional info (details) for this bug<br>content[10] - bug modification date<br>content[11] - bug status<br>content[12] - pageID<br>content[13] - objectID
     * @throws palio.PalioException
     */
    public Collection getBugs(String title, String keywords, Long moduleId) throws PalioException {
        // Only title, keywords and module are filtered. onlyActive is false and the instance data
        // connector is used.
        return getBugs(title, keywords, moduleId, null, null, null,null, null,  null, null);
    }

    /**
     * Obtains bug data from given module for given connector
     * @param title
     * @param keywords
     * @param moduleId
     * @param connector
     * @return Collection
     * @throws palio.PalioException
     * @deprecated use getBugs( arguments ) instead
     */
    @Deprecated
    public Collection getBugs(String title, String keywords, Long moduleId, @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector)  throws PalioException {
        return getBugs(title, keywords, moduleId, null, null, null,null, null, null, null, connector);
    }

    /**
     * Obtains detailed information about bug with given id from default connector.
     *
     * @param bugId
     * @return Object[] - array with next objects:<br>content[0] - bugId<br>content[1] - title<br>content[2] - category id<br>content[3] - module id<br>content[4] - module name<br>content[5] - priority code<br>content[6] - personId<br>content[7] - login<br>content[8] - submission date<br>content[9] - bug status<br>content[10] - pageID<br>content[11] - objectID<br>content[12] - bug content<br>content[13] - stack trace<br>content[14] - list of bug details (additional info) with following contents:[0] - user ID<br>[1] - user login<br>[2] - submission date<br>[3] - info type id<br>[4] - state id<br>[5] - additional bug info content<br>[6] - stack trace for this detail<br>content[15] - comma separated keywords
     * @throws palio.PalioException
     */
    public Object[] getBug(Long bugId) throws PalioException {
        return getBug(bugId, instance.getDataConnector());
    }

    /**
     * Obtains detailed information about bug with given id
     * @param bugId
     * @param connector
     * @return Object[] - same contents as getBug(bugId)
     * @throws palio.PalioException
     */
    public Object[] getBug(Long bugId, @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector) throws PalioException {
        return getBug(bugId, (SQLConnectable) instance.getConnector(connector));
    }

    /**
     * Adds a new bug on default connector
     * @param category
     * @param module
     * @param priority
     * @param title
     * @param keywords
     * @param content
     * @param stackTrace
     * @param pageId
     * @param objectId
     * @return bug id
     * @throws palio.PalioException
     */
    public Long addBug(String category, Long module, String priority, String title, String keywords, String content, Boolean stackTrace, @PalioParam(meaning = PalioParamMeaning.PAGE_ID) Long pageId, @PalioParam(meaning = PalioParamMeaning.OBJECT_ID) Long objectId) throws PalioException {
        return addBug(category, module, priority, title, keywords, content, stackTrace, pageId, objectId, instance.getDataConnector());
    }

    /**
     * Adds a new bug on given connector
     * @param category
     * @param module
     * @param priority
     * @param title
     * @param keywords
     * @param content
     * @param stackTrace
     * @param pageId
     * @param objectId
     * @param connector
     * @return bug id
     * @throws palio.PalioException
     */
    public Long addBug(String category, Long module, String priority, String title, String keywords, String content, Boolean stackTrace, @PalioParam(meaning = PalioParamMeaning.PAGE_ID) Long pageId, @PalioParam(meaning = PalioParamMeaning.OBJECT_ID) Long objectId, @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector) throws PalioException {
        return addBug(category, module, priority, title, keywords, content, stackTrace, pageId, objectId, (SQLConnectable) instance.getConnector(connector));
    }

    /**
     * Adds a new info for bug to default connector
     * @param bugId
     * @param status
     * @param content
     * @throws palio.PalioException
     */
    public void addBugComment(Long bugId, String status, String content) throws PalioException {
        // The author is the user of the current session.
        Long userId = Instance.getCurrent().getSession().getUserID();
        Date date = new Date();
        String stackTrace = null;
        // The comment is stored with the built-in info type whose code is "1". The status must be
        // a STATE code, and an unknown code stores a null state id.
        addBugInfo(bugId, userId, Constants.LONG_ONE, status, date, content, stackTrace, instance.getDataConnector());
    }

    /**
     * Adds a new info for bug
     * @param bugId
     * @param status
     * @param content
     * @param connector
     * @throws palio.PalioException
     */
    public void addBugComment(Long bugId, String status, String content, @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector) throws PalioException {
        Long userId = Instance.getCurrent().getSession().getUserID();
        Date date = new Date();
        String stackTrace = null;
        addBugInfo(bugId, userId, Constants.LONG_ONE, status, date, content, stackTrace, (SQLConnectable) instance.getConnector(connector));
    }

    /**
     * a key value parameter for p_bug_params table
     * @param bugId
     * @param name
     * @param value
     */
    public synchronized void addBugParam(Long bugId, String name, Object value) throws PalioException {
        SQLConnectable con = instance.getDataConnector();
        // The id is drawn before the database-specific branch, so both paths insert the same id.
        // The method is synchronized on the module instance.
        Long id = con.getSequence("P_BUG_PARAMS_S");
        // Oracle: the value column is a CLOB written separately
        if (con.getType() == SQLConnectable.ORACLE) {
            try {
                con.transactionStart();
                // On Oracle the value column is a CLOB. It is created empty, then filled through a
                // SELECT ... FOR UPDATE inside the same transaction.
                con.write("insert into p_bug_params (id, bug_id, name, value) values(?,?,?,EMPTY_CLOB())", new Object[]{id, bugId, name});
                // The value is stored as its toString() form. A null value stays null.
                con.writeLob("select value from p_bug_params where id=? for update", new Object[]{id}, value == null ? null : value.toString());
                con.commit();
                con.transactionStop();
            } catch (Exception ex) {
                // Any failure on the Oracle path surfaces as a PalioException.
                throw new PalioException(ex);
            }
        } else {
            // On other databases the string form of the value is bound directly.
            con.write("insert into p_bug_params (id, bug_id, name, value) values(?,?,?,?)", new Object[]{id, bugId, name, value == null ? null : value.toString()});
        }
    }

    /**
     * return bug param value for bug id.
     * @param bugId
     * @param name
     * @throws palio.PalioException
     */
    public Object getBugParam(Long bugId, String name) throws PalioException {
        SQLConnectable con = instance.getDataConnector();
        try {
            String queryKw = "select value from p_bug_params where bug_id = ? and name = ? ";
            // Nothing prevents several params with the same name for a bug. Only the first row the
            // connector returns is used, and the result is null when no row matches.
            Object[] kwl = con.readLine(queryKw, new Object[]{bugId, name});
            String value;
            if (kwl != null) {
                value = (String) kwl[0];
            } else {
                value = null;
            }
            return value;
        } catch (Exception e) {
            throw new PalioException(e);
        }
    }

    /**
     * adds to bug id param values: query string, requestURI, serverName, servletPath, scheme, getParams, postParams
     * @param bugId
     * @throws palio.PalioException
     */
    public void addBugPageStartParams(Long bugId) throws PalioException {
        Current cur = Instance.getCurrent();
        String parametr;
        // The raw query string is kept separately because the loop below uses it to classify
        // parameters.
        String queryString = cur.getRequest().getQueryString();
        addBugParam(bugId, "queryString", queryString);

        parametr = cur.getRequest().getRequestURI();
        addBugParam(bugId, "requestURI", parametr);

        parametr = cur.getRequest().getServletPath();
        addBugParam(bugId, "servletPath", parametr);

        parametr = cur.getRequest().getServerName();
        addBugParam(bugId, "serverName", parametr);

        parametr = cur.getRequest().getScheme();
        addBugParam(bugId, "scheme", parametr);
        String name;
        Map requestParamMap = cur.getRequest().getParameterMap();
        Iterator it = requestParamMap.keySet().iterator();
        while (it.hasNext()) {
            name = (String) it.next();
            // A parameter counts as a GET parameter when its name occurs anywhere in the query
            // string. For example, "id" is found inside "pid=3", so id is stored as "getParam=id"
            // even if it was posted.
            if (queryString != null && queryString.indexOf(name) != -1) {
                // Only the first value of a multi-valued request parameter is stored.
                addBugParam(bugId, "getParam=" + name, ((String[]) requestParamMap.get(name))[0]);
            } else {
                addBugParam(bugId, "postParam=" + name, ((String[]) requestParamMap.get(name))[0]);
            }
        }
    }

    /**
     * return all bug params for bug given bug id.
     * params returned as map with bug params returned with old method getBug() as this params:
     * "bugId", "bugTitle", "bugKategory", "bugModuleId", "bugModuleName", "bugPriority", "bugUserId", "bugUserName", "bugDate", "bugStatus", "bugPage", "bugObject", "bugComment", "bugStackTrace", "bugComments", "bugTags".
     * in the map, there are other bug params , with keys equals to param name in p_bug_params table.
     * @param bugId
     * @return Map, or null if there is no such bug
     */
    public Map getBugParams(Long bugId) throws PalioException {
        // The bug is read from the instance data connector. null is returned before any param
        // query when the bug does not exist.
        Object[] bug = getBug(bugId);
        if (bug == null) return null;
        LinkedList paramsNamesList = instance.getDataConnector().read("select name,value from p_bug_params where bug_id=?", new Object[]{bugId});
        HashMap map = new HashMap();
        Iterator it = paramsNamesList.listIterator();
        Object row[];
        while (it.hasNext()) {
            row = (Object[]) it.next();
            // Param values are returned as strings. A null value stays null.
            map.put(row[0], row[1] == null ? null : row[1].toString());
        }
        // The fixed bug keys are written after the stored params, so they override any param with
        // the same name.
        map.put("bugId", bug[0]);
        map.put("bugTitle", bug[1]);
        map.put("bugKategory", bug[2]);
        map.put("bugModuleId", bug[3]);
        map.put("bugModuleName", bug[4]);
        map.put("bugPriority", bug[5]);
        map.put("bugUserId", bug[6]);
        map.put("bugUserName", bug[7]);
        map.put("bugDate", bug[8]);
        map.put("bugStatus", bug[9]);
        map.put("bugPage", bug[10]);
        map.put("bugObject", bug[11]);
        map.put("bugComment", bug[12]);
        map.put("bugStackTrace", bug[13]);
        map.put("bugComments", bug[14]);
        map.put("bugTags", bug[15]);
        return map;
    }


    /**
     * adds all params in current instance params map added with prefix "currentParam="
     * @param bugId
     * @throws palio.PalioException
     */
    public void addBugPageCurrentParams(Long bugId) throws PalioException {
        // Only the first element of each current parameter's value array is stored, as a string.
        Map paramMap = Instance.getCurrent().getParamsClone();
        Iterator it = paramMap.keySet().iterator();
        String name;
        Object[] values;
        while (it.hasNext()) {
            name = (String) it.next();
            values = (Object[]) paramMap.get(name);
            addBugParam(bugId, "currentParam=" + name, values[0] != null ? values[0].toString() : null);
        }
    }

    /**
     * static utility method - sends params to url with http POST and returns the response body.
     * @param url
     * @param user
     * @param password
     * @param charset charset of the response, ISO-8859-2 when null
     * @param headerProperties request header values; when given, it is refilled with the response header fields
     * @param params
     * @return String with page content returned by http POST
     */
    public static String urlPostBug(String url, String user, String password, String charset, Map headerProperties, Map params) throws PalioException {
        StringBuffer content = new StringBuffer();
        BufferedReader in = null;
        try {
            URL _url = new URL(url);
            URLConnection urlConnection = _url.openConnection();
            // With output enabled, writing a body turns an HTTP request into a POST.
            urlConnection.setDoOutput(true);
            if (headerProperties != null) {
                Map.Entry entry;
                String key, value;
                Iterator it1 = headerProperties.entrySet().iterator();
                while (it1.hasNext()) {
                    entry = (Map.Entry) it1.next();
                    key = (String) entry.getKey();
                    value = (String) entry.getValue();
                    // Header entries with a null or empty key are skipped.
                    if (key != null && !"".equals(key)) {
                        urlConnection.setRequestProperty(key, value);
                    }
                }
            }
            DataOutputStream cgiInput = new DataOutputStream(urlConnection.getOutputStream());
            String name;
            Object value;
            String inputContent;
            Iterator it = params.keySet().iterator();
            while (it.hasNext()) {
                name = (String) it.next();
                value = params.get(name);
                // Only the values are URL-encoded, using the configured Palio charset. Names are
                // written as given. Every pair ends with "&".
                inputContent = name + "=" + URLEncoder.encode(value != null ? value.toString() : "", PalioConfig.getCharset()) + "&";
                // writeBytes keeps only the low byte of each char, so names must be ASCII. Encoded
                // values always are.
                cgiInput.writeBytes(inputContent);
            }
            // The fixed closing pair means the body never ends with "&".
            inputContent = "koniec=ok";
            cgiInput.writeBytes(inputContent);
            cgiInput.flush();
            // The request body must be closed before the response is read.
            cgiInput.close();
            in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), charset == null ? "ISO-8859-2" : charset));
            String line;
            while ((line = in.readLine()) != null) {
                // Lines are rejoined with "\n" whatever the server sent, and the result always
                // ends with "\n" when there is any content.
                content.append(line).append("\n");
            }
            if (headerProperties != null) {
                // The caller's map is cleared and refilled with the response headers. Values are
                // lists of strings, and the status line appears under a null key.
                headerProperties.clear();
                Iterator it1 = urlConnection.getHeaderFields().entrySet().iterator();
                Map.Entry entry;
                while (it1.hasNext()) {
                    entry = (Map.Entry) it1.next();
                    headerProperties.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (IOException ex) {
            // Only I/O failures are wrapped. Other runtime exceptions propagate unchanged.
            throw new PalioException(ex);
        } finally {
            try {
                // Failures while closing are ignored so they cannot hide the result or an earlier
                // exception.
                if (in != null) in.close();
            } catch (IOException ex) {
            }
        }
        return content.toString();
    }


     public void closeBug(Long bugId) throws PalioException {
       SQLConnectable con = instance.getDataConnector();
       closeBug(bugId,con);
     }


    private Long addBug(String category, Long module, String priority, String title, String keywords, String content, Boolean stackTrace, Long pageId, Long objectId, SQLConnectable con) throws PalioException {
        // Category and priority codes are resolved through the cache. An unknown code stores a
        // null id in the bug row.
        return addBug(getId(getCategoryByCode(category)), module, getId(getPriorityByCode(priority)), title, keywords, content, stackTrace, pageId, objectId, con);
    }


    private Long addBug(Long category, Long module, Long priority, String title, String keywords, String content, Boolean stackTrace, Long pageId, Long objectId, SQLConnectable con) throws PalioException {
        // The sequence value is taken before any insert, so a failed insert leaves a gap in
        // P_BUGS_S.
        Long bugId = con.getSequence("P_BUGS_S");
        Long userId = Instance.getCurrent().getSession().getUserID();
        Date date = new Date();
        String stackTraceText = null;
        try {
            // stackTrace is unboxed and must not be null. Because this happens inside the try, a
            // null arrives as a PalioException.
            if (stackTrace) {
                // This is the last exception recorded for the current request. When there is none,
                // no trace is stored even if one was requested.
                Throwable ex = Instance.getCurrent().getLastException();
                if (ex != null) {
                    StringWriter strw = new StringWriter();
                    PrintWriter p = new PrintWriter(strw);
                    ex.printStackTrace(p);
                    p.flush();
                    stackTraceText = strw.toString();
                }
            }

            con.write("insert into p_bugs (id, bug_category_id, bug_module_id, bug_priority_id, p_user_id, creation_date, title, err_page_id, err_object_id) values(?,?,?,?,?,?,?,?,?)", new Object[]{bugId, category, module, priority, userId, date, title, pageId, objectId});
            // The initial report is the info row with info type 0 and state code "A". readBug
            // later reads the description and trace from this type-0 row.
            addBugInfo(bugId, userId, LONG_ZERO, "A", date, content, stackTraceText, con);

            if (keywords != null) {
                // ";" and "," are both accepted as separators.
                keywords = keywords.replace(";", ",");
                String[] kwt = keywords.split(",");

                for (int i = 0; i < kwt.length; i++) {
                    kwt[i] = kwt[i].trim();
                }
                // Duplicates are removed and the rest sorted after trimming. For example, "db;
                // ui,db " gives {"db", "ui"}, so each keyword is linked at most once.
                Set newSet = new TreeSet(Arrays.asList(kwt));
                Iterator it = newSet.iterator();
                while (it.hasNext()) {
                    String kw = (String) it.next();
                    // Keyword lookup and creation always use the instance data connector, even
                    // when the bug itself is written through another connector.
                    Long kwId = getKeywordId(kw);
                    con.write("insert into p_bugs_keywords(bugs_id, keyword_id) values (?,?)", new Object[]{bugId, kwId});
                }

            }
        } catch (Exception e) {
            throw new PalioException(e);
        }
        return bugId;
    }


    private Long addBugInfo(Long bugId, Long userId, Long infoType, String state, Date date, String content, String stackTrace, @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) SQLConnectable con) throws PalioException {
        // The info type id becomes its code string, for example 0 becomes "0" and 1 becomes "1".
        // These match the two built-in INFOTYPE rows that load() appends. The state is a STATE
        // code, and an unknown code stores a null state id.
        return addBugInfo(bugId, userId, getId(getInfoTypeByCode(infoType.toString())), getId(getStateByCode(state)), date, content, stackTrace, con);
    }

    private Long addBugInfo(Long bugId, Long userId, Long infoType, Long state, Date date, String content, String stackTrace, @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) SQLConnectable con) throws PalioException {
        Long bugInfoId = con.getSequence("P_BUG_INFO_S");
        // Oracle: content and stack trace are CLOBs written separately
        if (con.getType() == SQLConnectable.ORACLE) {
            // On Oracle the row is inserted with empty CLOBs before the transaction starts, and
            // only the LOB writes run inside the transaction.
            con.write("insert into p_bug_info (id, bugs_id, p_user_id, info_type_id, submission_date, state_id, content, stack_trace, active ) values (?, ?, ?, ?, ?, ?,EMPTY_CLOB(),EMPTY_CLOB(), 'Y')", new Object[]{bugInfoId, bugId, userId, infoType, date, state});
            con.transactionStart();
            con.writeLob("select content from p_bug_info where id=? for update", new Object[]{bugInfoId}, content);
            // On Oracle a null stack trace leaves stack_trace as an empty CLOB. Other databases
            // store NULL.
            if (stackTrace != null)
                con.writeLob("select stack_trace from p_bug_info where id=? for update", new Object[]{bugInfoId}, stackTrace);
            con.commit();
            con.transactionStop();
        } else {
            // Every new info row starts active ('Y'), whatever the bug's earlier state.
            con.write("insert into p_bug_info (id, bugs_id, p_user_id, info_type_id, submission_date, state_id, content, stack_trace, active) values (?, ?, ?, ?, ?, ?,?,?, 'Y')", new Object[]{bugInfoId, bugId, userId, infoType, date, state, content, stackTrace});
        }
        return bugInfoId;
    }

    private Long getKeywordId(String keyword) throws PalioException {

        // Keywords are matched by exact content, so "DB" and "db" become separate keyword rows.
        Object row[] = instance.getDataConnector().readLine("select id from p_bug_keywords where content=?", new Object[]{keyword});
        if (row != null) return (Long) row[0];
        // A new keyword is only inserted when the lookup above finds none.
        Long keywordId = instance.getDataConnector().getSequence("P_BUG_KEYWORDS_S");
        instance.getDataConnector().write("insert into p_bug_keywords (id, content) values (?,?)", new Object[]{keywordId, keyword});
        return keywordId;

    }

    private void closeBug(Long bugId, @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) SQLConnectable con) throws PalioException {
         // Every info row of the bug is marked inactive. Listing with onlyActive looks only at the
         // newest row.
         con.write("update P_BUG_INFO set ACTIVE='N' where bugs_id = ?", new Object[]{bugId});
    }

    private void deleteBugCategory(Long categoryId, @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) SQLConnectable con) throws PalioException {
         con.write("delete from P_BUG_CATEGORIES where id = ?", new Object[]{categoryId});
    }

    private Collection getBugs(String title, String keywords, Long module, String category, String priority, Date after, Date before, String status, @PalioParam(meaning = PalioParamMeaning.PAGE_ID) Long pageID, @PalioParam(meaning = PalioParamMeaning.OBJECT_ID) Long objectID, Boolean onlyActive, Long bugID, @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) SQLConnectable con) throws PalioException {
        LinkedList newCollection = new LinkedList();
        // Category, priority and state codes become ids through the cache. An unknown or null code
        // gives a null id, which drops that filter entirely instead of matching nothing.
        Collection collection = getBugs(title, keywords, module, getId(getCategoryByCode(category)), getId(getPriorityByCode(priority)), after, before, getId(getStateByCode(status)), pageID, objectID,onlyActive,bugID, con);
        Iterator iter = collection.iterator();
        while (iter.hasNext()) {
            Object obj[] = (Object[]) iter.next();
            // Column 14 (i.active) from the query is not copied, so callers get 14 columns.
            // Priority and state ids are turned back into codes. getCode throws "No resource" if
            // an id is not in the cache, for example after the resource row was deleted.
            Object newRow[] = new Object[]{(Long) obj[0], (String) obj[1], (Long) obj[2], (Long) obj[3], (String) obj[4], obj[5] == null ? null : getCode(getPriorityById((Long) obj[5])), (Long) obj[6], (String) obj[7], (Date) obj[8], (Long) obj[9], (Date) obj[10], obj[11] == null ? null : getCode(getStateById((Long) obj[11])),(Long )obj[12],(Long) obj[13]};
            newCollection.add(newRow);
        }
        return newCollection;
    }

    private Collection getBugs(String title, String keywords, Long moduleId, Long categoryId, Long priorityId, Date after, Date before, Long stateId, @PalioParam(meaning = PalioParamMeaning.PAGE_ID) Long pageId, @PalioParam(meaning = PalioParamMeaning.OBJECT_ID) Long objectId, Boolean onlyActive, Long bugs_id, @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) SQLConnectable con) throws PalioException {
        StringBuffer queryBuffer = new StringBuffer();
        ArrayList params = new ArrayList();
        // Each bug joins only its newest p_bug_info row (max id). That row supplies the current
        // state, the modification date and the active flag. The count subquery counts every info
        // row whose type is not 0, that is, every row except the initial report.
        queryBuffer.append("select b.id, b.title, b.bug_category_id, b.bug_module_id, m.name, b.bug_priority_id, p.id, p.login, b.creation_date, (select count(*) from p_bug_info where bugs_id=b.id and info_type_id<>0), "+
            " i.submission_date, i.state_id, err_page_id,err_object_id, i.active "+
            " from p_users p, p_bug_info i, p_bug_resources m, p_bugs b "+
            " where p.id = b.p_user_id "+
            " and i.id = (select max(id) from p_bug_info where bugs_id=b.id) "+
            "and m.id = b.bug_module_id ");
        if ((title != null) && (!title.equals(""))) {
            queryBuffer.append("and b.title like ? ");
            // The title is matched as a substring. For example, "login" becomes "%login%" and
            // matches "Bad login page".
            params.add("%" + title + "%");
        }
        if ((keywords != null) && (!keywords.equals(""))) {
            queryBuffer.append("and b.id in (select bugs_id from p_bugs_keywords where keyword_id in (select id from p_bug_keywords where lower(content) in (");
            // Search terms are split on "," only, whereas addBug also splits on ";". A search for
            // "db; ui" is therefore one term, "db; ui".
            String[] kwt = keywords.split(",");
            for (int i = 0; i < kwt.length; i++) {
                kwt[i] = kwt[i].trim();
                if (i > 0) queryBuffer.append(",");
                queryBuffer.append("?");
                params.add(kwt[i]);
            }
            queryBuffer.append(")))");
        }
        // A module, category, priority or state id of 0 is treated the same as null, meaning no
        // filter.
        if ((moduleId != null) && (moduleId.longValue() != 0)) {
            queryBuffer.append("and b.bug_module_id=? ");
            params.add(moduleId);
        }
        if ((categoryId != null) && (categoryId.longValue() != 0)) {
            queryBuffer.append("and b.bug_category_id=? ");
            params.add(categoryId);
        }
        if ((priorityId != null) && (priorityId.longValue() != 0)) {
            queryBuffer.append("and b.bug_priority_id=? ");
            params.add(priorityId);
        }
        // Both date bounds are inclusive. getBugs() passes only the "after" bound.
        if (before != null) {
            queryBuffer.append("and b.creation_date<=? ");
            params.add(before);
        }

        if (after != null) {
            queryBuffer.append("and b.creation_date>=? ");
            params.add(after);
        }

        if ((stateId != null) && (stateId.longValue() != 0)) {
            queryBuffer.append("and i.state_id=? ");
            params.add(stateId);
        }
        // Page and object ids have no zero check, so 0 filters for rows whose value is 0.
        if (objectId != null) {
            queryBuffer.append("and b.err_object_id=? ");
            params.add(objectId);
        }
        if (pageId != null) {
            queryBuffer.append("and b.err_page_id=? ");
            params.add(pageId);
        }

        // onlyActive is unboxed and must not be null. Only the newest info row is checked, so a
        // comment added after closeBug inserts an active 'Y' row and makes the bug active again.
        if (onlyActive) {
            queryBuffer.append("and i.active='Y' ");
        }

        if (bugs_id != null) {
            queryBuffer.append("and b.id = ? ");
            params.add(bugs_id);
        }
        // Newest bugs come first.
        queryBuffer.append(" order by b.creation_date desc ");
        return con.read(queryBuffer.toString(), params.toArray());
    }


    private Object[] getBug(Long bugId, @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) SQLConnectable con) throws PalioException {
        // null means no bug with that id on this connector.
        Object[] obj = readBug(bugId, con);
        if (obj == null) return obj;
        Long kol0 = (Long) obj[0];
        String kol1 = (String) obj[1];
        Long kol2 = (Long) obj[2];
        Long kol3 = (Long) obj[3];
        String kol4 = (String) obj[4];
        // Priority and state ids are turned into codes. getCode throws "No resource" when an id is
        // not in the cache.
        String kol5 = obj[5] == null ? null : getCode(getPriorityById((Long) obj[5]));
        Long kol6 = (Long) obj[6];
        String kol7 = (String) obj[7];
        Date kol8 = (Date) obj[8];
        String kol9 = obj[9] == null ? null : getCode(getStateById((Long) obj[9]));
        Long kol10 = (Long) obj[10];
        Long kol11 = (Long) obj[11];
        String kol12 = (String) obj[12];
        String kol13 = (String) obj[13];
        LinkedList kol14 = (LinkedList) obj[14];
        String kol15 = (String) obj[15];

        return new Object[]{kol0, kol1, kol2, kol3, kol4, kol5, kol6, kol7, kol8, kol9, kol10, kol11, kol12, kol13, kol14, kol15};
    }

    private Object[] readBug(Long bugId, @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) SQLConnectable con) throws PalioException {
        // This query returns 12 columns, indexes 0 to 11. The remaining four slots are filled
        // below.
        String query = "select b.id, b.title, b.bug_category_id, b.bug_module_id, m.name, b.bug_priority_id, p.id, p.login, b.creation_date, i.state_id, err_page_id,err_object_id from p_users p, p_bug_info i, p_bug_resources m, p_bugs b where p.id = b.p_user_id  and i.id = (select max(id) from p_bug_info where bugs_id=b.id) and m.id = b.bug_module_id and b.id = ?";
        Object[] ret = con.readLine(query, new Object[]{bugId});
        if (ret == null) return null;
        // The 16 slots are laid out as the public getBug result expects.
        Object[] ret2 = new Object[16];
        System.arraycopy(ret, 0, ret2, 0, ret.length);

        String query2 = "select i.content, i.stack_trace from p_users p, p_bug_info i where p.id = i.p_user_id and i.bugs_id=? and info_type_id=0 order by i.id";
        // The first info row with type 0 is the initial report, and its content and stack trace go
        // into slots 12 and 13.
        Object[] zgl = con.readLine(query2, new Object[]{bugId});
        ret2[12] = zgl[0];
        ret2[13] = zgl[1];

        String query3 = "select p.id, p.login, i.submission_date, i.info_type_id, i.state_id, i.content, i.stack_trace from p_users p, p_bug_info i where p.id = i.p_user_id and i.bugs_id=? and info_type_id<>0 order by i.id";
        // Comments are every row except the initial report, in insertion order by id.
        ret2[14] = con.read(query3, new Object[]{bugId});

        String queryKw = "select content from p_bug_keywords where id in (select keyword_id from p_bugs_keywords where bugs_id=?)";
        List kwl = con.read(queryKw, new Object[]{bugId});
        StringBuffer sb = new StringBuffer();
        Object row[];
        String kw;
        // Keywords are joined with ", ". A bug without keywords gets an empty string, not null.
        int i = 0;
        Iterator it = kwl.iterator();
        while (it.hasNext()) {
            row = (Object[]) it.next();
            kw = (String) row[0];
            if (i > 0) sb.append(", ");
            sb.append(kw);
            i++;
        }
        ret2[15] = sb.toString();
        return ret2;
    }

    /**
     * Internal class for storing and maintenance of priorities, categories, modules, states and info types.
     */
    public class BugResources {
        /**
         * Each of the five types has three indexes: by id, by name and by code. The name and code
         * maps are TreeMaps, so their values come out sorted by key.
         */
        private HashMap<String, HashMap<Object, Object[]>> resourceById;
        private HashMap<String, TreeMap<Object, Object[]>> resourceByName;
        private HashMap<String, TreeMap<Object, Object[]>> resourceByCode;
        private HashMap<String, Integer> types;
        private SQLConnectable con;
        /**
         * The cache loads lazily. The flag is cleared by reload and set only after a complete
         * load.
         */
        private Boolean loaded = false;

        public BugResources() {
            // With no connector, load() throws unless a connector is supplied through reload
            // first.
            preload();
        }

        public BugResources(Instance instance) {
            con = instance.getDataConnector();
            preload();
        }

        /**
         * Fresh maps are created on every call, so rows deleted from the table disappear after a
         * reload.
         */
        private void preload() {
            types = new HashMap<String, Integer>();
            types.put("PRIORITY", Integer.valueOf(1));
            types.put("CATEGORY", Integer.valueOf(2));
            types.put("MODULE", Integer.valueOf(3));
            types.put("STATE", Integer.valueOf(4));
            types.put("INFOTYPE", Integer.valueOf(5));

            resourceById = new HashMap<String, HashMap<Object, Object[]>>();
            resourceById.put("PRIORITY", new HashMap<Object, Object[]>());
            resourceById.put("CATEGORY", new HashMap<Object, Object[]>());
            resourceById.put("MODULE", new HashMap<Object, Object[]>());
            resourceById.put("STATE", new HashMap<Object, Object[]>());
            resourceById.put("INFOTYPE", new HashMap<Object, Object[]>());

            resourceByName = new HashMap<String, TreeMap<Object, Object[]>>();
            resourceByName.put("PRIORITY", new TreeMap<Object, Object[]>());
            resourceByName.put("CATEGORY", new TreeMap<Object, Object[]>());
            resourceByName.put("MODULE", new TreeMap<Object, Object[]>());
            resourceByName.put("STATE", new TreeMap<Object, Object[]>());
            resourceByName.put("INFOTYPE", new TreeMap<Object, Object[]>());

            resourceByCode = new HashMap<String, TreeMap<Object, Object[]>>();
            resourceByCode.put("PRIORITY", new TreeMap<Object, Object[]>());
            resourceByCode.put("CATEGORY", new TreeMap<Object, Object[]>());
            resourceByCode.put("MODULE", new TreeMap<Object, Object[]>());
            resourceByCode.put("STATE", new TreeMap<Object, Object[]>());
            resourceByCode.put("INFOTYPE", new TreeMap<Object, Object[]>());

        }

        /**
         * The order matters. The connector is replaced first, the flag is cleared, the maps are
         * emptied, and then the cache loads again.
         */
        private void reload(SQLConnectable con) throws PalioException {
            this.con = con;
            loaded = false;
            preload();
            load(con);
        }

        /** Load bug resources from data base
         * @param con connector, the inner connector is used when null
         * @throws PalioException
         */
        private void load(SQLConnectable con) throws PalioException {
            // A null argument falls back to the cache connector.
            if (con == null) {
                if (this.con == null) throw new PalioException("BugBase inner connector class is not set.");
                con = this.con;
            }
            LinkedList results = con.read("select ID, NAME, CODE, DESCRIPTION, TYPE from P_BUG_RESOURCES");
            // The two built-in INFOTYPE rows, ids 0 and 1 with codes "0" and "1", are appended
            // after the table rows. A table row with the same id, name or code is therefore
            // overwritten by the built-in one.
            results.add(new Object[]{LONG_ZERO, "B\u0142\u0105d", "0", "Informacja o b\u0142\u0119dzie", "INFOTYPE"});
            results.add(new Object[]{LONG_ONE, "Komentarz", "1", "Komentarz do b\u0142\u0119du", "INFOTYPE"});
            Iterator i = results.iterator();
            Object row[];
            while (i.hasNext()) {
                row = (Object[]) i.next();
                // Rows whose TYPE is not one of the five known types are ignored.
                if ((types.containsKey(row[4])) && (resourceById.containsKey(row[4]))) {
                    resourceById.get(row[4]).put(row[0], row);
                    // For duplicate names or codes within a type, the later row wins. Rows with a
                    // null name or code are left out of that index.
                    if (row[1] != null) resourceByName.get(row[4]).put(row[1], row);
                    if (row[2] != null) resourceByCode.get(row[4]).put(row[2], row);
                }

            }
            // The flag is only set when reading finished without an exception.
            loaded = true;
        }


        /** Add a new resource to BugBase
         * @param con
         * @param resourceType
         * @param name
         * @param code
         * @param description
         * @return id of new resource
         * @throws PalioException
         */
        public Long addResource(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) SQLConnectable con, String resourceType, String name, String code, String description) throws PalioException {
            // The type is checked before a sequence value is drawn, so an invalid type consumes no
            // id.
            if (types.containsKey(resourceType)) {
                Long bugModuleId = con.getSequence("P_BUG_RESOURCES_S");
                con.write("insert into p_bug_resources (id, type, name, code, description ) values (?, ?, ?, ?, ?)", new Object[]{bugModuleId, resourceType, name, code, description});
                // After every write the cache reloads and moves to the connector used for the
                // write.
                reload(con);
                return bugModuleId;
            } else {
                throw new PalioException("Invalid resource Type");
            }
        }

        /** Update resource in BugBase
         * @param con 
         * @param id 
         * @param resourceType 
         * @param name 
         * @param code 
         * @param description 
         * @return id of resource
         * @throws PalioException 
         */
        public Long updateResource(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) SQLConnectable con, Long id, String resourceType, String name, String code, String description) throws PalioException {
            if (types.containsKey(resourceType)) {
                con.write("update p_bug_resources set type=?, name=?, code=?, description=? where id=?", new Object[]{resourceType, name, code, description, id});
                reload(con);
                return id;
            } else {
                throw new PalioException("Invalid resource Type");
            }
        }

        /** Del resource from BugBase
         * @param con 
         * @param id 
         * @param resourceType 
         * @return id of removed resource
         * @throws PalioException 
         */
        public Long delResource(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) SQLConnectable con, Long id, String resourceType) throws PalioException {
            // The id must belong to a loaded resource of this type, so an id of another type is
            // rejected without touching the table.
            if (getResourceById(resourceType, id) != null) {
                con.write("delete from p_bug_resources where id=?", new Object[]{id});
                reload(con);
                return id;
            } else {
                throw new PalioException("Brak elementu o ID:" + id + " i Typie:" + resourceType + " do usuni\u0119cia.");
            }
        }


        /** Get a resource named exemplar specified by id
         * @param resourceType 
         * @param id 
         * @return Object array with [0]-Long: resource ID, [1]-String: Name, [2]-String: Code, [3]-String: Description, [4]-String: Type
         * @throws PalioException 
         */
        public Object[] getResourceById(String resourceType, Long id) throws PalioException {
            // A null id returns null without loading the cache or checking the type.
            if (id == null) return null;
            if (!loaded) load(con);
            if (types.containsKey(resourceType)) {
                return resourceById.get(resourceType).get(id);
            } else {
                throw new PalioException("Invalid resource Type");
            }
        }

        /** Get a resource named exemplar specified by name
         * @param resourceType 
         * @param name 
         * @return Object array with [0]-Long: resource ID, [1]-String: Name, [2]-String: Code, [3]-String: Description, [4]-String: Type
         * @throws PalioException 
         */
        public Object[] getResourceByName(String resourceType, String name) throws PalioException {
            if (name == null) return null;
            if (!loaded) load(con);
            if (types.containsKey(resourceType)) {
                return resourceByName.get(resourceType).get(name);
            } else {
                throw new PalioException("Invalid resource Type");
            }
        }

        /** Get a resoure named exemplar specyfied by code 
         * @param resourceType 
         * @param code 
         * @return Object array with [0]-Long: resource ID, [1]-String: Name, [2]-String: Code, [3]-String: Description, [4]-String: Type
         * @throws PalioException 
         */
        public Object[] getResourceByCode(String resourceType, String code) throws PalioException {
            if (code == null) return null;
            if (!loaded) load(con);
            if (types.containsKey(resourceType)) {
                return resourceByCode.get(resourceType).get(code);
            } else {
                throw new PalioException("Invalid resource Type");
            }
        }

        /**
         * Get a collection of resource namad excemplare by type
         * for each row: <br />[0] - resource ID,<br />[1] - Name,<br />[2] - Code,<br />[3] - Description,<br />[4] - Type
         * @param resourceType
         * @return Collection
         * @throws PalioException
         */
        public Collection<Object[]> getResourceByType(String resourceType) throws PalioException {
            if (resourceType == null) return null;
            if (!loaded) load(con);
            if (types.containsKey(resourceType)) {
                // Only resources with a non-null code are listed, sorted by code. The returned
                // view belongs to the current maps, and a later reload does not change it.
                return resourceByCode.get(resourceType).values();
            } else {
                throw new PalioException("Invalid resource Type");
            }
        }

    }

    /**
     * Reloads module resources from the current default BugBase connector.
     * @throws palio.PalioException 
     */
    public void reloadModuleResources() throws PalioException {
        // The cache reloads from the connector it already uses.
        bugResources.reload(bugResources.con);
    }

    /**
     * Sets new inner default bugbase SQL connector. After this operation all resources are reloaded from new connectors.
     * @param name 
     */
    public void setDefaultConnector(String name) throws PalioException {
        SQLConnectable connector = ((SQLConnectable) instance.getConnector(name));
        // The null check comes before any field changes, so an unknown name leaves both the module
        // connector and the cache as they were.
        if (connector == null) throw new PalioException("Brak konektora o nazwie \"" + name + "\"");
        moduleDefaultConnector = connector;
        // The cache connector is set before the reload so that the reload reads from the new
        // connector. Bug reads and writes that take no connector still go through
        // instance.getDataConnector(), not through this one.
        bugResources.con = moduleDefaultConnector;
        bugResources.reload(bugResources.con);
    }

    /**
     * Add new module resource on default Bugbase connector 
     * @param name 
     * @param code 
     * @param description 
     * @return Long id of added resource 
     * @throws palio.PalioException 
     */
    public Long addModule(String name, String code, String description) throws PalioException {
        // Adds, updates and deletes below all go through the cache connector, which reload calls
        // may have moved.
        return bugResources.addResource(bugResources.con, "MODULE", name, code, description);
    }

    /**
     * Add new category resource on default Bugbase connector 
     * @param name 
     * @param code 
     * @param description 
     * @return Long id of added resource 
     * @throws palio.PalioException 
     */
    public Long addCategory(String name, String code, String description) throws PalioException {
        return bugResources.addResource(bugResources.con, "CATEGORY", name, code, description);
    }

    /**
     * Add new state resource on default Bugbase connector 
     * @param name 
     * @param code 
     * @param description 
     * @return Long id of added resource 
     * @throws palio.PalioException 
     */
    public Long addState(String name, String code, String description) throws PalioException {
        return bugResources.addResource(bugResources.con, "STATE", name, code, description);
    }

    /**
     * Add new priority resource on default Bugbase connector 
     * @param name 
     * @param code 
     * @param description 
     * @return Long id of added resource 
     * @throws palio.PalioException 
     */
    public Long addPriority(String name, String code, String description) throws PalioException {
        return bugResources.addResource(bugResources.con, "PRIORITY", name, code, description);
    }

    /**
     * Add new info type resource on default Bugbase connector 
     * @param name 
     * @param code 
     * @param description 
     * @return Long id of added resource 
     * @throws palio.PalioException 
     */
    public Long addInfoType(String name, String code, String description) throws PalioException {
        return bugResources.addResource(bugResources.con, "INFOTYPE", name, code, description);
    }

    /**
     * Update module excemplere
     * @param ID 
     * @param name 
     * @param code 
     * @param description 
     * @return updated resource Id
     * @throws palio.PalioException 
     */
    public Long updateModule(Long ID, String name, String code, String description) throws PalioException {
        return bugResources.updateResource(bugResources.con, ID, "MODULE", name, code, description);
    }

    /**
     * Update category excemplere
     * @param ID 
     * @param name 
     * @param code 
     * @param description 
     * @return updated bug category id
     * @throws palio.PalioException 
     */
    public Long updateCategory(Long ID, String name, String code, String description) throws PalioException {
        return bugResources.updateResource(bugResources.con, ID, "CATEGORY", name, code, description);
    }

    /**
     * Update bug state excemplere
     * @param ID 
     * @param name 
     * @param code 
     * @param description 
     * @return updated state resource id(id of modified bug state)
     * @throws palio.PalioException 
     */
    public Long updateState(Long ID, String name, String code, String description) throws PalioException {
        return bugResources.updateResource(bugResources.con, ID, "STATE", name, code, description);
    }

    /**
     * Update priority excemplere
     * @param ID 
     * @param name 
     * @param code 
     * @param description 
     * @return updated priority id
     * @throws palio.PalioException 
     */
    public Long updatePriority(Long ID, String name, String code, String description) throws PalioException {
        return bugResources.updateResource(bugResources.con, ID, "PRIORITY", name, code, description);
    }

    /**
     * Update bug info type excemplere
     * @param ID 
     * @param name 
     * @param code 
     * @param description 
     * @return updated bug info type id
     * @throws palio.PalioException 
     */
    public Long updateInfoType(Long ID, String name, String code, String description) throws PalioException {
        return bugResources.updateResource(bugResources.con, ID, "INFOTYPE", name, code, description);
    }

    /**
     * Del module resource excemplere
     * @param ID 
     * @return id of removed resource
     * @throws palio.PalioException 
     */
    public Long delModule(Long ID) throws PalioException {
        return bugResources.delResource(bugResources.con, ID, "MODULE");
    }

    /**
     * Del category resource excemplere
     * @param ID 
     * @return id of removed resource
     * @throws palio.PalioException 
     */
    public Long delCategory(Long ID) throws PalioException {
        return bugResources.delResource(bugResources.con, ID, "CATEGORY");
    }

    /**
     * Del state resource excemplener with given id
     * @param ID 
     * @return id of removed resource
     * @throws palio.PalioException 
     */
    public Long delState(Long ID) throws PalioException {
        return bugResources.delResource(bugResources.con, ID, "STATE");
    }

    /**
     * Del priority resource excemplare with given id
     * @param ID 
     * @return id of removed resource
     * @throws palio.PalioException 
     */
    public Long delPriority(Long ID) throws PalioException {
        return bugResources.delResource(bugResources.con, ID, "PRIORITY");
    }

    /**
     * Del info type resource excemplare with given id
     * @param ID 
     * @return id of removed resource
     * @throws palio.PalioException 
     */
    public Long delInfoType(Long ID) throws PalioException {
        return bugResources.delResource(bugResources.con, ID, "INFOTYPE");
    }

    /**
     * Get module resource excemplere by given Id
     * @param ID 
     * @return Object[]: [0]-resource Id, [1]-name, [2]-code, [3]-description, [4]-type
     * @throws palio.PalioException 
     */
    public Object[] getModuleById(Long ID) throws PalioException {
        return bugResources.getResourceById("MODULE", ID);
    }

    /**
     * Get category resource excemplere by given Id
     * @param ID 
     * @return Object[]: [0]-category Id, [1]-name, [2]-code, [3]-description, [4]-type
     * @throws palio.PalioException 
     */
    public Object[] getCategoryById(Long ID) throws PalioException {
        return bugResources.getResourceById("CATEGORY", ID);
    }

    /**
     * Get state resource excemplere by given Id
     * @param ID 
     * @return Object[]: [0]-state Id, [1]-name, [2]-code, [3]-description, [4]-type
     * @throws palio.PalioException 
     */
    public Object[] getStateById(Long ID) throws PalioException {
        return bugResources.getResourceById("STATE", ID);
    }

    /**
     * Get a priority resource excemplere by given Id
     * @param ID 
     * @return Object[]: [0]-priority Id, [1]-name, [2]-code, [3]-description, [4]-type
     * @throws palio.PalioException 
     */
    public Object[] getPriorityById(Long ID) throws PalioException {
        return bugResources.getResourceById("PRIORITY", ID);
    }

    /**
     * Get a bug info type resource excemplere by given Id
     * @param ID 
     * @return Object[]: [0]-info type Id, [1]-name, [2]-code, [3]-description, [4]-type
     * @throws palio.PalioException 
     */
    public Object[] getInfoTypeById(Long ID) throws PalioException {
        return bugResources.getResourceById("INFOTYPE", ID);
    }

    /**
     * Get a module resource excemplere by given Name
     * @param name 
     * @return Object[]: [0]-module Id, [1]-name, [2]-code, [3]-description, [4]-type
     * @throws palio.PalioException 
     */
    public Object[] getModuleByName(String name) throws PalioException {
        return bugResources.getResourceByName("MODULE", name);
    }

    /**
     * Get a category resource excemplere by given Name
     * @param name 
     * @return Object[]: [0]-category Id, [1]-name, [2]-code, [3]-description, [4]-type
     * @throws palio.PalioException 
     */
    public Object[] getCategoryByName(String name) throws PalioException {
        return bugResources.getResourceByName("CATEGORY", name);
    }

    /**
     * Get a state resource excemplere by given Name
     * @param name 
     * @return Object[]: [0]-state Id, [1]-name, [2]-code, [3]-description, [4]-type
     * @throws palio.PalioException 
     */
    public Object[] getStateByName(String name) throws PalioException {
        return bugResources.getResourceByName("STATE", name);
    }

    /**
     * Get a priority resource excemplere by given Name
     * @param name 
     * @return Object[]: [0]-priority Id, [1]-name, [2]-code, [3]-description, [4]-type
     * @throws palio.PalioException 
     */
    public Object[] getPriorityByName(String name) throws PalioException {
        return bugResources.getResourceByName("PRIORITY", name);
    }

    /**
     * Get a info type resource excemplere by given Name
     * @param name 
     * @return Object[]: [0]-info type Id, [1]-name, [2]-code, [3]-description, [4]-type
     * @throws palio.PalioException 
     */
    public Object[] getInfoTypeByName(String name) throws PalioException {
        return bugResources.getResourceByName("INFOTYPE", name);
    }

    /**
     * Get a module resource excemplere by given Code
     * @param code 
     * @return Object[]: [0]-module Id, [1]-name, [2]-code, [3]-description, [4]-type
     * @throws palio.PalioException 
     */
    public Object[] getModuleByCode(String code) throws PalioException {
        return bugResources.getResourceByCode("MODULE", code);
    }

    /**
     * Get a category resource excemplere by given Code
     * @param code 
     * @return Object[]: [0]-category Id, [1]-name, [2]-code, [3]-description, [4]-type
     * @throws palio.PalioException 
     */
    public Object[] getCategoryByCode(String code) throws PalioException {
        return bugResources.getResourceByCode("CATEGORY", code);
    }

    /**
     * Get a state resource excemplere by given Code
     * @param code 
     * @return Object[]: [0]-state Id, [1]-name, [2]-code, [3]-description, [4]-type
     * @throws palio.PalioException 
     */
    public Object[] getStateByCode(String code) throws PalioException {
        return bugResources.getResourceByCode("STATE", code);
    }

    /**
     * Get a priority resource excemplere by given Code
     * @param code 
     * @return Object[]: [0]-priority Id, [1]-name, [2]-code, [3]-description, [4]-type
     * @throws palio.PalioException 
     */
    public Object[] getPriorityByCode(String code) throws PalioException {
        return bugResources.getResourceByCode("PRIORITY", code);
    }

    /**
     * Get a info type resource excemplere by given Code
     * @param code 
     * @return Object[]: [0]-info type Id, [1]-name, [2]-code, [3]-description, [4]-type
     * @throws palio.PalioException 
     */
    public Object[] getInfoTypeByCode(String code) throws PalioException {
        return bugResources.getResourceByCode("INFOTYPE", code);
    }

    /**
     * Get all bug modules resoources (on default connector)
     * @return Collection: [0]-module Id, [1]-name, [2]-code, [3]-description, [4]-type
     * @throws palio.PalioException 
     */
    public Collection getModules() throws PalioException {
        return bugResources.getResourceByType("MODULE");
    }

    /**
     * Get all bug categories resoources (on default connector)
     * @return Collection: [0]-category Id, [1]-name, [2]-code, [3]-description, [4]-type
     * @throws palio.PalioException 
     */
    public Collection getCategories() throws PalioException {
        return bugResources.getResourceByType("CATEGORY");
    }

    /**
     * Get all bug states resoources (on default connector)
     * @return Collection: [0]-state Id, [1]-name, [2]-code, [3]-description, [4]-type
     * @throws palio.PalioException 
     */
    public Collection getStates() throws PalioException {
        return bugResources.getResourceByType("STATE");
    }

    /**
     * Get all bug priorities resoources (on default connector)
     * @return Collection: [0]-priority Id, [1]-name, [2]-code, [3]-description, [4]-type
     * @throws palio.PalioException 
     */
    public Collection getPriorities() throws PalioException {
        return bugResources.getResourceByType("PRIORITY");
    }

    /**
     * Get all bug info type resoources (on default connector)
     * @return Collection: [0]-info type Id, [1]-name, [2]-code, [3]-description, [4]-type
     * @throws palio.PalioException 
     */
    public Collection getInfoTypes() throws PalioException {
        return bugResources.getResourceByType("INFOTYPE");
    }

    /**
     * get ID of excemplere from resource object array
     * @param resource 
     * @return Long value of object id, or null for null resource
     * @throws palio.PalioException 
     */
    public Long getId(Object[] resource) throws PalioException {
        // A null resource gives a null id here, which lets callers pass a failed lookup on as "no
        // filter". The other getters throw instead.
        if (resource == null) return null;
        else return (Long) resource[0];
    }

    /**
     * get Name of excemplere from resource object array
     * @param resource 
     * @return String value of object name
     * @throws palio.PalioException 
     */
    public String getName(Object[] resource) throws PalioException {
        // A null resource throws instead of returning null.
        if (resource == null) throw new PalioException("No resource");
        else return (String) resource[1];
    }

    /**
     * get Code of excemplere from resource object array
     * @param resource 
     * @return String value of object code
     * @throws palio.PalioException 
     */
    public String getCode(Object[] resource) throws PalioException {
        if (resource == null) throw new PalioException("No resource");
        else return (String) resource[2];
    }

    /**
     * get Description of excemplere from resource object array
     * @param resource 
     * @return String value of object description
     * @throws palio.PalioException 
     */
    public String getDescription(Object[] resource) throws PalioException {
        if (resource == null) throw new PalioException("No resource");
        else return (String) resource[3];
    }

    /**
     * get Type of excemplere from resource object array
     * @param resource 
     * @return String value of object type
     * @throws palio.PalioException 
     */
    public String getType(Object[] resource) throws PalioException {
        if (resource == null) throw new PalioException("No resource");
        else return (String) resource[4];
    }

}
