/*
 * Creates users, roles, privileges and regions on the shared test instance, then checks passwords,
 * login and session lookup, refusals for a wrong password, a locked account or an unknown login, a
 * stored session limit, and how hasPriv follows the region a role was given in, the role hierarchy
 * and role expiry.
 */
package palio.pelements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import palio.Instance;
import palio.PalioException;
import palio.TestServer;

/** User accounts through PUser and privilege checks through Authorization on the test instance. */
public class PUserTest {

    private static Instance instance;

    @BeforeClass
    public static void start() throws Exception {
        instance = TestServer.instance();
    }

    /**
     * Passes only if login throws a PalioException with exactly this message.
     */
    private static void assertLoginRefused(String login, String password, String message) {
        try {
            instance.login(login, password, "127.0.0.1", null, null);
            fail("login accepted");
        } catch (PalioException ex) {
            assertEquals(message, ex.getMessage());
        }
    }

    @Test
    public void createLoginAndLock() throws Exception {
        PUser user = new PUser(instance, "alice", "secret");
        assertTrue(user.checkPassword("secret"));
        assertFalse(user.checkPassword("wrong"));
        // A newly created user gets STATUS "N".
        assertEquals("N", instance.getPalioConnector().readLine("select STATUS from P_USERS where LOGIN = 'alice'")[0]);

        PSession session = instance.login("alice", "secret", "127.0.0.1", null, null);
        assertNotNull(session.getKey());
        assertTrue(session.isAlive());
        assertEquals(session, instance.getSession(session.getID(), session.getKey()));

        // A wrong password is refused and stamps LAST_WRONG_LOGIN on the user's row.
        assertLoginRefused("alice", "wrong", "BadLogin");
        assertNotNull(instance.getPalioConnector().readLine("select LAST_WRONG_LOGIN from P_USERS where LOGIN = 'alice'")[0]);

        user.lockUser();
        assertLoginRefused("alice", "secret", "Locked");
        // An unknown login gets the same message as a wrong password.
        assertLoginRefused("nobody", "secret", "BadLogin");
    }

    @Test
    public void aNewUsersSessionLimitIsStored() throws Exception {
        // The 2L passed here is read back as MAX_SESSIONS.
        PUser user = new PUser(instance, "limited", "pw", null, null, 2L, null, "N");
        Object[] row = instance.getPalioConnector().readLine("select MAX_SESSIONS from P_USERS where ID = ?", new Object[] {user.getID()});
        assertEquals(2L, ((Number) row[0]).longValue());
    }

    @Test
    public void privilegesFollowRolesRegionsAndHierarchy() throws Exception {
        // The privilege needs a tree type row, inserted with plain SQL.
        instance.getPalioConnector().write("insert into P_TREE_TYPES (ID, NAME, CODE) values (1, 'root', 'root')");
        PPriv edit = new PPriv(instance, 1L, "Edit", "edit", null);
        PRole parent = new PRole(instance, null, "editors", "Editors", null);
        PRole child = new PRole(instance, parent.getID(), "juniors", "Juniors", null);
        instance.getPalioConnector().addPrivToRole(child.getID(), edit.getID());
        // The privilege is put on the child role in the database and on the PRole object.
        child.addPriv(edit.getID());
        PRegion north = new PRegion(instance, null, "north", "North");
        PRegion south = new PRegion(instance, null, "south", "South");

        PUser junior = new PUser(instance, "junior", "pw");
        junior.addRole(child.getID(), north.getID());
        // The role was given in north only, so the privilege holds there and not in south.
        assertTrue(junior.hasPriv(edit.getID(), north.getID()));
        assertFalse(junior.hasPriv(edit.getID(), south.getID()));
        assertTrue(junior.hasPriv("edit", "north"));
        assertTrue(junior.hasOneOfPrivsID(new Object[] {99L, edit.getID()}, north.getID()));

        PUser senior = new PUser(instance, "senior", "pw");
        senior.addRole(parent.getID(), north.getID());
        // Senior holds only the parent role: the plain check fails, while the call with true,
        // false also counts the privilege through the child role.
        assertFalse(senior.hasPriv(edit.getID(), north.getID()));
        assertTrue(senior.hasPriv(edit.getID(), north.getID(), true, false));
        assertEquals(Arrays.asList(child.getID(), parent.getID()), instance.getPrivRolesHierarchy(edit.getID()));

        PUser former = new PUser(instance, "former", "pw");
        // The role's end date is already a second past, so it must grant nothing.
        former.addRole(child.getID(), north.getID(), new Date(System.currentTimeMillis() - 1000));
        assertFalse("an expired role grants nothing", former.hasPriv(edit.getID(), north.getID()));
    }
}
