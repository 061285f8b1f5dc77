/*
 * Maps the database's P_ tables to pelements objects and back. Readers build pages, objects,
 * media, privileges, roles, regions, users and sessions from rows returned by the inherited read,
 * readLine and fastRead, so each select's column order must match the casts after it. Writers send
 * parameterised statements through write, or, when needWriteLob is true, insert a row and then
 * fill its LOB with writeLob on a dedicated connection. sessionQuery and headersQuery share one
 * session column layout, extended by header columns the instance supplies. updateDatabase and
 * createOrUpdateDatabaseForModule raise the schema to a target version through fixed steps and
 * then script factories.
 */
package palio.connectors;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;

import palio.Constants;
import palio.Instance;
import palio.Logger;
import palio.Messages;
import palio.PalioException;
import palio.Utils;
import palio.Version;
import palio.config.ConfigurationUtils;
import palio.connectors.schema.AutomaticScriptFactory;
import palio.connectors.schema.AutomaticScriptGenerator;
import palio.connectors.schema.ConstraintType;
import palio.connectors.schema.DatabaseSchema;
import palio.connectors.schema.SQLBatch;
import palio.connectors.schema.ScriptGenerationConfiguration;
import palio.connectors.schema.Table;
import palio.connectors.schema.TableColumnDataType;
import palio.connectors.schema.factories.DesignerScriptFactory;
import palio.connectors.schema.factories.PalioConfigScriptFactory;
import palio.connectors.schema.factories.PalioScriptFactory;
import palio.connectors.schema.factories.StandardTableFactory;
import palio.connectors.schema.generators.AbstractSQLGenerator;
import palio.connectors.schema.generators.PostgreSQLGenerator;
import palio.modules.Util;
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

import pl.com.torn.evvotix.util.VersionUtils;

import torn.omea.utils.JavaUtils;

public abstract class SQLPalioConnector extends SQLConnector
    implements PalioConnectable, Constants {

    /**
     * Parsed once in the constructor from the "UTF-8" property. It is passed to the script
     * factories by updateDatabase and createOrUpdateDatabaseForModule, while createDatabase always
     * passes true instead.
     */
    protected boolean utf8DB;

    /** generator zapytań SQL w zależności od bazy danych */
    private AbstractSQLGenerator generator;


    /**
     * The generator decides the SQL dialect of every DDL statement built in updateDatabase.
     * Subclasses can replace it later through setGenerator, and the replacement only affects
     * statements generated after the call.
     */
    public SQLPalioConnector(String url, Properties properties, AbstractSQLGenerator generator) {
        super(url, properties);
        this.generator = generator;
        this.utf8DB = ConfigurationUtils.parseBoolean(properties.getProperty("UTF-8"));
    }
    
    public AbstractSQLGenerator getGenerator() {
        return generator;
    }

    /**
     * Protected so a subclass can pick a different dialect after calling the super constructor.
     * Scripts already built keep the generator that was active when they were generated.
     */
    protected void setGenerator(final AbstractSQLGenerator generator) {
        this.generator = generator;
    }

    /** The last ID handed out by getSequence for each database URL and table, by any connector on it. */
    private static final Map<String, Long> lastIDs = new HashMap<String, Long>();

    /**
     * The ID that max(ID)+1 gave for <code>table</code>, moved past the last one handed out for it
     * (not inserted yet), so two callers that ask before either inserts get distinct IDs, also
     * through two connectors on one database.
     */
    protected long nextNotHandedOut(String table, long id) {
        // Locking the static map makes the read, compare and put one atomic step for every
        // connector in the JVM, not just for this instance.
        synchronized (lastIDs) {
            // The key joins the database URL and the table name with a space, so two databases
            // never share a counter. Example: max(ID)+1 gives 10 and the last ID handed out was
            // 12, so this returns 13 and stores 13. If max(ID)+1 gives 20, it returns 20 and
            // stores 20.
            Long last = lastIDs.get(url + ' ' + table);
            if (last != null && last >= id) id = last + 1;
            lastIDs.put(url + ' ' + table, id);
        }
        return id;
    }

    /**
     * Zwraca obiekt <code>PTreeType</code> o wskazanym identyfikatorze.
     * @param ID identyfikator drzewa.
     * @exception PalioException gdy drzewo nie istnieje lub wystąpił błąd odczytu
     */
    @Override
    public PTreeType getTreeType (Long ID) throws PalioException {

        // readLine returns null when no row matches, and only then is the exception below thrown.
        // The three columns map to row[0..2] in the order of the select.
        Object[] row = readLine(
        "select PARENT_ID, NAME, CODE from P_TREE_TYPES where id=? ",
        new Object[] {ID});
        if(row != null)
            return new PTreeType(instance, ID, (Long)row[0], (String)row[1], (String)row[2]);

        // The message starts with nameForLog, so the log shows which connector failed, and it
        // carries the requested ID.
        throw new PalioException(nameForLog + ' '
                                 + Messages.getLabel("Error.NoTreeType"), ID);
    }

    @Override
    public Collection getAllPages () throws PalioException {
        // Loads every page in two passes. The first builds an ID-to-page map from P_PAGES, and the
        // second attaches access privileges from P_PAGES_PRIVS through that map.
        String query = "select ID, P_TREE_TYPE_ID, P_MIME_TYPE_ID, P_OBJECT_ID_HEADER, "
                + "P_OBJECT_ID_BODY, NAME, CODE, IS_PROTECTED, REQ_UNIQUE_ID, IS_BINARY, NO_CHECKSUM, "
                + "LANG_CATEGORY_CODE from P_PAGES";
        List rows = read(query);
        HashMap idToPages = new HashMap(rows.size());

        // One list object is created here and handed to every page built in this loop. Privileges
        // are then added to each page through addAccessPriv.
        LinkedList sharedEmptyList = new LinkedList();
        for(Object aRow : rows) {
            Object row[] = (Object[]) aRow;
            Long id = (Long) row[0];
            // The map key is row[0] as a Long. The lookup in the privilege pass only finds a page
            // if that pass also returns a Long with the same value. The script slots stay null and
            // the authorize script ID is set to LONG_ZERO. The five flag columns, row[7] to
            // row[11], are turned into booleans by Utils.getBoolean.
            idToPages.put(id, new PPage(
                    instance,
                    id,
                    (Long) row[1],// parent id
                    (Long) row[2],// mime id
                    (Long) row[3],// obj header id
                    (Long) row[4],// obj body id
                    null,// start script
                    null,// stop script
                    null,// init script
                    Constants.LONG_ZERO,// authorize script id
                    (String) row[5],// name
                    (String) row[6],// code
                    Utils.getBoolean((String) row[7]), // protected page
                    Utils.getBoolean((String) row[8]), // req unique id
                    Utils.getBoolean((String) row[9]), // binary page
                    Utils.getBoolean((String) row[10]), // no checksum
                    Utils.getBoolean((String) row[11]), // with lang category
                    sharedEmptyList));
        }
        // Empties the first result before the variable is reused for the privilege query.
        rows.clear();

        query = "select P_PAGE_ID, P_PRIV_ID from P_PAGES_PRIVS";
        rows = read(query);
        for(Object aRow : rows) {
            Object row[] = (Object[]) aRow;
            // row[0] is the page ID and row[1] the privilege ID, matching the order of the select
            // above.
            PPage page = (PPage)idToPages.get(row[0]);
            // If any privilege row names a page that was not loaded, the whole load fails. No
            // partial collection is returned.
            if(page == null)
                throw new PalioException(nameForLog + ' '
                                         + "Niesp\u00f3jno\u015b\u0107 stron i przywileji");
            page.addAccessPriv((Long)row[1]);
        }
        rows.clear();

        // Returns the map's value view, so the order of the pages is not defined.
        return idToPages.values();
    }

    @Override
    public PPage getPage (Long ID) throws PalioException {
        // The select has no ID column, so every index is one lower than in getAllPages. For
        // example, IS_PROTECTED is row[6] here and row[7] there.
        String query = "select P_TREE_TYPE_ID, P_MIME_TYPE_ID, P_OBJECT_ID_HEADER, "
                + "P_OBJECT_ID_BODY, NAME, CODE, "
                + "IS_PROTECTED, REQ_UNIQUE_ID, IS_BINARY, NO_CHECKSUM, LANG_CATEGORY_CODE "
                + "from P_PAGES where id=? ";
        Object[] row = readLine(query,new Object[] {ID});
        if(row != null) {
            // A second query fetches the page's privileges. Its result is passed to the PPage
            // constructor as it is, instead of being added entry by entry as getAllPages does.
            LinkedList privs = read(
              "select P_PRIV_ID from P_PAGES_PRIVS where P_PAGE_ID=? ",
             new Object[] {ID});

            return new PPage(instance,
                             ID,
                             (Long)row[0], // parent id
                             (Long)row[1], // mime id
                             (Long)row[2], // obj header id
                             (Long)row[3], // obj body id
                             null, // start script
                             null, // stop script
                             null, // init script
                             Constants.LONG_ZERO,// authorize script id
                             (String)row[4], // name
                             (String)row[5], // code
                             Utils.getBoolean((String) row[6]), // protected page
                             Utils.getBoolean((String) row[7]), // req unique id
                             Utils.getBoolean((String) row[8]), // binary page
                             Utils.getBoolean((String) row[9]), // no checksum
                             Utils.getBoolean((String) row[10]), // with lang category
                             privs);
        }
        throw new PalioException(nameForLog + ' '
                                 + Messages.getLabel("Error.NoPage"), ID);
    }
    
    /**
     * Pobiera kolekcję wszystkich obiektów
     */
    @Override
    public Collection getAllObjects () throws PalioException {
        // Objects go into a HashSet, so the result has no defined order. The constructor order
        // differs from the select order, and the mapping is by index below.
        String query = "select ID, P_TREE_TYPE_ID, NAME, TAG, DESCRIPTION, "
                + "COMPRESSION, CODE, TYPE_ID, COMPATIBLE, CREATED, LAST_UPDATED from P_OBJECTS";
        LinkedList rows = read(query);
        HashSet objects = new HashSet (rows.size());
        for(Iterator i = rows.iterator(); i.hasNext();) {
            Object[] row = (Object[]) i.next();
            // CREATED (row[9]) and LAST_UPDATED (row[10]) are the third and fourth arguments. CODE
            // (row[6]) comes before COMPRESSION (row[5]), which becomes a boolean. TYPE_ID
            // (row[7]) and COMPATIBLE (row[8]) come last.
            objects.add(new PObject(instance,
                                    (Long)row[0],
                                    (Long)row[1],
                                    (Date)row[9],
                                    (Date)row[10],
                                    (String)row[2],
                                    (String)row[3],
                                    (String)row[4],
                                    (String)row[6],
                                    Utils.getBoolean((String)row[5]),
                                    (Long)row[7],
                                    (Long)row[8]));
        }
        rows.clear();
        return objects;
    }

    @Override
    public PObject getObject (Long ID) throws PalioException {
        // Same mapping as getAllObjects, shifted down by one because ID is not selected.
        String query = "select P_TREE_TYPE_ID, NAME, TAG, DESCRIPTION, "
                + "COMPRESSION, CODE, TYPE_ID, COMPATIBLE, CREATED, LAST_UPDATED from P_OBJECTS where ID=? ";
        Object[] row = readLine(query,new Object[] {ID});
        if(row != null) {
            return new PObject(instance,
                               ID,
                               (Long)row[0],
                               (Date)row[8],
                               (Date)row[9],
                               (String)row[1],
                               (String)row[2],
                               (String)row[3],
                               (String)row[5],
                               Utils.getBoolean((String)row[4]),
                               (Long)row[6],
                               (Long)row[7]);
        }
        throw new PalioException(nameForLog + ' '
                                 + Messages.getLabel("Error.NoObject"), ID);
    }

    @Override
    public Collection getAllMedia () throws PalioException {
        // CONTENT is read as a byte array for every media row, so the whole stored content of
        // P_MEDIA is held in memory at once. AS_ATTACHMENT and NO_CHECKSUM become booleans.
        String query = "select ID, P_TREE_TYPE_ID, P_MIME_TYPE_ID, NAME, "
                + "FILE_NAME, AS_ATTACHMENT, LAST_UPDATED, DOC_SIZE, CONTENT, "
                + "DESCRIPTION, NO_CHECKSUM from P_MEDIA";
        LinkedList rows = read(query);
        HashSet media = new HashSet(rows.size());
        for(Iterator i = rows.iterator(); i.hasNext();) {
            Object[] row = (Object[]) i.next();
            media.add(new PMedia(instance,
                                 (Long)row[0],
                                 (Long)row[1],
                                 (Long)row[2],
                                 (String)row[3],
                                 (String)row[4],
                                 Utils.getBoolean((String)row[5]),
                                 (Date)row[6],
                                 (Long)row[7],
                                 (byte[])row[8],
                                 (String)row[9],
                                 Utils.getBoolean((String)row[10])));
        }
        rows.clear();
        return media;
    }

    @Override
    public PMedia getMedia (Long ID) throws PalioException {
        // Same mapping as getAllMedia, shifted down by one because ID is not selected. CONTENT is
        // row[7] here.
        String query = "select P_TREE_TYPE_ID, P_MIME_TYPE_ID, NAME, "
                + "FILE_NAME, AS_ATTACHMENT, LAST_UPDATED, DOC_SIZE, CONTENT, DESCRIPTION, NO_CHECKSUM from P_MEDIA where ID=? ";
        Object[] row = readLine(query,new Object[] {ID});
        if(row != null) {
                return new PMedia(instance,
                                  ID,
                                  (Long)row[0],
                                  (Long)row[1],
                                  (String)row[2],
                                  (String)row[3],
                                  Utils.getBoolean((String)row[4]),
                                  (Date)row[5],
                                  (Long)row[6],
                                  (byte[])row[7],
                                  (String)row[8],
                                  Utils.getBoolean((String)row[9]));
        }
        throw new PalioException(nameForLog + ' '
                                 + Messages.getLabel("Error.NoMedia"), ID);
    }

    @Override
    public PMimeType getMimeType (Long ID) throws PalioException {
        // Two columns, NAME and VALUE, become the second and third constructor arguments. The
        // requested ID is the first.
        String query = "select NAME, VALUE from P_MIME_TYPES where ID=? ";
        Object[] row = readLine(query,new Object[] {ID});
        if(row != null) {
            return new PMimeType(ID, (String)row[0], (String)row[1]);
        }
        throw new PalioException(nameForLog + ' '
                                 + Messages.getLabel("Error.NoMimeType"), ID);
    }

    @Override
    public Collection getAllPrivs () throws PalioException {
        // Builds one PPriv per row from all five columns, in select order, into a HashSet.
        String query = "select ID, P_TREE_TYPE_ID, NAME, CODE, DESCRIPTION from P_PRIVS";
        LinkedList rows = read(query);
        HashSet privs = new HashSet (rows.size());
        for(Iterator i = rows.iterator(); i.hasNext();) {
            Object[] row = (Object[]) i.next();
            privs.add(new PPriv((Long)row[0],
                                (Long)row[1],
                                (String)row[2],
                                (String)row[3],
                                (String)row[4]));
        }
        rows.clear();
        return privs;
    }

    @Override
    public PPriv getPriv (Long ID) throws PalioException {
        // The ID is part of the query text, so readLine is called without parameters. Missing rows
        // lead to the exception below.
        Object[] row = readLine(
                        "select P_TREE_TYPE_ID, NAME, CODE, DESCRIPTION "
                        + "from P_PRIVS where ID=" + ID);
        if(row != null) {
                return new PPriv(ID,
                                 (Long)row[0],
                                 (String)row[1],
                                 (String)row[2],
                                 (String)row[3]);
        }
        throw new PalioException(nameForLog + ' '
                                 + Messages.getLabel("Error.NoPriv"), ID);
    }

    /**
     * Pobiera obiekt PPriv na podstawie kodu przywileju.
     */
    @Override
    public PPriv getPriv (String name) throws PalioException {
        // Matches on the CODE column, not on NAME. When no row matches, the exception carries the
        // value passed in.
        Object[] row = readLine(
                        "select ID, P_TREE_TYPE_ID, CODE, DESCRIPTION "
                        + "from P_PRIVS where CODE=?", new Object[]{name});
        if(row != null) {
                return new PPriv((Long)row[0], (Long)row[1], name, (String)row[2], (String)row[3]);
        }
        throw new PalioException(nameForLog + ' '
                + Messages.getLabel("Error.NoPrivName"), name);
    }

    @Override
    public Collection getAllRoles () throws PalioException {
        // Uses the same two-pass scheme as getAllPages. Roles are mapped by ID, then privilege
        // links from P_PRIVS_ROLES are attached through addPriv.
        String query = "select ID, PARENT_ID, NAME, DISPLAY_NAME, "
                + "DESCRIPTION from P_ROLES";
        LinkedList rows = read(query);
        HashMap idToRoles = new HashMap(rows.size());
        // A single list object is passed to every role built in this loop. Privileges are attached
        // afterwards with addPriv.
        LinkedList emptySharedList = new LinkedList(); // optymalizacja
        for(Iterator i = rows.iterator(); i.hasNext();) {
            Object[] row = (Object[]) i.next();
            idToRoles.put(row[0], new PRole((Long)row[0],
                                            (Long)row[1],
                                            (String)row[2],
                                            (String)row[3],
                                            (String)row[4],
                                            emptySharedList));
        }
        rows.clear();
        query = "select P_ROLE_ID, P_PRIV_ID from P_PRIVS_ROLES";
        rows = read(query);
        for(Iterator i = rows.iterator(); i.hasNext();) {
            Object[] row = (Object[]) i.next();
            // The lookup key is the role ID from P_PRIVS_ROLES. It must be the same Long value
            // that the first query returned for the role.
            PRole role = (PRole)idToRoles.get(row[0]);
            // A privilege link to a role that was not loaded aborts the whole load with a
            // PalioException.
            if(role == null)
                throw new PalioException(nameForLog + ' '
                    + "Niesp\u00f3jno\u015b\u0107 r\u00f3l i przywileji");
            role.addPriv((Long)row[1]);
        }
        rows.clear();
        return idToRoles.values();
    }

    @Override
    public PRole getRole (Long ID) throws PalioException {
        // The privileges are read only when the role exists, and the read result is passed to
        // PRole as it is.
        Object[] row = readLine("select PARENT_ID, NAME, DISPLAY_NAME, "
                        + "DESCRIPTION from P_ROLES where ID=? ",
                        new Object[] {ID});
        if(row != null) {
            LinkedList privs = read("select P_PRIV_ID from P_PRIVS_ROLES where P_ROLE_ID=? ", new Object[] {ID});
            return new PRole(ID, (Long)row[0], (String)row[1], (String)row[2], (String)row[3], privs);
        }
        throw new PalioException(nameForLog + ' '
                                 + Messages.getLabel("Error.NoRole"), ID);
    }

    @Override
    public PRole getRole (String name) throws PalioException {
        // The role is found by NAME. Its privileges are then read with the ID taken from row[0] of
        // the first query.
        Object[] row = readLine("select ID, PARENT_ID, DISPLAY_NAME, "
                        + "DESCRIPTION from P_ROLES where NAME=?", new Object[]{name});
        if(row != null) {
            LinkedList privs = read("select P_PRIV_ID from P_PRIVS_ROLES where P_ROLE_ID=? ",
                                    new Object[] {row[0]});
            return new PRole((Long)row[0], (Long)row[1], name, (String)row[2], (String)row[3], privs);
        }
        throw new PalioException(nameForLog + ' '
                                 + Messages.getLabel("Error.NoRoleName"), name);
    }

    @Override
    public PRegion getRegion (Long ID) throws PalioException {
        // Three columns give the parent ID, name and display name. The requested ID fills the
        // first slot.
        Object[] row = readLine("select PARENT_ID, NAME, DISPLAY_NAME "
                        + "from P_REGIONS where ID=? ",
                        new Object[] {ID});
        if(row != null)
            return new PRegion(ID, (Long)row[0], (String)row[1], (String)row[2]);
        throw new PalioException(nameForLog + ' '
                                 + Messages.getLabel("Error.NoRegion"), ID);
    }

    @Override
    public PRegion getRegion (String name) throws PalioException {
        // The lookup is by NAME. The given name becomes the third constructor argument, between
        // PARENT_ID and DISPLAY_NAME.
        Object[] row = readLine("select ID, PARENT_ID, DISPLAY_NAME from P_REGIONS where NAME=?",
                                new Object[]{name});
        if(row != null)
            return new PRegion((Long)row[0], (Long)row[1], name, (String)row[2]);
        throw new PalioException(nameForLog + ' '
                + Messages.getLabel("Error.NoRegionName"), name);
    }

    @Override
    public PUser getUser (Long ID) throws PalioException {
        // PASSWORD is read as raw bytes. The role and region assignments come from a second query
        // through getRolesRegionsForUser.
        Object[] row = readLine(
        "select LOGIN, PASSWORD, EXPIRE_DATE, EXPIRE_SESSIONS, MAX_SESSIONS, "
        + "SESSION_TIMEOUT, MAX_SESSION_DURAT, LAST_LOGIN, LAST_WRONG_LOGIN, STATUS, LANGUAGE "
        + "from P_USERS where ID=? ",
        new Object[] {ID});
        if(row != null)
            return new PUser(instance, ID, (String)row[0], (byte[])row[1],
                             (Date)row[2], (Long)row[3], (Long)row[4],
                             (Long)row[5], (Long)row[6], (Date)row[7],
                             (Date)row[8], (String)row[9], (String)row[10],
                             getRolesRegionsForUser(ID));
        throw new PalioException(nameForLog + ' ' 
                                 + Messages.getLabel("Error.NoUser"), ID);
    }

    @Override
    public PUser getUser (String name) throws PalioException {
        // Same row layout as getUser(Long), except ID replaces LOGIN at row[0]. The assignments
        // are looked up with that ID.
        Object[] row = readLine(
         "select ID, PASSWORD, EXPIRE_DATE, EXPIRE_SESSIONS, MAX_SESSIONS, "
         + "SESSION_TIMEOUT, MAX_SESSION_DURAT, LAST_LOGIN, LAST_WRONG_LOGIN, STATUS, LANGUAGE "
         + "from P_USERS where LOGIN=?",
         new Object[]{name});
        if(row != null)
            return new PUser(instance, (Long)row[0], name, (byte[])row[1],
                             (Date)row[2], (Long)row[3], (Long)row[4],
                             (Long)row[5], (Long)row[6], (Date)row[7],
                             (Date)row[8], (String)row[9], (String)row[10],
                             getRolesRegionsForUser((Long)row[0]));
        throw new PalioException(nameForLog + ' '
                                 + Messages.getLabel("Error.NoUser"), name);
    }

    /**
     * @return A collection of <code>(PUser)</code> objects.
     */
    @Override
    public Collection<PUser> getUsers () throws PalioException {
        // getRolesRegionsForUser runs once per user, so loading N users costs N+1 queries.
        Collection users = new HashSet();

        LinkedList rows = read(
            "select ID, PASSWORD, EXPIRE_DATE, EXPIRE_SESSIONS, MAX_SESSIONS, "
            + "SESSION_TIMEOUT, MAX_SESSION_DURAT, LAST_LOGIN, LAST_WRONG_LOGIN, STATUS, LANGUAGE, LOGIN "
            + "from P_USERS");

        ListIterator it = rows.listIterator(0);
        while(it.hasNext()) {
            Object[] row = (Object[])it.next();
            // LOGIN is selected last (row[11]) but is the third constructor argument. The other
            // columns keep their places from getUser(String).
            users.add(
                new PUser(
                    instance, 
                    (Long)row[0], 
                    (String)row[11], 
                    (byte[])row[1],
                    (Date)row[2], 
                    (Long)row[3],
                    (Long)row[4],
                    (Long)row[5],
                    (Long)row[6], 
                    (Date)row[7], // last login date
                    (Date)row[8], // last wrong login date
                    (String)row[9],
                    (String)row[10],
                    getRolesRegionsForUser((Long)row[0])));
        }
        return users;

    }

    @Override
    public LinkedList getRolesRegionsForUser(Long userID) throws PalioException {
        // Each row is role ID, region ID and expire date, in the order selected. A user with no
        // assignments gets an empty list.
        return read("select P_ROLE_ID, P_REGION_ID, EXPIRE_DATE from P_USERS_ROLES_REGIONS where P_USER_ID=? ",
                    new Object[] {userID});
    }

    @Override
    public void addUser(Long ID, String name, byte[] password, Date expireDate,
                        Long expireSessions, Long sessionTimeout)

    throws PalioException {
        // Every new user starts with status 'N', the same value unlockUser writes back. Columns
        // that are not listed are left to their database defaults.
        String query = "insert into p_users (id, status, login, password, expire_date, "
                + "expire_sessions, session_timeout) values (?, 'N', ?, ?, ?, ?, ?)";
        write(query,new Object[] {ID, name, password, expireDate,
              expireSessions, sessionTimeout});
    }

    @Override
    public void updateUser(Long ID, String field, Object value)
            throws PalioException {
        // Only the value and the ID are bound. The field name is placed into the SQL text, so it
        // must be an existing p_users column.
        StringBuilder sb = new StringBuilder(64);
        sb.append("update p_users set ").append(field).append("=? where id=?");
        write(sb.toString(),new Object[] {value, ID});
    }

    @Override
    public void addRoleToUser(Long userID, Long roleID,
                              Long regionID, Date expireDate)
    throws PalioException {
        // One row links a user, a role and a region, with an optional expire date.
        String query = "insert into p_users_roles_regions (p_user_id, p_role_id, p_region_id, expire_date) "
            + "values (?, ?, ?, ?)";
        write(query,new Object[] {userID, roleID, regionID, expireDate});
    }

    @Override
    public void removeRoleFromUser (Long userID, Long roleID,
                                    Long regionID)
    throws PalioException {
        // All three IDs must match. Any rows that duplicate the same triple are removed together.
        String query = "delete from p_users_roles_regions where p_user_id=? and p_role_id=? and p_region_id=?";
        write(query,new Object[] {userID, roleID, regionID});
    }

    /**
     * Usuwa z użytkownika wszystkie regiony dla podanej roli.
     */
    public void removeRoleFromUser(Long userID, Long roleID)
      throws PalioException {
        // Leaves out the region condition, so every region assignment of that role for the user is
        // deleted.
        String query = "delete from p_users_roles_regions where p_user_id=? and p_role_id=?";
        write(query,new Object[] {userID, roleID});
    }

    @Override
    public void removeUser(Long userID)
    throws PalioException {
        // Does not delete anything. It sets status 'D', so the row and its role assignments stay,
        // and getUser still finds the user.
        String query = "update p_users set status='D' where ID=? ";
        write(query,new Object[] {userID});
    }

    @Override
    public void lockUser(Long userID)
    throws PalioException {
        // Status 'L' marks a locked user. unlockUser sets the status back to 'N'.
        String query = "update p_users set status='L' where ID=? ";
        write(query,new Object[] {userID});
    }

    @Override
    public void unlockUser(Long userID)
    throws PalioException {
        String query = "update p_users set status='N' where ID=? ";
        write(query,new Object[] {userID});
    }

    private StringBuilder sessionQuery() {
        // Columns 0 to 7 are fixed. headersQuery starts reading header values at index 8, and
        // getSession and loadSessions read row[0] to row[7] by position.
        StringBuilder query = new StringBuilder(512)
                .append("select ID, P_USER_ID, LOGIN_DATE, LAST_ACTIVATED, LOGOUT_DATE, "
                        + "SESSION_KEY, CLIENT_IP, P_REGION_ID");
        String queryHeaders;
        // The header column text is appended directly after P_REGION_ID, so it must begin with its
        // own separator for the select to be valid.
        if ((queryHeaders = instance.getHTTPHeadersQuery()) != null) {
            query.append(queryHeaders);
        }
        // The builder ends with "where ", so every caller must append a condition before running
        // it.
        query.append(" from P_SESSIONS where ");
        return query;

    }

    /**
     * Returns null when the instance has no header map. Otherwise each header value is taken from
     * the row, so the row needs at least 8 plus the number of headers columns.
     */
    private Map<String, String> headersQuery(final Object[] row) {
        Map<String, String> headers = instance.getRequestHeaders();

        if(headers != null){
            // The copy keeps the instance's shared header map from being overwritten with one
            // session's values, and keeps its order.
            headers = new LinkedHashMap<String, String>(headers);

            // Session rows start with eight fixed columns (indices 0..7), so the headers start at
            // index 8; keep it in step with the column list in sessionQuery.
            int counter = 8;

            // Header values are filled in the instance map's order, the order in which
            // getHTTPHeadersQuery lists the appended header columns.
            for(Map.Entry<String, String> entry : headers.entrySet()){
                entry.setValue((String) row[counter++]);
            }
        }
        return headers;
    }

    /**
     * fastRead passes each row to the callback. Each parameter value is deserialised with
     * Util.serializeRead. A parameter that fails is logged and skipped, and the others still load.
     */
    private void loadSessionParams(final HashMap params, final Long sessionID) throws PalioException {
        fastRead(new QueryReader() {
            @Override
            public void read(Object row[]) throws PalioException {
                try {
                    params.put(row[0], Util.serializeRead((byte[])row[1]));
                } catch (Throwable e) {
                    // Catching Throwable means even errors from deserialisation are logged, with
                    // the session ID and the parameter name, instead of stopping the load.
                    Logger.error(instance, "PreloadSessions - loadParams, Session: " 
                                 + sessionID + ", Param: " + row[0], e);
                }
            }
        }, "select name, value from P_SESSION_PARAMS where P_SESSION_ID=" + sessionID);

    }

    @Override
    public PSession getSession(Long ID) throws PalioException {
        // Unlike the other getters, a missing session returns null instead of throwing.
        StringBuilder query = sessionQuery().append("ID=").append(ID);
        Object[] row = readLine(query.toString());
        if (row != null){
            Map<String, String> headers = headersQuery(row);
            HashMap params = new HashMap();

            // A failed parameter query is only logged, so the session is still returned with
            // whatever parameters were loaded.
            try{
                loadSessionParams(params, ID);
            }catch (Throwable e){
                Logger.error(instance, "Can't load session param ", e);
            }

            return new PSession(
                    instance, ID, (Long) row[1], (Date) row[2], (Date) row[3], (Date) row[4],
                    (String) row[5], (String) row[6], (Long) row[7], headers, params);
        }
        else
            return null;
    }

    @Override
    public void putSession(PSession s) throws PalioException {
        // The seven fixed columns are followed by the instance's header column text. The session's
        // header values are bound in its map's iteration order, so that order and count must match
        // the column text.
        StringBuilder query = new StringBuilder(512).append("insert into P_SESSIONS "
                 + "(ID, P_USER_ID, LOGIN_DATE, LAST_ACTIVATED, SESSION_KEY, CLIENT_IP, P_REGION_ID");
        // Counts the fixed columns and the index where header values begin. Example: with 2
        // headers the statement has 9 placeholders, and params[7] and params[8] hold the header
        // values.
        int paramsSize = 7;
        Map<String, String> headers = s.getHTTPHeaders();
        if (headers != null) {
            query.append(instance.getHTTPHeadersQuery());
        }
        query.append(") values (?, ?, ?, ?, ?, ?, ?");
        if (headers != null) {
            for (int i = 0; i < headers.size(); i++) {
                query.append(", ?");
            }
        }
        query.append(')');

        Object[] params = new Object[headers != null ? paramsSize + headers.size() : paramsSize];
        params[0] = s.getID();
        params[1] = s.getUserID();
        params[2] = s.getLoginDate();
        params[3] = s.getLastActivated();
        params[4] = s.getKey();
        params[5] = s.getClientIP();
        params[6] = s.getRegionID();
        
        if (headers != null) {
            Iterator iterator = headers.values().iterator();

            // Fills the slots after the seven fixed ones, one header value per placeholder, in the
            // same order as the header map.
            for (int i = paramsSize; i < params.length; i++) {
                params[i] = iterator.next();
            }
        }
        write(query.toString(), params);
    }

    @Override
    public int loadSessions() throws PalioException {
        // Reloads only sessions whose LOGOUT_DATE is still null. Each row triggers its own
        // parameter query before the session is handed to the instance, and the int that fastRead
        // returns is passed back.
        return fastRead(new QueryReader(){
            @Override
            public void read(final Object[] row) throws PalioException {
                final HashMap params = new HashMap();
                // Parameters that fail one by one are logged inside loadSessionParams. A failure
                // of the parameter query itself is not caught here.
                loadSessionParams(params, (Long) row[0]);
                instance.putSessionFromPreload(row, headersQuery(row), params);
            }
        }, sessionQuery().append("LOGOUT_DATE is null").toString());
    }
                                         
    @Override
    public void activateSession(PSession s, Long pageID, String params) 
        throws PalioException {
        // LAST_ACTIVATED is always updated. An activity row is added only when a page ID is given,
        // and it uses the same timestamp as its create date.
        write("update P_SESSIONS SET LAST_ACTIVATED=? where ID=?",
        new Object[]{s.getLastActivated(),  s.getID()});
        if(pageID != null) {
            write("insert into P_SESSION_ACTIVITY (P_Session_Id, P_Page_Id, Create_date, Params) values (?, ?, ?, ?)",
            new Object[]{s.getID(),  pageID, s.getLastActivated(), params});
        }
    }

    @Override
    public void setUserSession(PSession s) throws PalioException {
        // Writes the session's current user ID to the stored row.
        write("update P_SESSIONS SET P_USER_ID=? where ID=?",
        new Object[]{s.getUserID(),  s.getID()});
    }

    @Override
    public void setSessionRegion(PSession s) throws PalioException {
        // Writes the session's current region ID to the stored row.
        write("update P_SESSIONS SET P_REGION_ID=? where ID=?",
        new Object[]{s.getRegionID(),  s.getID()});
    }

    @Override
    public void closeSession(PSession s) throws PalioException {
        // The session row is kept, with its logout date set, so loadSessions skips it from then
        // on. Its stored parameters are then deleted.
        write("update P_SESSIONS SET LOGOUT_DATE=? where ID=?",
        new Object[]{s.getLogoutDate(),  s.getID()});
        write("delete from P_SESSION_PARAMS where P_SESSION_ID=" + s.getID());
    }

    @Override
    public void addSessionParam(PSession s, String name, Object value) throws PalioException {
        // On the LOB path, the row is first inserted with an empty BLOB. The serialised value is
        // then written into that BLOB through a locking select and committed on the dedicated
        // connection. The finally block stops the dedicated connection even when a step fails.
        try {
            if (needWriteLob()) {
                dedicatedStart();
                try {
                    write("insert into P_SESSION_PARAMS (P_SESSION_ID, NAME, VALUE) values (?, ?, EMPTY_BLOB())",
                    new Object []{s.getID(), name});
                    writeLob("select VALUE from P_SESSION_PARAMS where P_SESSION_ID=? and NAME=? for update",
                             new Object[]{s.getID(), name},
                    Util.serializeWrite(value));
                    dedicatedCommit();
                } finally {
                    dedicatedStop();
                }
            } else {
                // When no LOB handling is needed, the serialised value is bound directly in a
                // single insert.
                write("insert into P_SESSION_PARAMS (P_SESSION_ID, NAME, VALUE) values (?, ?, ?)",
                new Object []{s.getID(), name, Util.serializeWrite(value)});
            }
        } catch(Exception e) {
            // Every failure, from either path, reaches the caller as a PalioException built by
            // putException.
            throw PalioException.putException(e);
        }
    }

    @Override
    public void updateSessionParam(PSession s, String name, Object value) throws PalioException {
        try {
            if (needWriteLob()) {
                dedicatedStart();
                try {
                    // Only rewrites the LOB of an existing row. Unlike addSessionParam, nothing is
                    // inserted first.
                    writeLob("select VALUE from P_SESSION_PARAMS where P_SESSION_ID=? and NAME=? for update",
                           new Object[]{s.getID(), name},
                    Util.serializeWrite(value));
                    dedicatedCommit();
                } catch(Exception e) {
                    throw PalioException.putException(e);
                } finally {
                    dedicatedStop();
                }
            } else {
                // Without LOB handling, a plain update rewrites the value of the parameter
                // matching the session and name.
                write("update P_SESSION_PARAMS set VALUE=? where P_SESSION_ID=? and NAME=?",
                new Object []{Util.serializeWrite(value), s.getID(), name});
            }
        } catch(Exception e) {
            throw PalioException.putException(e);
        }
    }

    @Override
    public Long getFreeSessionID() throws PalioException {
        // Gets the next ID for the named sequence through the inherited getSequence. The other
        // getFree methods differ only in the sequence name.
        return getSequence("P_SESSIONS_S");
    }

    @Override
    public Long getFreeUserID() throws PalioException {
        return getSequence("P_USERS_S");
    }

    @Override
    public void visitingPage(Long pageID, Long visitedCount, Date lastVisited)
         throws PalioException {
        // Stores the count and date the caller passes in. The SQL does not increment anything, so
        // the caller must supply the new total.
        write("update P_PAGES set VISITED_COUNT=?,LAST_VISITED=? where ID=?",
        new Object []{visitedCount,lastVisited,pageID});
    }

    @Override
    public LinkedList getRolesList() throws PalioException {
        // Returns raw rows ordered by NAME, with columns in this order: ID, NAME, DISPLAY_NAME,
        // DESCRIPTION, PARENT_ID.
        String query = "select ID, NAME, DISPLAY_NAME, DESCRIPTION, PARENT_ID from P_ROLES "
                       + "order by NAME";
        return read(query);
    }

    @Override
    public Long getFreeRoleID() throws PalioException {
        return getSequence("P_ROLES_S");
    }

    @Override
    public void createRole(Long ID, String name, String displayName,
                           String description) throws PalioException {
        // Passes a null parent, so the role is created without a parent.
        createRole(ID, name, displayName, description, null);
    }

    @Override
    public void createRole(Long ID, String name, String displayName,
                           String description, Long parentID) throws PalioException {
        String query = "insert into P_ROLES(ID, PARENT_ID, NAME, DISPLAY_NAME, DESCRIPTION) values(?,?,?,?,?)";
        write(query,new Object[]{ID, parentID, name, displayName, description});
    }

    @Override
    public void updateRole(Long ID, String name, String displayName,
                           String description, Long parentID)
    throws PalioException {
        // All four columns are overwritten, so a null argument clears the stored value.
        String query = "update P_ROLES set PARENT_ID=?, NAME=?, DISPLAY_NAME=?, DESCRIPTION=? where ID = ?";
        write(query,new Object[]{parentID, name, displayName, description, ID});
    }

    @Override
    public void deleteRole(Long ID) throws PalioException {
        // User assignments for the role are deleted first, so no P_USERS_ROLES_REGIONS row is left
        // naming the role that is removed next.
        String query = "delete from P_USERS_ROLES_REGIONS where p_role_id=?";
        write(query,new Object[]{ID});
        query = "delete from P_ROLES where id=?";
        write(query,new Object[]{ID});
    }

    @Override
    public LinkedList getPrivsList() throws PalioException {
        String query = "select id, name, description from P_PRIVS "
                       + "order by name";
        return read(query);
    }

    @Override
    public LinkedList getRolePrivs(Long roleID) throws PalioException {
        // The subquery limits the privileges to those linked to the role in P_PRIVS_ROLES. Rows
        // are id, name and description, ordered by name.
        String query = "select id, name, description from P_PRIVS "
                       + "where id in (select p_priv_id from P_PRIVS_ROLES "
                       + "where p_role_id=?) order by name";
        return read(query,new Object[]{roleID});
    }

    @Override
    public Long getFreePrivID() throws PalioException {
        return getSequence("P_PRIVS_S");
    }

    @Override
    public void createPriv(Long ID, Long typeID, String name,
                           String code, String description)
    throws PalioException {
        // All five columns are bound in the order listed, with the tree type as the second one.
        String query = "insert into P_PRIVS(id, p_tree_type_id, name, code, description) values (?,?,?,?,?)";
        write(query,new Object[]{ID,typeID,name,code,description});
    }

    @Override
    public void deletePriv(Long ID) throws PalioException {
        String query = "delete from P_PRIVS where id=?";
        write(query,new Object[]{ID});
    }

    @Override
    public void addPrivToRole(Long roleID, Long privID) throws PalioException {
        // Adds one link row. Adding the same pair twice depends on the table's constraints.
        String query = "insert into P_PRIVS_ROLES(p_role_id, p_priv_id) values(?,?)";
        write(query,new Object[]{roleID, privID});
    }

    @Override
    public void remPrivFromRole(Long roleID, Long privID) throws PalioException {
        // Deletes the link for the given role and privilege pair only.
        String query = "delete from P_PRIVS_ROLES where p_role_id=? and p_priv_id=?";
        write(query,new Object[]{roleID, privID});
    }

    @Override
    public void createRegion(Long ID, String name,
                             String displayName, Long parent)
    throws PalioException {
        // The parent ID may be null for a top-level region.
        String query = "insert into P_REGIONS(id, name, display_name, parent_id) values (?,?,?,?)";
        write(query,new Object[]{ID, name, displayName, parent});
    }

    @Override
    public void deleteRegion(Long ID) throws PalioException {
        // The ID is part of the statement text, and write is called without parameters.
        String query = "delete from P_REGIONS where id=" + ID;
        write(query);
    }

    @Override
    public Long getFreeRegionID() throws PalioException {
        return getSequence("P_REGIONS_S");
    }

    @Override
    public void addAccessPrivToPage(Long privID, Long pageID) throws PalioException {
        // Each call adds one row linking the privilege to the page.
        write("insert into P_PAGES_PRIVS (P_PRIV_ID, P_PAGE_ID) values (?, ?)",
        new Object[]{privID,pageID});
    }

    @Override
    public void delAccessPrivFromPage(Long privID, Long pageID) throws PalioException {
        write("delete from P_PAGES_PRIVS where P_PRIV_ID = ? and P_PAGE_ID = ?",
        new Object[]{privID,pageID});
    }

    @Override
    public void putMedia(PMedia media) throws PalioException {
        // On the LOB path, the row is inserted with an empty BLOB and the content is then written
        // through a locking select on the same dedicated connection, before the commit. The
        // finally block always stops that connection.
        if(needWriteLob()) {
            dedicatedStart();
            try {
                String query = "insert into P_MEDIA (ID, P_TREE_TYPE_ID, P_MIME_TYPE_ID, LAST_UPDATED, "
                        + "DOC_SIZE, NAME, FILE_NAME, CONTENT, DESCRIPTION) values (?, ?, ?, ?, ?, ?, ?, EMPTY_BLOB(), ?)";
                // DOC_SIZE comes from getSize boxed into a Long. It is stored as a separate column
                // and not derived from the content.
                write(query,new Object[]{media.getID(), media.getTypeID(), media.getMimeTypeID(),
                       media.getLastUpdated(),
                       new Long(media.getSize()),media.getName(),
                       media.getFileName(),media.getDescription()});
                		writeLob("select content from p_media where id=? for update",
                         new Object[]{media.getID()},
                media.getContent());
                dedicatedCommit();
            }finally {
                dedicatedStop();
            }
        } else {
            String query = "insert into P_MEDIA (ID, P_TREE_TYPE_ID, P_MIME_TYPE_ID, LAST_UPDATED, "
                + "DOC_SIZE, NAME, FILE_NAME, CONTENT, DESCRIPTION) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
            // Without LOB handling, all nine columns, including the content bytes, go into a
            // single insert.
            write(query,new Object[]{media.getID(), media.getTypeID(), media.getMimeTypeID(),
            media.getLastUpdated(), new Long(media.getSize()),
            media.getName(), media.getFileName(),media.getContent(),media.getDescription()});
        }        
    }

    @Override
    public void putObject(PObject object) throws PalioException {
        // Same two-step pattern as putMedia, but TAG is a character LOB, started as an empty CLOB
        // and then filled from getTag.
        if (needWriteLob()) {
            dedicatedStart();
            try {
                String query = "insert into P_OBJECTS (ID, P_TREE_TYPE_ID, NAME, TAG, DESCRIPTION, TYPE_ID) values "
                        + "(?, ?, ?, EMPTY_CLOB(), ?, ?)";

                write(query, new Object[]{object.getID(), object.getTypeID(), object.getName(),
                      object.getDescription(), object.getLanguageTypeId()});
                writeLob("select tag from p_objects where id=? for update",
                         new Object[]{object.getID()},
                         object.getTag());
                dedicatedCommit();
            } finally {
                dedicatedStop();
            }
        } else {
            String query = "insert into P_OBJECTS (ID, P_TREE_TYPE_ID, NAME, TAG, DESCRIPTION, TYPE_ID) values "
                    + "(?, ?, ?, ?, ?, ?)";

            write(query,
                  new Object[]{object.getID(), object.getTypeID(), object.getName(), object.getTag(),
                               object.getDescription(), object.getLanguageTypeId()});
        }
    }
    /**
     * Blocks until a connection can be obtained, then reads p_config into a Properties object. If
     * neither form of the config query works, it returns an empty Properties.
     */
    @Override
    public Properties loadConfig() throws PalioException {
        final Properties prop = new Properties();

        boolean notConnected = true;
        boolean notPrinted = true;

        while(notConnected){
            try{
                // Taking a connection and handing it straight back only tests that the database
                // can be reached.
                putConnection(getConnection());
                notConnected = false;
            }catch(Exception ex){
                logError("Instance " + instance.getName() + " Can't connect to database", ex);

                // Only the first failure is shown to the user and written to the shared log. Later
                // failures only go to logError, so a long outage does not flood the user messages.
                if(notPrinted){
                    Logger.error(null, "Instance " + instance.getName() + " Can't connect to database");
                    Instance.userInformation.get(instance.getName()).addError("Can't connect to database");
                    notPrinted = false;
                }

                try{
                    // Waits 10 seconds between attempts. An interrupt is swallowed and the loop
                    // keeps going, so the only way out is a successful connection.
                    Thread.sleep(10000);
                }catch(InterruptedException ex1){}
            }
        }

        try{
            fastRead(new QueryReader() {
                @Override
                public void read(Object row[]) {
                    prop.put(row[0], row[1]);
                }
            }, "select name, value from p_config");
        }catch(PalioException ex){
            try{
                // The second attempt reads the key from a quoted KEY column, for tables that use
                // that name instead of name.
                fastRead(new QueryReader() {
                    @Override
                    public void read(Object row[]) {
                        prop.put(row[0], row[1]);
                    }
                }, "select \"KEY\", value from p_config");
            }catch(PalioException exx){
                // Reached only when both queries fail. The empty result then goes back to the
                // caller, and the first exception is the one logged.
                String error = "Tables not created. Creating evvoTix tables";
                logError(error, ex);
                Instance.userInformation.get(instance.getName()).addInfo(error);
                Logger.error(null, "Instance " + instance.getName() + " : " + error);
            }

        }

        return prop;

    }
    
    @Override
    public void setConfig(String name, String value) throws PalioException {
        // Only updates. A name that has no row yet in p_config is not added.
        write("update p_config set value=? where name=?", new Object[] {value, name});            
    }    

    @Override
    public void updateDatabase(final Properties configProperties) {
        // The log files and trace flags are saved here and replaced for the update, so every
        // statement is traced into the "update" log. The finally block restores them even when the
        // update fails.
        final String fileLogOld = fileLog;
        final String fileErrorLogOld = fileErrorLog;
        final boolean traceReadOld = traceRead;
        final boolean traceWriteOld = traceWrite;

        fileLog = "update";
        fileErrorLog = fileLog + ".error";
        traceRead = true;
        traceWrite = true;
        try {
            // currentVersion is the stored VERSION decoded to a number. The steps below move it
            // forward one by one, so a single call can run several steps in order.
            String ver = configProperties.getProperty("VERSION");
            int currentVersion = VersionUtils.decodePalioVersion(ver);
            // Pretend mode is read from this connector's properties, not from configProperties. It
            // is passed to executeSql and stops insertContent from running.
            boolean pretend = ConfigurationUtils.parseBoolean(properties.getProperty("PretendUpdate"));

            // A decoded version of 0 is treated as an empty database. The full schema is created
            // and no upgrade step runs.
            if (currentVersion == 0) {
                // pusta baza danych
                createDatabase(configProperties, pretend);
                return;
            }

            // The message ties 6005 to 6.5, so the steps below start from that version.
            if (currentVersion < 6005) {
                throw new PalioException("This database is too old. AutoUpdate is supported for database versions 6.5 or later. " + //NON-NLS
                                           "Your version is " + ver); //NON-NLS
            }

            SQLBatch sqls = new SQLBatch();
            // Creates P_SESSION_ACTIVITY, the table that activateSession inserts into, with
            // foreign keys to P_SESSIONS and P_PAGES. The step is labelled 6.8, and afterwards the
            // version is 6008.
            if(currentVersion == 6005){
                sqls.clear();
                DatabaseSchema schema = new DatabaseSchema();
                Table table = schema.createTable("P_SESSION_ACTIVITY");
                table.addForeignColumn("P_Session_Id", TableColumnDataType.n(12), "PSesAct_PSesId_FK", "P_SESSIONS", "ID", true, true);
                table.addForeignColumn("P_Page_Id", TableColumnDataType.n(12), "PSesAct_PPagId_FK", "P_PAGES", "ID", true, true);
                table.addColumn("Create_date", TableColumnDataType.d(), true, null);
                table.addColumn("Params", TableColumnDataType.v(3500), false, null);
                AutomaticScriptGenerator.generateCreateScript(schema, generator, sqls, null, instance.getScriptGenerationConfiguration());
                executeSql(null, "6.8", configProperties, sqls, pretend, false);
                currentVersion = 6008;
            }
            
            if(currentVersion == 6008){
                sqls.clear();
                // zapisujemy domyślną stronę w p_config
                sqls.add("insert into p_config (name, value) values ('DEFAULT_PAGE', '" + instance.getDefaultPageID().toString() + "')");
                executeSql(null, "6.9", configProperties, sqls, pretend, false);
                currentVersion = 6009;
            }

            if(currentVersion == 6009){
                sqls.clear();
                generator.alterTableAddColumn(sqls, "p_users", "language", TableColumnDataType.c(2), null, false);

                // usuwamy klucz główny przed usunięciem kolumny ID
                if (getType() == SQLConnectable.MSSQL) {
                    sqls.add("ALTER TABLE p_session_params DROP CONSTRAINT PK_P_SESSION_PARAMS");
                }
                generator.alterTableDropColumn(sqls, "p_session_params", "ID");
                executeSql(null, "6.10", configProperties, sqls, pretend, false);
                currentVersion = 6010;
            }

            if(currentVersion == 6010){
                sqls.clear();
                DatabaseSchema schema = new DatabaseSchema();
                // Creates the category table with its sequence. P_LANG_STRINGS then gets a
                // CATEGORY_ID foreign key and an index, and its unique key is widened to language,
                // category and name.
                Table table = schema.createTableAndSequence("P_LANG_CATEGORIES");
                table.addPrimaryColumn("ID", TableColumnDataType.n(6), "PLanCat_Id_PK");
                table.addParentColumn("Parent_Id", TableColumnDataType.n(6), "PLanCat_ParId_FK");
                table.addUniqueColumn("Code", TableColumnDataType.v(200), "PLanCat_Cod_UK");
                table.addColumn("Name", TableColumnDataType.v(200), false, null);
                table.addColumn("Group_Name", TableColumnDataType.v(200), false, null);
                AutomaticScriptGenerator.generateCreateScript(schema, generator, sqls, null, instance.getScriptGenerationConfiguration());
                generator.alterTableAddColumn(sqls, "P_LANG_STRINGS", "CATEGORY_ID", TableColumnDataType.n(6), null, false);
                generator.alterTableAddForeignKey(sqls, "P_LANG_STRINGS", "PLanStr_CatId_FK", "CATEGORY_ID", "P_LANG_CATEGORIES(ID)");
                generator.createIndex(sqls, "PLanStr_CatId_FK", "P_LANG_STRINGS", "CATEGORY_ID");
                // The old unique constraint has a different name for the DB2 type than for other
                // types, so the name to drop depends on getType.
                if (getType() == SQLConnectable.DB2) {
                    sqls.add("alter table P_LANG_STRINGS drop constraint planstr_lanid_uq");
                } else {
                    sqls.add("alter table P_LANG_STRINGS drop constraint P_LANSTR_LANID_KEY_UNQ");
                }
                generator.alterTableAddUniqueKey(sqls, "P_LANG_STRINGS", "PLanStr_LaCaNa_UK", "LANG_ID, CATEGORY_ID, NAME");
                generator.alterTableAddColumn(sqls, "P_LANGS", "CODE", TableColumnDataType.c(2), null, false);
                // The language code is the first two letters of the name in lower case. For
                // example, "English" gives "en". The MSSQL type uses substring, and the others use
                // substr.
                if (getType() == SQLConnectable.MSSQL) {
                    sqls.add("update p_langs set code=lower(substring(name, 1, 2))");
                } else {
                    sqls.add("update p_langs set code=lower(substr(name, 1, 2))");
                }
                // The not-null rule is set only after the update has filled every row. Otherwise
                // existing rows with a null code would make the step fail.
                generator.alterTableSetNotNull(sqls, "P_LANGS", "CODE", TableColumnDataType.c(2), null, true);
                generator.alterTableAddUniqueKey(sqls, "P_LANGS", "PLan_Cod_UK", "code");
                executeSql(null, "6.12", configProperties, sqls, pretend, false);
                currentVersion = 6012;
            }
            
            if (currentVersion == 6012) {
                sqls.clear();
                sqls.add("insert into P_OBJECT_TYPES (ID, NAME) values (102, 'Java')");
                // Adds the flag column, fills every existing page with 'N', and only then makes it
                // not null. getPage reads this column through Utils.getBoolean.
                generator.alterTableAddColumn(sqls, "P_PAGES", "REQ_UNIQUE_ID", TableColumnDataType.b(), Boolean.FALSE, false);
                sqls.add("update P_PAGES set REQ_UNIQUE_ID='N'");
                generator.alterTableSetNotNull(sqls, "P_PAGES", "REQ_UNIQUE_ID", TableColumnDataType.b(), null, true);
                generator.alterTableDropColumn(sqls, "P_PAGES", "IS_NO_REFRESH");
                executeSql(null, "6.13", configProperties, sqls, pretend, false);
                currentVersion = 6013;
            }

            // Versions 6013 and 6014 get the same changes, and both end at 7000, labelled "7.0".
            if (currentVersion == 6013 || currentVersion == 6014) {
                sqls.clear();
                generator.alterTableAddColumn(sqls, "P_USERS_ROLES_REGIONS", "EXPIRE_DATE", TableColumnDataType.d(), null, false);
                generator.alterTableAddColumn(sqls, "P_TASKS", "Priority", TableColumnDataType.n(1), null, false);
                generator.alterTableAddColumn(sqls, "P_USERS", "MAX_SESSION_DURAT", TableColumnDataType.n(8), null, false);
                generator.alterTableAddColumn(sqls, "P_OBJECTS", "COMPATIBLE", TableColumnDataType.n(8), null, false);
                // The same add, fill with 'N', then not-null order as REQ_UNIQUE_ID above, applied
                // to LANG_CATEGORY_CODE.
                generator.alterTableAddColumn(sqls, "P_PAGES", "LANG_CATEGORY_CODE", TableColumnDataType.b(), null, false);
                sqls.add("update P_PAGES set LANG_CATEGORY_CODE='N'");
                generator.alterTableSetNotNull(sqls, "P_PAGES", "LANG_CATEGORY_CODE", TableColumnDataType.b(), null, true);

                generator.alterTableAddColumn(sqls, "P_PRIVS", "P_TREE_TYPE_ID", TableColumnDataType.n(6), null, false);
                // Existing privileges are placed in the root tree type with the lowest ID before
                // the column becomes not null and gets its foreign key.
                sqls.add("update P_PRIVS set P_TREE_TYPE_ID=(select min(id) from p_tree_types where parent_id is null)");
                generator.alterTableSetNotNull(sqls, "P_PRIVS", "P_TREE_TYPE_ID", TableColumnDataType.n(6), null, true);
                generator.alterTableAddKey(sqls, "P_PRIVS", ConstraintType.ForeingKey, "PPri_PTreTypId_FK", "P_TREE_TYPE_ID", "P_TREE_TYPES (ID)");
                generator.createIndex(sqls, "PPri_PTreTypId_FK", "P_PRIVS", "P_TREE_TYPE_ID");
                generator.alterTableAddColumn(sqls, "P_PRIVS", "CODE", TableColumnDataType.v(256), null, false);
                // CODE starts as a copy of NAME, so privileges with the same name would make the
                // unique key below fail.
                sqls.add("update P_PRIVS set CODE=NAME");
                generator.alterTableSetNotNull(sqls, "P_PRIVS", "CODE", TableColumnDataType.v(256), null, true);
                generator.alterTableAddUniqueKey(sqls, "P_PRIVS", "PPriv_Cod_UK", "CODE");

                executeSql(null, "7.0", configProperties, sqls, pretend, false);
                currentVersion = 7000;
            }

            // aktualizacja bazy danych do wersji docelowej
            final int decodedTargetVersion = VersionUtils.decodePalioVersion(targetVersion);
            if(currentVersion < decodedTargetVersion){
                // The data checks run only when a factory update will follow. Each check logs its
                // own failure and does not stop the update.
                preCheckDatabase();
                sqls.clear();
                // Every core factory adds its statements to one shared batch, which runs in a
                // single executeSql call. insertContent then gets the version from before this
                // part ran.
                for (final AutomaticScriptFactory scriptFactory : palioCoreScripts) {
                    scriptFactory.generateLiveUpdateScript(this, sqls, utf8DB, currentVersion, decodedTargetVersion,
                        instance.getScriptGenerationConfiguration());
                }
                executeSql(null, targetVersion, configProperties, sqls, pretend, false);
                if (!pretend) {
                    for (final AutomaticScriptFactory scriptFactory : palioCoreScripts) {
                        scriptFactory.insertContent(this, currentVersion);
                    }
                }
            }
        } catch (PalioException ex) {
            logError("Error during update. Please update manually: ", ex); //NON-NLS
            Instance.userInformation.get(instance.getName()).addError("Error during update. Please update manually: " + ex.getMessage());
        } finally {
            fileLog = fileLogOld;
            fileErrorLog = fileErrorLogOld;
            traceRead = traceReadOld;
            traceWrite = traceWriteOld;
        }
    }

    /**
     * Static fields are initialised in the order they appear, so configScript exists before the
     * array uses it. The array order fixes the order in which the core factories' statements are
     * generated and their content is inserted.
     */
    private static final String targetVersion = Version.getRequiredDatabaseVersion();
    private static final PalioConfigScriptFactory configScript = new PalioConfigScriptFactory();
    private static final AutomaticScriptFactory[] palioCoreScripts = {
        configScript,
        new PalioScriptFactory(),
        new DesignerScriptFactory(),
        new StandardTableFactory()
        };

    /**
     * Generates all core factory scripts from version 0 to the target, always with the UTF-8 flag
     * set, and runs them as one batch. insertContent gets -1 as the starting version.
     */
    private void createDatabase(final Properties configProperties, final boolean pretend) throws PalioException {
        final SQLBatch batch = new SQLBatch();
        for (final AutomaticScriptFactory scriptFactory : palioCoreScripts) {
            scriptFactory.generateLiveUpdateScript(this, batch, true, 0, VersionUtils.decodePalioVersion(targetVersion),
                instance.getScriptGenerationConfiguration());
        }
        executeSql(null, targetVersion, configProperties, batch, pretend, true);
        if (!pretend) {
            for (final AutomaticScriptFactory scriptFactory : palioCoreScripts) {
                scriptFactory.insertContent(this, -1);
            }
        }
    }

    /**
     * Upgrades one module's schema from the version stored under its own config key. Unlike
     * updateDatabase, it rethrows failures after reporting them.
     */
    public void createOrUpdateDatabaseForModule(
        final boolean pretend, String moduleName, final String targetVersion,
        final AutomaticScriptFactory scriptFactory) throws PalioException {

        final String fileLogOld = fileLog;
        final String fileErrorLogOld = fileErrorLog;
        final boolean traceReadOld = traceRead;
        final boolean traceWriteOld = traceWrite;

        fileLog = "update";
        fileErrorLog = fileLog + ".error";
        traceRead = true;
        traceWrite = true;
        try {
            // The config key is the upper-cased module name followed by "_VERSION". For example,
            // "shop" reads SHOP_VERSION.
            moduleName = moduleName.toUpperCase();

            // loadConfig can block until the database is reachable, and it returns empty
            // properties if p_config cannot be read, which then gives a version of 0.
            final Properties config = loadConfig();
            final String currentVersion = config.getProperty(moduleName + "_VERSION");
            final int decodedCurrentVersion =
                JavaUtils.isEmpty(currentVersion) ? 0 : VersionUtils.decodeVersion(currentVersion);

            if (decodedCurrentVersion == 0) {
                SQLBatch batch = new SQLBatch();
                // For a module with no recorded version, the config factory's full script, from 0
                // to Integer.MAX_VALUE, is run statement by statement through write.
                configScript.generateLiveUpdateScript(this, batch, true, 0, Integer.MAX_VALUE,
                    instance.getScriptGenerationConfiguration());
                for (final String sql : batch.getSqls()) {
                    write(sql);
                }
            }

            final int decodedTargetVersion = VersionUtils.decodeVersion(targetVersion);
            if (decodedCurrentVersion < decodedTargetVersion) {
                SQLBatch batch = new SQLBatch();
                scriptFactory.generateLiveUpdateScript(this, batch, utf8DB, decodedCurrentVersion, decodedTargetVersion,
                    instance.getScriptGenerationConfiguration());
                // The last argument is true only when the module had no recorded version.
                // insertContent then receives that starting version.
                executeSql(moduleName, targetVersion, config, batch, pretend, decodedCurrentVersion == 0);
                if (!pretend) {
                    scriptFactory.insertContent(this, decodedCurrentVersion);
                }
            }
        } catch (PalioException ex) {
            logError("Error during update for " + moduleName + ". Please update manually: ", ex); //NON-NLS
            Instance.userInformation.get(instance.getName()).addError("Error during update. Please update manually: " + ex.getMessage());
            throw ex;
        } finally {
            fileLog = fileLogOld;
            fileErrorLog = fileErrorLogOld;
            traceRead = traceReadOld;
            traceWrite = traceWriteOld;
        }
    }

    /**
     * Wykonuje pewne optymalizacje i porządkowanie danych przed rozpoczęciem proceduy aktualizacyjnej.
     */
    private void preCheckDatabase() {
        // Runs the checks in this order. Each one catches its own PalioException, so one failure
        // does not stop the rest.
        checkUsersEmptyLogin();
        checkTasksNotExistingObjects();
        checkMediaDuplicatedCodes();
        checkPagesDuplicatedCodesEmptyCreatedLastUpdated();
        checkObjectsDuplicatedCodesEmptyCreatedLastUpdated();
        checkPrivsEmptyParents();
        checkFoldersDuplicatedParentsCodes();
        checkLangEmptyCategories();                  
    }

    private void checkLangEmptyCategories() {
        try {
            // Strings are unlinked from categories that have no code first, and only then are
            // those categories deleted. This way no string keeps a link to a removed category.
            write("update P_LANG_STRINGS set CATEGORY_ID = null where CATEGORY_ID in (select ID from P_LANG_CATEGORIES where CODE is null)");
            write("delete P_LANG_CATEGORIES where CODE is null");
            
        } catch (PalioException ex) {
            logError("Error during execution of optional operation before database update: ", ex);
        }        
    }
    
    /**
     * Jeśli istnieją obiekty z CODE == null to je wpisuje.
     * Jeśli istnieją obiekty o identycznych codach to wyświetla błąd. Dodatkowo uzupełnia daty utworzenia i modyfikacji.
     */
    private void checkObjectsDuplicatedCodesEmptyCreatedLastUpdated() {
        try {
            // Gives every object with no code, or with code 'NEW_ELEMENT', a code built from its
            // ID. For example, ID 42 gets 'code42'.
            write("update P_OBJECTS set CODE = 'code' || ID where CODE is null or CODE = 'NEW_ELEMENT'");

            // One timestamp is used for both the CREATED and the LAST_UPDATED fill, so objects
            // fixed in the same run get the same dates.
            final Object now[] = new Object[]{new Date()};

            write("update P_OBJECTS set CREATED = ? where CREATED is null", now);
            write("update P_OBJECTS set LAST_UPDATED = ? where LAST_UPDATED is null", now);

            // The grouping lists each duplicated code once, however many rows share it. Duplicates
            // are only reported and never changed.
            final List<Object[]> notUniqueIds = read("select CODE from P_OBJECTS group by CODE having count(1) > 1");

            if (notUniqueIds.size() != 0) {
                final StringBuilder builder =
                    new StringBuilder("There are duplicated objects (P_OBJECTS) with the same codes: ");

                for (final Object[] id : notUniqueIds) {
                    builder.append(id[0]).append(", ");
                }

                // Cuts off the trailing ", " of the last entry. The list is not empty here, so
                // there is always a separator to remove.
                builder.setLength(builder.length() - 2);
                builder.append(". Delete those objects or update their codes.");
                final String message = builder.toString();
                logError(message);
                Instance.userInformation.get(instance.getName()).addError(message);
            }
        } catch (PalioException ex) {
            logError("Error during execution of optional operation before database update: ", ex);
        }
    }

    /**
     * Jeśli istnieją element z CODE == null to je wpisuje.
     * Jeśli istnieją element o identycznych codach to wyświetla błąd. Dodatkowo uzupełnia daty utworzenia i modyfikacji.
     */
    private void checkPagesDuplicatedCodesEmptyCreatedLastUpdated() {
        try {
            // Same code and date repair as for objects, applied to P_PAGES.
            write("update P_PAGES set CODE = 'code' || ID where CODE is null or CODE = 'NEW_ELEMENT'");

            final Object now[] = new Object[]{new Date()};

            write("update P_PAGES set CREATED = ? where CREATED is null", now);
            write("update P_PAGES set LAST_UPDATED = ? where LAST_UPDATED is null", now);

            // Only reports duplicate page codes, once per code. It changes nothing.
            final List<Object[]> notUniqueIds = read("select CODE from P_PAGES group by CODE having count(1) > 1");

            if (notUniqueIds.size() != 0) {
                final StringBuilder builder =
                    new StringBuilder("There are duplicated pages (P_PAGES) with the same codes: ");

                for (final Object[] id : notUniqueIds) {
                    builder.append(id[0]).append(", ");
                }

                builder.setLength(builder.length() - 2);
                builder.append(". Delete those elements or update their codes.");
                final String message = builder.toString();
                logError(message);
                Instance.userInformation.get(instance.getName()).addError(message);
            }
        } catch (PalioException ex) {
            logError("Error during execution of optional operation before database update: ", ex);
        }
    }

    /**
     * Jeśli istnieją do elementy o takim samym kodzie i takim samym rodzicu to wyświetla ostrzeżenie.
     */
    private void checkFoldersDuplicatedParentsCodes() {
        try {
            // Codes may repeat under different parents. Only pairs of the same parent and code
            // that occur more than once are listed.
            final List<Object[]> notUniqueIds =
                read("select PARENT_ID, CODE from P_TREE_TYPES group by PARENT_ID, CODE having count(1) > 1");

            if (notUniqueIds.size() != 0) {
                final StringBuilder builder =
                    new StringBuilder(
                        "There are duplicated folders (P_TREE_TYPES) with the same code within the same parent folder with (PARENT_ID,CODE): "); //NON-NLS

                for (final Object[] id : notUniqueIds) {
                    builder.append('(').append(id[0]).append(", ").append(id[1]).append(") ");
                }

                // Each entry ends with ") ", so only the final space is cut off.
                builder.setLength(builder.length() - 1);
                builder.append(". Delete those folders, move to another folders or update their codes.");
                final String message = builder.toString();
                logError(message);
                Instance.userInformation.get(instance.getName()).addError(message);
            }
        } catch (PalioException ex) {
            logError("Error during execution of optional operation before database update: ", ex);
        }
    }

    /**
     * Jeśli istnieją pliki z CODE == null to je wpisuje.
     * Jeśli istnieją pliki o identycznych codach to wyświetla błąd.
     */
    private void checkMediaDuplicatedCodes() {
        try {
            // Uses the same 'code' plus ID repair as pages and objects. P_MEDIA gets no date
            // repair.
            write("update P_MEDIA set CODE = 'code' || ID where CODE is null or CODE = 'NEW_ELEMENT'");

            final List<Object[]> notUniqueIds = read("select CODE from P_MEDIA group by CODE having count(1) > 1");

            if (notUniqueIds.size() != 0) {
                final StringBuilder builder = new StringBuilder("There are duplicated media (P_MEDIA) with the same codes: ");
                
                for (final Object[] id : notUniqueIds) {
                    builder.append(id[0]).append(", ");
                }
                
                builder.setLength(builder.length() - 2);
                builder.append(". Delete those media or update their codes.");
                final String message = builder.toString();
                logError(message);
                Instance.userInformation.get(instance.getName()).addError(message);
            }
        } catch (PalioException ex) {
            logError("Error during execution of optional operation before database update: ", ex);
        }
    }

    /**
     * Jeśli istnieje folder główny (bez rodzica), przypisuje do niego przywileje bez folderu.
     */
    private void checkPrivsEmptyParents() {
        try {
            // Runs the update only when at least one root tree type exists. Otherwise the subquery
            // would set a null parent.
            final Object[] treeTypeCount = readLine("select count(1) from P_TREE_TYPES where PARENT_ID is null");

            if (treeTypeCount != null && (Long) treeTypeCount[0] > 0) {
                write(
                    "update P_PRIVS set P_TREE_TYPE_ID = (select min(ID) from P_TREE_TYPES where PARENT_ID is null) where P_TREE_TYPE_ID is null"); //NON-NLS
            }
        } catch (PalioException ex) {
            logError("Error during execution of optional operation before database update: ", ex);
        }
    }

    /**
     * Zgłasza zadania odwołujące się do nieistniejących obiektów (relacja Task -> Object).
     */
    private void checkTasksNotExistingObjects() {
        try {
            final List<Object[]> nullTasksToObjectReferences =
                read("select OBJECT_ID from P_TASKS where OBJECT_ID not in (select ID from P_OBJECTS)");

            if (nullTasksToObjectReferences.size() != 0) {
                StringBuilder builder = new StringBuilder(
                    "There are tasks which referee to not existing objects in table P_TASKS with OBJECT_ID: ");

                for (final Object[] id : nullTasksToObjectReferences) {
                    builder.append(id[0]).append(", ");
                }

                builder.setLength(builder.length() - 2);
                builder.append(". Delete those tasks, or update their references to objects.");
                final String message = builder.toString();
                logError(message);
                Instance.userInformation.get(instance.getName()).addError(message);
            }
        } catch (PalioException ex) {
            logError("Error during execution of optional operation before database update: ", ex);
        }
    }

    /**
     * Zgłasza użytkowników, których login ma wartość null.
     */
    private void checkUsersEmptyLogin() {
        try {
            // Lists users whose login is null. The IDs are only reported, and no row is changed.
            final List<Object[]> nullLoginUserIds = read("select ID from P_USERS where LOGIN is null");

            if (nullLoginUserIds.size() != 0) {
                StringBuilder builder = new StringBuilder("There are users with empty login: ");
                for (final Object[] id : nullLoginUserIds) {
                    builder.append(id[0]).append(", ");
                }
                // Drops the last ", ". At least one ID was appended, since the list is not empty.
                builder.setLength(builder.length() - 2);
                builder.append(". Delete those users or change theirs identifiers.");
                final String message = builder.toString();
                logError(message);
                Instance.userInformation.get(instance.getName()).addError(message);
            }
        } catch (PalioException ex) {
            logError("Error during execution of optional operation before database update: ", ex);
        }
    }

    /**
     * Prints to standard output the combined update script of every core factory, from 7000 to
     * 7002, using a new generator and a default configuration. No connector or database is needed.
     */
    public static void main(String[] args) {
        AbstractSQLGenerator generator = new PostgreSQLGenerator();
        SQLBatch sqls = new SQLBatch();
        for (AutomaticScriptFactory scriptFactory : palioCoreScripts) {
            scriptFactory.generateUpdateScript(generator, sqls, true, 7000, 7002, new ScriptGenerationConfiguration());
            
        }
        System.out.print(sqls.toString());
    }
}
