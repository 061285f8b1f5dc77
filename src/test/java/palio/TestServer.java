/*
 * Builds one XML configuration in memory. On the first call to instance, it writes the
 * configuration to a temp file and starts PalioServer with it, so every test shares one server.
 * Instance test carries web services, several in-memory HSQLDB connectors, an SNMP listener, a
 * remote connector, a cluster and Hibernate. Instance peer shares the database of test, serves
 * remote calls to it and clusters with it. The object and page helpers write rows straight into
 * P_OBJECTS and P_PAGES, then clear that id from the instance caches so a later request reads the
 * new row.
 */
package palio;

import java.io.File;
import java.nio.file.Files;

/** Starts the server once per test run, with the instances "test" and "peer" on one in-memory HSQLDB database. */
public class TestServer {

    /** Free loopback ports: the RemoteListener of instance "peer" and the clusters of "test" and "peer". */
    public static final int REMOTE_PORT = freePort(), CLUSTER_PORT = freePort(), PEER_CLUSTER_PORT = freePort();

    /**
     * Test and peer both point palio at jdbc:hsqldb:mem:test, so rows written through one are read
     * by the other. The remote connector of test reaches peer's RemoteListener on REMOTE_PORT with
     * the same user and password, and each cluster element lists the other instance's port. m1 and
     * m2 use ifexists=true, so they connect only to databases that already exist. The pool
     * connector allows one connection, and the pg instance is appended only when database tests
     * are enabled.
     */
    public static final String CONFIGURATION = "<palio name='test' baseDir='${java.io.tmpdir}/evvotix-test'>"
            + "<admin login='admin' password='admin'/>"
            + "<instance name='test' language='en' sessionCookies='false'>"
            + "<webservice class='ws.Calc'/><webservice class='ws.Plain'/>"
            + "<webservice class='ws.UserCalc'><securityIn name='action' value='UsernameToken'/><securityIn name='privs' value='ws.call'/></webservice>"
            + "<webservice class='ws.AdminCalc'><securityIn name='action' value='UsernameToken'/>"
            + "<securityIn name='authorizationHandlerClass' value='palio.webservices.security.ServerAdminAuthorizationHandler'/></webservice>"
            + "<webservice class='ws.SignedCalc'><securityOut name='action' value='Signature'/><securityOut name='signatureUser' value='server'/>"
            + "<securityOut name='signaturePropFile' value='${palio.baseDir}/ws-sign.properties'/><securityOut name='privateKeyPassword' value='keypass'/></webservice>"
            + "<connector name='palio' url='jdbc:hsqldb:mem:test'><property name='user' value='SA'/></connector>"
            + "<connector name='pool' url='jdbc:hsqldb:mem:test'><property name='user' value='SA'/>"
            + "<property name='maxConnections' value='1'/></connector>"
            // "members": a cluster of two databases, made unreachable by a SHUTDOWN (SQLConnectorTest)
            + "<connector name='m1' url='jdbc:hsqldb:mem:m1;ifexists=true'><property name='user' value='SA'/><property name='maxConnections' value='1'/></connector>"
            + "<connector name='m2' url='jdbc:hsqldb:mem:m2;ifexists=true'><property name='user' value='SA'/><property name='maxConnections' value='1'/></connector>"
            + "<connector name='members' url='cluster'><property name='pool' value='m1 m2'/></connector>"
            + "<listener name='snmp' class='palio.modules.snmp.listeners.SnmpPalioListener'>"
            + "<property name='listenerAddress' value='127.0.0.1:16162'/><property name='defaultTimeout' value='2000'/></listener>"
            + "<connector name='remote' url='remote://127.0.0.1:" + REMOTE_PORT + "/peer'><property name='user' value='remote'/>"
            + "<property name='password' value='secret'/><property name='timeout' value='20'/></connector>"
            + "<cluster port='" + CLUSTER_PORT + "' password='cluster'><server host='127.0.0.1' port='" + PEER_CLUSTER_PORT + "'/></cluster>"
            + "<module name='mail'><property name='smtp_host' value='127.0.0.1'/></module>"
            + "<connector name='hibernate' url='jdbc:hsqldb:mem:hibernate' class='palio.connectors.hibernate.HibernateConnector'>"
            + "<property name='user' value='SA'/><property name='dialect' value='org.hibernate.dialect.HSQLDialect'/>"
            + "<property name='mappingMethod' value='annotation'/><property name='mapClasses' value='palio.connectors.hibernate.Book'/>"
            + "<property name='hibernate.hbm2ddl.auto' value='update'/><property name='hibernate.current_session_context_class' value='palio.connectors.HibernatePalioSessionContext'/>"
            + "</connector></instance>"
            // "peer": a second server on the same database, clustered with "test" and serving it remote calls
            + "<instance name='peer' language='en' sessionCookies='false'>"
            + "<connector name='palio' url='jdbc:hsqldb:mem:test'><property name='user' value='SA'/></connector>"
            + "<listener name='remote' class='palio.listeners.RemoteListener'><property name='port' value='" + REMOTE_PORT + "'/>"
            + "<property name='user' value='remote'/><property name='password' value='secret'/>"
            + "<property name='modules' value='palio'/><property name='objects' value='remote.sum'/></listener>"
            + "<cluster port='" + PEER_CLUSTER_PORT + "' password='cluster'><server host='127.0.0.1' port='" + CLUSTER_PORT + "'/></cluster>"
            + "</instance>" + TestDatabases.postgreSQLInstance() + "</palio>";

    /**
     * Binding port 0 lets the system choose a free port, which is read and returned once the
     * socket is closed.
     */
    private static int freePort() {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (java.io.IOException ex) {
            // The IOException is made unchecked so that it can leave the static field initializers
            // that call this method.
            throw new IllegalStateException(ex);
        }
    }

    /** The running instance "test". */
    public static synchronized Instance instance() throws Exception {
        // The null check inside a synchronized method makes the start happen once, and later calls
        // only look the instance up.
        if (PalioServer.getInstance("test") == null) {
            // PalioServer.start takes a file, so the configuration string is written to a temp
            // file first.
            File file = File.createTempFile("palio", ".xml");
            Files.writeString(file.toPath(), CONFIGURATION);
            PalioServer.start(file);
        }
        return PalioServer.getInstance("test");
    }

    /** Stores a Groovy object (TYPE_ID 101) under the id and code, and drops it from the caches. */
    public static void object(long id, String code, String source) throws Exception {
        Instance instance = instance();
        // Deleting first lets a later test or run store the same id again with new source.
        instance.getPalioConnector().write("delete from P_OBJECTS where ID = ?", new Object[] {id});
        // The code fills both CODE and NAME, and TYPE_ID 101 is the Groovy type that RunTest
        // changes to 1 for the old language.
        instance.getPalioConnector().write("insert into P_OBJECTS (ID, CODE, NAME, TAG, TYPE_ID) values (?, ?, ?, ?, 101)",
                new Object[] {id, code, code, source});
        // Without this clear, an object with this id that is already cached would keep its old
        // source.
        instance.clear(Instance.OBJECT, id);
    }

    /** Stores a page whose body is the object, with the flags Y/N given for IS_PROTECTED, REQ_UNIQUE_ID and NO_CHECKSUM. */
    public static void page(long id, String code, Long bodyObjectID, String isProtected, String reqUniqueID, String noChecksum) throws Exception {
        Instance instance = instance();
        instance.getPalioConnector().write("delete from P_PAGES where ID = ?", new Object[] {id});
        // IS_BINARY and LANG_CATEGORY_CODE are fixed at N. P_MIME_TYPE_ID and P_OBJECT_ID_HEADER
        // are not written, so RunTest sets them with an update.
        instance.getPalioConnector().write("insert into P_PAGES (ID, CODE, NAME, P_OBJECT_ID_BODY, IS_PROTECTED, REQ_UNIQUE_ID, IS_BINARY, NO_CHECKSUM,"
                + " LANG_CATEGORY_CODE) values (?, ?, ?, ?, ?, ?, 'N', ?, 'N')", new Object[] {id, code, code, bodyObjectID, isProtected, reqUniqueID, noChecksum});
        // Clearing the page id makes the next request read this row rather than a cached page.
        instance.clear(Instance.PAGE, id);
    }
}
