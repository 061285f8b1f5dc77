/*
 * Tests the user module with a request-less html Current set on the thread before each test and
 * removed after, using the module object of the shared test instance. It covers creating users,
 * sessions and password changes with their result codes, an admin session from a page, and a
 * privilege granted through a role within a region. It also checks the html.info listing of the
 * module's methods.
 */
package palio.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import palio.Current;
import palio.Instance;
import palio.PalioException;
import palio.TestHttp;
import palio.TestServer;

/** The user module on the test instance, with a request-less Current on the thread. */
public class UserTest {

    private Instance instance;
    private User user;

    @Before
    public void current() throws Exception {
        instance = TestServer.instance();
        Instance.setCurrent(new Current(instance, "html"));
        user = instance.getModule("user", User.class);
    }

    @After
    public void clear() {
        Instance.setCurrent(null);
    }

    @Test
    public void sessionsAndPasswords() throws Exception {
        Long id = user.addUser("um-ann", "p1");
        assertNotNull(id);
        // Creating a session for an unknown login throws.
        assertThrows(PalioException.class, () -> user.createSession("um-nobody"));
        // With no session, changePassword returns 3. With a session, it returns 1 for a wrong old
        // password and 0 on success.
        assertEquals(Long.valueOf(3), user.changePassword("p1", "p2"));
        Long session = user.createSession("um-ann");
        assertEquals(session, user.sessionID());
        assertEquals("um-ann", user.userName());
        assertEquals(id, user.userID());
        assertEquals(Long.valueOf(1), user.changePassword("bad", "p2"));
        assertEquals(Long.valueOf(0), user.changePassword("p1", "p2"));
        // The change is confirmed on the instance's user object rather than through the module.
        assertTrue(instance.getUser(id).checkPassword("p2"));
        // A hash from hashPassword is accepted by checkPassword for the same plain text.
        assertTrue(user.checkPassword("x", user.hashPassword("x")));
        user.killSession();
        // After killSession, the session id together with its key is no longer active.
        assertFalse(user.isSessionActive(session, instance.getSession(session).getKey()));
    }

    @Test
    public void anAdminSessionIsTheUsers() throws Exception {
        TestHttp.Reply reply = ScriptPage.run(9272, "def u = palio.Groovy.module('user')\n"
                + "u.addUser('um-admin', 'pw')\nu.createSessionAdmin('um-admin')\nprint u.userName()");
        assertEquals("um-admin", reply.text());
    }

    @Test
    public void aPageGrantsAPrivilegeThroughARoleInARegion() throws Exception {
        // Tree type 900 is inserted only when missing.
        if (instance.getPalioConnector().readLine("select ID from P_TREE_TYPES where ID = 900") == null)
            instance.getPalioConnector().write("insert into P_TREE_TYPES (ID, NAME, CODE) values (900, 'um', 'um')");
        // hasPriv is printed before and after the grant, so the first two words must be false and
        // true. userPrivs then lists the privilege code, one user holds it in the region, and the
        // privilege id comes last.
        TestHttp.Reply reply = ScriptPage.run(9271, "def user = palio.Groovy.module('user')\n"
                + "def id = user.addUser('um-bob', 'pw')\n"
                + "def role = user.createRole('um-role', 'Role', null)\n"
                + "def priv = user.createPriv('um-priv', 'filed under the first tree type')\n"
                + "def region = user.createRegion('um-region', 'Region', null)\n"
                + "user.createSession('um-bob')\n"
                + "print user.hasPriv(priv, region)\n"
                + "user.addPrivToRole(role, priv)\n"
                + "user.addRole(id, role, region)\n"
                + "print \" ${user.hasPriv(priv, region)} ${user.userPrivs()} ${user.getUsersWithPrivInRegion(priv, region).size()} $priv\"");
        String[] words = reply.text().split(" ");
        assertEquals(reply.text(), "false true [um-priv] 1", String.join(" ", java.util.Arrays.copyOf(words, 4)));
        // The fifth printed word is the privilege id, and its row must be filed under the admin
        // module's first tree type.
        assertEquals(instance.getModule("admin", Admin.class).getFirstTreeTypeID(),
                instance.getPalioConnector().readLine("select P_TREE_TYPE_ID from P_PRIVS where ID = ?", new Object[] {Long.valueOf(words[4])})[0]);
    }

    @Test
    public void infoListsTheMethods() throws Exception {
        // html.info lists the module's methods as table rows: return type, then the name in bold,
        // then the parameter types.
        String page = TestHttp.get("html.info?_Instance=test&_Module=user").text();
        assertTrue(page.contains("java.lang.Long</td><td><b>createSession</b></td><td>(java.lang.String)"));
        assertTrue(page.contains("<b>hasPriv</b></td><td>(java.lang.Long, java.lang.Long)"));
    }
}
