/*
 * Exposes a remote evvoTix instance through the SQL and palio element connector interfaces. Most
 * methods pass their own name as an operation string, plus their arguments in order, to
 * sendRequest from RemoteConnector, and cast the reply to the declared return type. Replies
 * holding pages, objects, media, tree types, users and sessions are then bound to this connector's
 * instance with setInstance. The dedicated transaction calls pair the remote request with the
 * inherited setDedicated and unsetDedicated bookkeeping, which isTransaction and isNoTransaction
 * read back through getDedicatedConnection. URLs are screened by acceptsURL and split into host,
 * port and remote instance by parseURL.
 */
package palio.connectors;

import groovy.lang.Closure;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import palio.PalioException;
import palio.compiler.PalioCode;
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

/**
 * Реализация протокола взаимодействия с удалённым evvoTix.
 *
 * @see palio.connectors.PalioConnectable
 */
@Deprecated
class PalioConnector extends RemoteConnector implements PalioConnectable, SQLConnectableExt {

    public PalioConnector(String url, Properties properties) {
        super(url, properties);
    }

    /**
     * Identifies this connector as the PALIO kind among the SQLConnectable type constants.
     */
    public int getType() {
        return SQLConnectable.PALIO;
    }

    protected static boolean acceptsURL(String URL) {
        return URL.startsWith("netobjects://");
    }

    // Формат: netobjects://host:port/instance
    protected void parseURL(String URL) {
        String[] splitted = URL.split("[:/]");
        host = splitted[3];
        // A non-numeric port throws NumberFormatException, and a URL with fewer than six parts,
        // for example one with no instance, throws ArrayIndexOutOfBoundsException.
        port = Integer.parseInt(splitted[4]);
        remoteInstance = splitted[5];
    }

    /**
     * Each read variant sends the operation name read with the arguments in the caller's order and
     * casts the reply to LinkedList; any other reply type throws ClassCastException here, while a
     * null reply is returned as null.
     */
    public LinkedList read(String query) throws PalioException {
        return (LinkedList) (sendRequest("read", query));
    }

    public LinkedList read(String query, Object[] params) throws PalioException {
        return (LinkedList) (sendRequest("read", query, params));
    }

    public LinkedList read(String query, Object[] params, Object[] outTypeParams) throws PalioException {
        return (LinkedList) (sendRequest("read", query, params, outTypeParams));
    }

    /**
     * Without params, start, count and paramNameRowCount follow the query directly, so this
     * request carries four arguments where the params form below carries five.
     */
    public LinkedList read(String query, Long start, Integer count, String paramNameRowCount) throws PalioException {
        return (LinkedList) (sendRequest("read", query, start, count, paramNameRowCount));
    }

    public LinkedList read(String query, Object[] params, Long start, Integer count, String paramNameRowCount) throws PalioException {
        return (LinkedList) (sendRequest("read", query, params, start, count, paramNameRowCount));
    }

    public LinkedList read(String query, Object[] params, Object[] outTypeParams, Long start, Integer count, String paramNameRowCount) throws PalioException {
        return (LinkedList) (sendRequest("read", query, params, outTypeParams, start, count, paramNameRowCount));
    }

    /**
     * The primitive start and count are boxed to Long and Integer, so this request carries the
     * same argument types as the Long and Integer overload above it.
     */
    public LinkedList read(String query, Object[] params, Object[] outTypeParams, long start, int count, String paramNameRowCount) throws PalioException {
        return (LinkedList) sendRequest("read", query, params, outTypeParams, start, count, paramNameRowCount);
    }

    /**
     * The readAsMaps family mirrors read argument for argument and differs only in the operation
     * name it sends; the elements inside the returned LinkedList are not checked here.
     */
    public LinkedList readAsMaps(String query) throws PalioException {
        return (LinkedList) (sendRequest("readAsMaps", query));
    }

    public LinkedList readAsMaps(String query, Object[] params) throws PalioException {
        return (LinkedList) (sendRequest("readAsMaps", query, params));
    }

    public LinkedList readAsMaps(String query, Object[] params, Object[] outTypeParams) throws PalioException {
        return (LinkedList) (sendRequest("readAsMaps", query, params, outTypeParams));
    }

    public LinkedList readAsMaps(String query, Long start, Integer count, String paramNameRowCount) throws PalioException {
        return (LinkedList) (sendRequest("readAsMaps", query, start, count, paramNameRowCount));
    }

    public LinkedList readAsMaps(String query, Object[] params, Long start, Integer count, String paramNameRowCount) throws PalioException {
        return (LinkedList) (sendRequest("readAsMaps", query, params, start, count, paramNameRowCount));
    }

    public LinkedList readAsMaps(String query, Object[] params, Object[] outTypeParams, Long start, Integer count, String paramNameRowCount) throws PalioException {
        return (LinkedList) (sendRequest("readAsMaps", query, params, outTypeParams, start, count, paramNameRowCount));
    }

    public void read(String rowParamName, String query, PalioCode code) throws PalioException {
        throw new PalioException(nameForLog, new Exception("Method Not Implemented"), fileErrorLog);
    }

    public void read(String rowParamName, String query, Object[] params, PalioCode code) throws PalioException {
        throw new PalioException(nameForLog, new Exception("Method Not Implemented"), fileErrorLog);
    }

    public void read(String rowParamName, String query, Object[] params, Object[] outTypeParams, PalioCode code) throws PalioException {
        throw new PalioException(nameForLog, new Exception("Method Not Implemented"), fileErrorLog);
    }

    public void read(String rowParamName, String query, Long start, Integer count, PalioCode code) throws PalioException {
        throw new PalioException(nameForLog, new Exception("Method Not Implemented"), fileErrorLog);
    }

    public void read(String rowParamName, String query, Object[] params, Long start, Integer count, PalioCode code) throws PalioException {
        throw new PalioException(nameForLog, new Exception("Method Not Implemented"), fileErrorLog);
    }

    public void read(String query, Closure code) throws PalioException {
        throw new PalioException(nameForLog, new Exception("Method Not Implemented"), fileErrorLog);
    }

    public void read(String query, Object[] params, Closure code) throws PalioException {
        throw new PalioException(nameForLog, new Exception("Method Not Implemented"), fileErrorLog);
    }

    public void read(String query, Object[] params, Object[] outTypeParams, Closure code) throws PalioException {
        throw new PalioException(nameForLog, new Exception("Method Not Implemented"), fileErrorLog);
    }

    public void read(String query, Long start, Integer count, Closure code) throws PalioException {
        throw new PalioException(nameForLog, new Exception("Method Not Implemented"), fileErrorLog);
    }

    public void read(String query, Object[] params, Long start, Integer count, Closure code) throws PalioException {
        throw new PalioException(nameForLog, new Exception("Method Not Implemented"), fileErrorLog);
    }

    public int fastRead(SQLConnectable.QueryReader reader, String query, Object[] params) throws PalioException {
        throw new PalioException(nameForLog, new Exception("Method Not Implemented"), fileErrorLog);
    }

    /**
     * readLine casts a single row reply to Object[]; a null reply passes through the cast as null.
     */
    public Object[] readLine(String query) throws PalioException {
        return (Object[]) (sendRequest("readLine", query));
    }

    public Object[] readLine(String query, Object[] params) throws PalioException {
        return (Object[]) (sendRequest("readLine", query, params));
    }

    public Object[] readLine(String query, Object[] params, Object[] outTypeParams) throws PalioException {
        return (Object[]) (sendRequest("readLine", query, params, outTypeParams));
    }

    /**
     * Same as readLine, but the row reply is cast to HashMap without any check of key or value
     * types.
     */
    public HashMap readLineAsMap(String query) throws PalioException {
        return (HashMap) (sendRequest("readLineAsMap", query));
    }

    public HashMap readLineAsMap(String query, Object[] params) throws PalioException {
        return (HashMap) (sendRequest("readLineAsMap", query, params));
    }

    public HashMap readLineAsMap(String query, Object[] params, Object[] outTypeParams) throws PalioException {
        return (HashMap) (sendRequest("readLineAsMap", query, params, outTypeParams));
    }

    /**
     * The reply is cast to Integer; a null reply is returned as null rather than unboxed.
     */
    public Integer write(String query) throws PalioException {
        return (Integer) sendRequest("write", query);
    }

    public Integer write(String query, Object[] params) throws PalioException {
        return (Integer) (sendRequest("write", query, params));
    }

    /**
     * Wrapping queries in a one-element array keeps the whole batch as a single request argument
     * instead of one argument per query. The reply must be an Integer[] exactly, since an Object[]
     * holding Integers fails the cast.
     */
    public Integer[] write(Object[] queries) throws PalioException {
        return (Integer[]) (sendRequest("write", new Object[]{queries}));
    }

    public void dedicatedStart() throws PalioException {
        // The local dedicated state is set before the remote request is sent, so a failing request
        // leaves that step already done, and dedicatedStop is what clears it.
        setDedicated("Transaction START");
        sendRequest("dedicatedStart");
    }

    public void dedicatedStop() throws PalioException {
        try {
            // The finally block makes unsetDedicated run even when the remote stop request throws,
            // so the local state is cleared after a failed stop while the exception still
            // propagates.
            sendRequest("dedicatedStop");
        } finally {
            unsetDedicated("Transaction STOP");
        }
    }

    public void dedicatedCommit() throws PalioException {
        // The trace line is logged only after sendRequest returns normally and only when
        // traceWrite is on, so a failed commit leaves no COMMIT entry.
        sendRequest("dedicatedCommit");

        if (traceWrite) {
            log("Transaction COMMIT");
        }
    }

    public void dedicatedRollback() throws PalioException {
        // Same ordering as dedicatedCommit: a rollback request that throws is not logged.
        sendRequest("dedicatedRollback");

        if (traceWrite) {
            log("Transaction ROLLBACK");
        }
    }

    /**
     * Unlike dedicatedStart, transactionStart and transactionStop only send the request and touch
     * no local dedicated state, so they do not change what isTransaction reports.
     */
    public void transactionStart() throws PalioException {
        sendRequest("transactionStart");
    }

    public void transactionStop() throws PalioException {
        sendRequest("transactionStop");
    }

    public boolean isTransaction() {
        // Transaction state comes from the inherited dedicated connection, not from a remote
        // request; isNoTransaction is its exact negation.
        return (getDedicatedConnection() != null);
    }

    public boolean isNoTransaction() {
        return (getDedicatedConnection() == null);
    }

    public void commit() throws PalioException {
        sendRequest("commit");
    }

    public void rollback() throws PalioException {
        sendRequest("rollback");
    }

    public boolean needWriteLob() throws PalioException {
        // The Boolean reply is unboxed to boolean, so a null reply throws NullPointerException.
        return (Boolean) (sendRequest("needWriteLob"));
    }

    public void writeLob(String selectLob, Object body) throws PalioException {
        // The body is forwarded unchanged after the select statement; the three-argument form
        // below adds selectParams between them.
        sendRequest("writeLob", selectLob, body);
    }

    public void writeLob(String selectLob, Object[] selectParams, Object body) throws PalioException {
        sendRequest("writeLob", selectLob, selectParams, body);
    }

    /**
     * executePL_SQL, executeFunction and executeProcedure all forward query, params and the out
     * specification in that order; only executeFunction returns the raw reply without a cast.
     */
    public Object[] executePL_SQL(String query, Object[] params, Object[] outNrParams) throws PalioException {
        return (Object[]) (sendRequest("executePL_SQL", query, params, outNrParams));
    }

    public Object executeFunction(String query, Object[] params, String outType) throws PalioException {
        return sendRequest("executeFunction", query, params, outType);
    }

    public Object[] executeProcedure(String query, Object[] params, Object[] outTypeParams) throws PalioException {
        return (Object[]) (sendRequest("executeProcedure", query, params, outTypeParams));
    }

    public Long getSequence(String sequenceName) throws PalioException {
        return (Long) (sendRequest("getSequence", sequenceName));
    }

    public PTreeType getTreeType(Long ID) throws PalioException {
        // The received tree type is bound to this connector's instance before it is returned; a
        // null reply throws NullPointerException at setInstance.
        PTreeType obj = (PTreeType) (sendRequest("getTreeType", ID));
        obj.setInstance(instance);
        return obj;
    }

    public Collection getAllPages() throws PalioException {
        // Each element is cast to PPage and bound to this connector's instance in place, so the
        // received collection itself is returned; an element of another type throws
        // ClassCastException partway through, leaving the earlier elements already bound.
        Collection pages = (Collection) (sendRequest("getAllPages"));

        for (Iterator iterator = pages.iterator(); iterator.hasNext();) {
            ((PPage) (iterator.next())).setInstance(instance);
        }
        return pages;
    }

    public PPage getPage(Long ID) throws PalioException {
        // getPage, getObject, getMedia, getUser and getSession follow the getTreeType pattern of
        // cast, bind to instance, return.
        PPage obj = (PPage) (sendRequest("getPage", ID));
        obj.setInstance(instance);
        return obj;
    }

    public Collection getAllObjects() throws PalioException {
        // Same binding loop as getAllPages, with elements cast to PObject.
        Collection objects = (Collection) (sendRequest("getAllObjects"));
        for (Iterator iterator = objects.iterator(); iterator.hasNext();) {
            ((PObject) (iterator.next())).setInstance(instance);
        }
        return objects;
    }

    public PObject getObject(Long ID) throws PalioException {
        PObject obj = (PObject) (sendRequest("getObject", ID));
        obj.setInstance(instance);
        return obj;
    }

    public Collection getAllMedia() throws PalioException {
        // Same binding loop again, with elements cast to PMedia.
        Collection allMedia = (Collection) (sendRequest("getAllMedia"));

        for (Iterator iterator = allMedia.iterator(); iterator.hasNext();) {
            ((PMedia) (iterator.next())).setInstance(instance);
        }
        return allMedia;
    }

    public PMedia getMedia(Long ID) throws PalioException {
        PMedia obj = (PMedia) (sendRequest("getMedia", ID));
        obj.setInstance(instance);
        return obj;
    }

    public PMimeType getMimeType(Long ID) throws PalioException {
        // Mime types, roles, privileges, regions and the getUsers collection are returned as
        // received, with no setInstance call.
        return (PMimeType) (sendRequest("getMimeType", ID));
    }

    public Collection getAllRoles() throws PalioException {
        return (Collection) (sendRequest("getAllRoles"));
    }

    public PRole getRole(Long ID) throws PalioException {
        return (PRole) (sendRequest("getRole", ID));
    }

    public PRole getRole(String name) throws PalioException {
        // This overload sends the same operation name getRole as the ID overload, so only the
        // argument's type tells the two requests apart; getPriv, getRegion and getUser work the
        // same way.
        return (PRole) (sendRequest("getRole", name));
    }

    public Collection getAllPrivs() throws PalioException {
        return (Collection) (sendRequest("getAllPrivs"));
    }

    public PPriv getPriv(Long ID) throws PalioException {
        return (PPriv) (sendRequest("getPriv", ID));
    }

    public PPriv getPriv(String name) throws PalioException {
        return (PPriv) (sendRequest("getPriv", name));
    }

    public LinkedList getRolesRegionsForUser(Long userID) throws PalioException {
        return (LinkedList) (sendRequest("getRolesRegionsForUser", userID));
    }

    public PRegion getRegion(Long ID) throws PalioException {
        return (PRegion) (sendRequest("getRegion", ID));
    }

    public PRegion getRegion(String name) throws PalioException {
        return (PRegion) (sendRequest("getRegion", name));
    }

    public PUser getUser(Long ID) throws PalioException {
        PUser obj = (PUser) (sendRequest("getUser", ID));
        obj.setInstance(instance);
        return obj;
    }

    public PUser getUser(String name) throws PalioException {
        PUser obj = (PUser) (sendRequest("getUser", name));
        obj.setInstance(instance);
        return obj;
    }

    public Collection getUsers() throws PalioException {
        // Unlike getUser, the users in this collection are not bound to the instance here.
        return (Collection) (sendRequest("getUsers"));
    }

    public void addUser(Long Id, String name, byte[] password, Date expireDate, Long expireSessions, Long sessionTimeout) throws PalioException {
        // The password goes out as the given byte array in the same request as the expiry
        // settings, with no change made to it here.
        sendRequest("addUser", Id, name, password, expireDate, expireSessions, sessionTimeout);
    }

    public void updateUser(Long Id, String field, Object value) throws PalioException {
        // field names the user attribute to change and value is sent as given; no check of the
        // field name or of the value's type is made here.
        sendRequest("updateUser", Id, field, value);
    }

    public void addRoleToUser(Long userID, Long roleID, Long regionID, Date expireDate) throws PalioException {
        sendRequest("addRoleToUser", userID, roleID, regionID, expireDate);
    }

    public void removeRoleFromUser(Long userID, Long roleID, Long regionID) throws PalioException {
        sendRequest("removeRoleFromUser", userID, roleID, regionID);
    }

    public void removeUser(Long userID) throws PalioException {
        sendRequest("removeUser", userID);
    }

    public void lockUser(Long userID) throws PalioException {
        sendRequest("lockUser", userID);
    }

    public void unlockUser(Long userID) throws PalioException {
        sendRequest("unlockUser", userID);
    }

    public PSession getSession(Long ID) throws PalioException {
        PSession obj = (PSession) (sendRequest("getSession", ID));
        obj.setInstance(instance);
        return obj;
    }

    public void putSession(PSession session) throws PalioException {
        sendRequest("putSession", session);
    }

    public int loadSessions() throws PalioException {
        // The Integer reply is unboxed to int, so a null reply throws NullPointerException.
        return (Integer) (sendRequest("loadSessions"));
    }

    public void activateSession(PSession session, Long pageID, String params) throws PalioException {
        sendRequest("activateSession", session, pageID, params);
    }

    public void setUserSession(PSession session) throws PalioException {
        sendRequest("setUserSession", session);
    }

    public void setSessionRegion(PSession session) throws PalioException {
        sendRequest("setSessionRegion", session);
    }

    public void closeSession(PSession session) throws PalioException {
        sendRequest("closeSession", session);
    }

    public void addSessionParam(PSession session, String name, Object value) throws PalioException {
        sendRequest("addSessionParam", session, name, value);
    }

    public void updateSessionParam(PSession session, String name, Object value) throws PalioException {
        sendRequest("updateSessionParam", session, name, value);
    }

    public Long getFreeSessionID() throws PalioException {
        // getFreeSessionID and the other getFree...ID methods return the Long reply of their
        // request as is, passing null through.
        return (Long) (sendRequest("getFreeSessionID"));
    }

    public Long getFreeUserID() throws PalioException {
        return (Long) (sendRequest("getFreeUserID"));
    }

    public void visitingPage(Long pageID, Long visitedCount, Date lastVisited) throws PalioException {
        sendRequest("visitingPage", pageID, visitedCount, lastVisited);
    }

    public LinkedList getRolesList() throws PalioException {
        return (LinkedList) (sendRequest("getRolesList"));
    }

    public Long getFreeRoleID() throws PalioException {
        return (Long) (sendRequest("getFreeRoleID"));
    }

    public void createRole(Long ID, String name, String displayName, String description) throws PalioException {
        // Delegates with a null parentID, so the request always carries five arguments, like the
        // full createRole form.
        createRole(ID, name, displayName, description, null);
    }

    public void createRole(Long ID, String name, String displayName, String description, Long parentID) throws PalioException {
        sendRequest("createRole", ID, name, displayName, description, parentID);
    }

    public void updateRole(Long ID, String name, String displayName, String description, Long parentID) throws PalioException {
        sendRequest("updateRole", ID, name, displayName, description, parentID);
    }

    public void deleteRole(Long ID) throws PalioException {
        sendRequest("deleteRole", ID);

    }

    public LinkedList getPrivsList() throws PalioException {
        return (LinkedList) (sendRequest("getPrivsList"));
    }

    public LinkedList getRolePrivs(Long roleID) throws PalioException {
        return (LinkedList) (sendRequest("getRolePrivs", roleID));
    }

    public Long getFreePrivID() throws PalioException {
        return (Long) (sendRequest("getFreePrivID"));
    }

    public void createPriv(Long ID, Long typeID, String name, String code, String description) throws PalioException {
        sendRequest("createPriv", ID, typeID, name, code, description);

    }

    public void deletePriv(Long ID) throws PalioException {
        sendRequest("deletePriv", ID);
    }

    public void addPrivToRole(Long roleID, Long privID) throws PalioException {
        sendRequest("addPrivToRole", roleID, privID);
    }

    public void remPrivFromRole(Long roleID, Long privID) throws PalioException {
        sendRequest("remPrivFromRole", roleID, privID);
    }

    public void addAccessPrivToPage(Long privID, Long pageID) throws PalioException {
        sendRequest("addAccessPrivToPage", privID, pageID);
    }

    public void delAccessPrivFromPage(Long privID, Long pageID) throws PalioException {
        sendRequest("delAccessPrivFromPage", privID, pageID);
    }

    public Long getFreeRegionID() throws PalioException {
        return (Long) (sendRequest("getFreeRegionID"));
    }

    public void createRegion(Long ID, String name, String displayName, Long parent) throws PalioException {
        sendRequest("createRegion", ID, name, displayName, parent);
    }

    public void deleteRegion(Long ID) throws PalioException {
        sendRequest("deleteRegion", ID);
    }

    public void putMedia(PMedia media) throws PalioException {
        sendRequest("putMedia", media);
    }

    public void putObject(PObject object) throws PalioException {
        sendRequest("putObject", object);
    }

    public void updateDatabase(Properties configProperties) throws PalioException {
        // The whole Properties object travels as one request argument.
        sendRequest("updateDatabase", configProperties);
    }

    public Properties loadConfig() throws PalioException {
        return (Properties) (sendRequest("loadConfig"));
    }

    public void setConfig(String name, String value) throws PalioException {
        sendRequest("setConfig", name, value);
    }

    public DatabaseMetaData getMetaData() throws PalioException {
        throw new PalioException("Not implemented");
    }

    public ResultSet getResultSet() throws PalioException {
        throw new PalioException("Not implemented");
    }

    public ResultSetMetaData getResultSetMetaData() throws PalioException {
        throw new PalioException("Not implemented");
    }

    public LinkedList read(String query, Object[] params, Object[] outTypeParams, Long start, Long count, String paramNameRowCount) throws PalioException {
        // This overload sends count as a Long, unlike the Integer-count form, so requests under
        // the same operation name read can carry either type.
        return (LinkedList) (sendRequest("read", query, params, outTypeParams, start, count, paramNameRowCount));
    }

    public LinkedList readAsMaps(String query, Object[] params, Object[] outTypeParams, Long start, Long count, String paramNameRowCount) throws PalioException {
        // The Long-count counterpart for readAsMaps, following the same pattern as the read
        // overload above.
        return (LinkedList) (sendRequest("readAsMaps", query, params, outTypeParams, start, count, paramNameRowCount));
    }

    public void read(String rowParamName, String query, Object[] params, Object[] outTypeParams, Long start, Long count, PalioCode code) throws PalioException {
        // The code object is sent as the last request argument after the paging values, and the
        // reply is discarded, so this method has no result to give back.
        sendRequest("read", rowParamName, query, params, outTypeParams, start, count, code);

    }

    public void read(String query, Object[] params, Object[] outTypeParams, Long start, Long count, Closure code) throws PalioException {
        // Same as the form above without rowParamName, with the Closure sent as the last argument.
        sendRequest("read", query, params, outTypeParams, start, count, code);
    }

}
