/*
 * Runs against instance pg, which TestDatabases adds to the configuration with a freshly emptied
 * PostgreSQL schema when CI or PALIO_DB_TESTS is set; otherwise the setup assumption skips every
 * test. The tests check that the schema is created at the required version with the PostgreSQL
 * generator and that a rerun of the live update adds nothing. They also check that a page stored
 * directly is served, that the SNMPv3 user DAO removes users by name and all at once, and that
 * sequence ids, session lookup and the stored password digest round-trip.
 */
package palio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import palio.connectors.SQLPalioConnector;
import palio.connectors.schema.AutomaticScriptFactory;
import palio.connectors.schema.SQLBatch;
import palio.connectors.schema.ScriptGenerationConfiguration;
import palio.connectors.schema.factories.DesignerScriptFactory;
import palio.connectors.schema.factories.PalioConfigScriptFactory;
import palio.connectors.schema.factories.PalioScriptFactory;
import palio.connectors.schema.factories.StandardTableFactory;
import palio.connectors.schema.generators.PostgreSQLGenerator;
import palio.modules.snmp.dao.SnmpV3UserDAO;
import palio.modules.snmp.model.SnmpV3User;
import palio.pelements.PSession;
import palio.pelements.PUser;

/** The instance "pg", whose palio database is PostgreSQL (see .ci/databases.sh): created on first start, then used. */
public class PostgreSQLTest {

    private static Instance pg;

    @BeforeClass
    public static void start() throws Exception {
        // Skips the class under the same condition in which postgreSQLInstance leaves pg out of
        // the configuration.
        TestDatabases.assume();
        // Starting the server also starts pg, because its element is part of
        // TestServer.CONFIGURATION.
        TestServer.instance();
        pg = PalioServer.getInstance("pg");
    }

    @Test
    public void databaseIsCreatedOnceAndServesAPage() throws Exception {
        assertEquals(InstanceLifeCycleState.RUNNING, pg.getState());
        SQLPalioConnector palio = (SQLPalioConnector) pg.getPalioConnector();
        assertEquals(PostgreSQLGenerator.class, palio.getGenerator().getClass());
        assertEquals(Version.getRequiredDatabaseVersion(), palio.loadConfig().getProperty("VERSION"));
        SQLBatch batch = new SQLBatch();
        for (AutomaticScriptFactory factory : new AutomaticScriptFactory[] {new PalioConfigScriptFactory(), new PalioScriptFactory(),
                new DesignerScriptFactory(), new StandardTableFactory()})
            factory.generateLiveUpdateScript(palio, batch, true, 0, 70400, new ScriptGenerationConfiguration());
        assertTrue("a second run adds nothing: " + batch.getSqls(), batch.isEmpty());

        // The row is written directly, since TestServer.object always writes through instance
        // test. TYPE_ID 101 is the Groovy type.
        palio.write("insert into P_OBJECTS (ID, CODE, NAME, TAG, TYPE_ID) values (?, ?, ?, ?, 101)",
                new Object[] {1L, "pghello", "pghello", "print 'Hello from ' + current.getGlobalParam('who')"});
        pg.clear(Instance.OBJECT, 1L);
        // NO_CHECKSUM Y lets the extra who parameter through unsigned, since TestHttp.signed
        // computes checksums with the SID of test.
        palio.write("insert into P_PAGES (ID, CODE, NAME, P_OBJECT_ID_BODY, IS_PROTECTED, NO_CHECKSUM) values (1, 'hello', 'hello', 1, 'N', 'Y')");
        TestHttp.Reply reply = TestHttp.get("html.run?_Instance=pg&_PageID=1&who=PostgreSQL");
        assertEquals(200, reply.status);
        // trim allows whitespace around the printed text.
        assertEquals("Hello from PostgreSQL", reply.text().trim());
    }

    @Test
    public void storedSnmpV3UsersAreRemoved() throws Exception {
        SnmpV3UserDAO users = new SnmpV3UserDAO(pg.getPalioConnector());
        // One user has SHA authentication and one has none; only the first is removed by name, and
        // removeAll must clear the other.
        users.saveUser(new SnmpV3User("pgAuthUser", "SHA", "authpass123", null, null));
        users.saveUser(new SnmpV3User("pgNoAuthUser", null, null, null, null));
        users.removeByName("pgAuthUser");
        assertNull(users.getByName("pgAuthUser"));
        users.removeAll();
        assertTrue(users.getAll().isEmpty());
    }

    @Test
    public void sequencesLobsAndLongsRoundTrip() throws Exception {
        PUser user = new PUser(pg, "pguser", "secret");
        // The id of a new user must arrive as a Long from PostgreSQL.
        assertEquals(Long.class, user.getID().getClass());
        PSession session = pg.login("pguser", "secret", "127.0.0.1", null, null);
        assertEquals(session, pg.getSession(session.getID(), session.getKey()));
        // The next sequence value must be greater than the id the user was given.
        assertTrue(pg.getPalioConnector().getSequence("P_USERS_S") > user.getID());
        pg.clear(Instance.USER, user.getID());
        Object[] row = pg.getPalioConnector().readLine("select ID, PASSWORD from P_USERS where LOGIN = 'pguser'");
        assertEquals(user.getID(), row[0]);
        // PASSWORD holds the instance's digest of the plain password as bytes.
        assertArrayEquals(pg.getMessageDigest().digest("secret".getBytes()), (byte[]) row[1]);
    }
}
