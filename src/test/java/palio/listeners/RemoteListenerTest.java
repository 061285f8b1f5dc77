/*
 * Calls the peer instance's remote listener through remote connectors of the test instance. It
 * covers allowed and refused modules and objects, logins by designer users and by the listener's
 * own user, a listener started here without a user, and the dedicated connection of a netobjects
 * connector. The static instance is set once in start. connector builds a RemoteConnector from a
 * scheme URL that points at the peer.
 */
package palio.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import palio.Instance;
import palio.PalioException;
import palio.PalioServer;
import palio.TestServer;
import palio.connectors.Connector;
import palio.connectors.DedicatedConnectionSupport;
import palio.connectors.PooledConnector;
import palio.connectors.RemoteConnector;

/** The RemoteConnector "remote" of instance "test" calling the RemoteListener of instance "peer" (see TestServer). */
public class RemoteListenerTest {

    private static Instance instance;

    @BeforeClass
    public static void start() throws Exception {
        instance = TestServer.instance();
        // Object 4701 answers with the running instance's name and the sum of its two arguments.
        // It is then cleared from the peer instance before any call, so the peer works from what
        // was just written.
        TestServer.object(4701, "remote.sum", "instance.name + ':' + (args[0] + args[1])");
        PalioServer.getInstance("peer").clear(Instance.OBJECT, 4701L);
    }

    private static RemoteConnector connector(String name, String scheme, String user, String password) throws Exception {
        return connector(name, scheme, TestServer.REMOTE_PORT, user, password);
    }

    private static RemoteConnector connector(String name, String scheme, int port, String user, String password) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("user", user);
        properties.setProperty("password", password);
        properties.setProperty("timeout", "10");
        // The URL path names the peer instance, and the connector is given the test instance
        // before use.
        Connector connector = Connector.getConnector(null, name, scheme + "://127.0.0.1:" + port + "/peer", properties, 0, false, false, false);
        connector.setInstance(instance);
        return (RemoteConnector) connector;
    }

    /**
     * Any module is probed with its toLong call, and the refusal is recognised by a part of the
     * exception message.
     */
    private static void assertRefused(RemoteConnector connector, String module, String message) {
        try {
            connector.invoke(module, "toLong", new Object[] {"1"});
            fail("call accepted");
        } catch (PalioException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains(message));
        }
    }

    @Test
    public void invokesAllowedModulesAndObjects() throws Exception {
        RemoteConnector remote = (RemoteConnector) instance.getConnector("remote");
        assertEquals(42L, remote.invoke("palio", "toLong", new Object[] {" 42 "}));
        // 2 + 3 evaluated on the peer gives "peer:5".
        assertEquals("peer:5", remote.invokeObject("remote.sum", new Object[] {2, 3}));
        assertRefused(remote, "user", "No priv to access module user");
        try {
            remote.invokeObject("ws.Calc", null);
            fail("object not in the list accepted");
        } catch (PalioException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("No priv to access object ws.Calc"));
        }

        // the pool's periodic refresh keeps the free connection: the listener answers "refresh" with "OK"
        Method refresh = PooledConnector.class.getDeclaredMethod("refresh");
        // refresh is reached by reflection; setAccessible is needed because it is not accessible
        // from this package.
        refresh.setAccessible(true);
        refresh.invoke(remote);
        assertEquals(1L, remote.getInfo()[4]);
    }

    @Test
    public void logsInWithDesignerUsersAndRefusesWrongPasswords() throws Exception {
        // Removing ID 4701 first lets the test run again without a duplicate ID.
        instance.getPalioConnector().write("delete from DS_USERS where ID = 4701");
        // The password column holds the bytes of "pass".
        instance.getPalioConnector().write("insert into DS_USERS (ID, CREATE_DATE, LOGIN, PASSWORD) values (4701, ?, 'designer', ?)",
                new Object[] {new java.util.Date(), "pass".getBytes()});
        assertEquals(7L, connector("designer", "remote", "designer", "pass").invoke("palio", "toLong", new Object[] {"7"}));
        assertRefused(connector("badDesigner", "remote", "designer", "wrong"), "palio", "Authorization failed");
        // A wrong password is refused the same way for the listener's own remote user.
        assertRefused(connector("badRemote", "remote", "remote", "wrong"), "palio", "Authorization failed");

        // a listener configured without "user" still logs in the designer users
        int port;
        // Binding port 0 and then closing the socket picks a free port for the new listener.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Properties properties = new Properties();
        properties.setProperty("port", String.valueOf(port));
        properties.setProperty("modules", "palio");
        RemoteListener listener = new RemoteListener("noUser", PalioServer.getInstance("peer"), properties);
        try {
            assertEquals(8L, connector("noUser", "remote", port, "designer", "pass").invoke("palio", "toLong", new Object[] {"8"}));
        } finally {
            // Closing the listener frees the port even when the call fails.
            listener.close();
        }
    }

    @Test
    public void palioConnectorEndsItsTransaction() throws Exception {
        RemoteConnector palio = connector("remotePalio", "netobjects", "remote", "secret");
        ((DedicatedConnectionSupport) palio).dedicatedStart();
        // dedicatedStart brings info slot 2 to 1; dedicatedStop returns it to 0, while slot 4 ends
        // at 1.
        assertEquals(1L, palio.getInfo()[2]);
        ((DedicatedConnectionSupport) palio).dedicatedStop();
        assertEquals(0L, palio.getInfo()[2]);
        assertEquals(1L, palio.getInfo()[4]);
    }
}
