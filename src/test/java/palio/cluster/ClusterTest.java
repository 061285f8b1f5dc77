/*
 * Checks that changes made through one of two instances sharing a database show up on the other.
 * The changes covered are role grants, a user's locale, a renamed cached role, a logout and a
 * changed login. Each test changes an object through one instance, then polls the other instance
 * through await until the change appears. Both instances are fetched once before all tests and
 * kept in static fields, so every test works on the same two servers and their shared data.
 */
package palio.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

import palio.Current;
import palio.Instance;
import palio.PalioException;
import palio.PalioServer;
import palio.TestServer;
import palio.pelements.PRegion;
import palio.pelements.PRole;
import palio.pelements.PSession;
import palio.pelements.PUser;

/** The instances "test" and "peer" of TestServer: two servers on one database, clustered with each other. */
public class ClusterTest {

    private static Instance test, peer;

    @BeforeClass
    public static void start() throws Exception {
        test = TestServer.instance();
        peer = PalioServer.getInstance("peer");
    }

    /**
     * Polls the condition every 20 ms. Each failed check asserts that 10000 ms from the first call
     * have not passed, so a change that never arrives fails with the given label instead of
     * hanging.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20))
            assertTrue(what + " not seen on the other server", System.currentTimeMillis() < end);
    }

    @Test
    public void rolesAndSettingsOfAUserFollowTheOtherServer() throws Exception {
        PRole role = new PRole(test, null, "clustered", "Clustered", null);
        PRegion region = new PRegion(test, null, "clusterRegion", "Cluster region");
        PUser user = new PUser(test, "clustered", "pw");
        // copy is the peer's own object for the same user ID, so its roles and locale show what
        // the peer knows, not the test instance's state.
        PUser copy = peer.getUser(user.getID());
        assertFalse(copy.hasRole(role.getID(), region.getID()));

        user.addRole(role.getID(), region.getID());
        await("role given", () -> copy.hasRole(role.getID(), region.getID()));
        user.setLocale("de");
        await("language", () -> new Locale("de").equals(copy.getLocale()));
        // The role is taken through the peer's copy and awaited on the test instance's user, which
        // checks the other direction as well.
        copy.removeRole(role.getID(), region.getID());
        await("role taken", () -> !user.hasRole(role.getID(), region.getID()));
    }

    @Test
    public void aClearedCacheIsClearedOnTheOtherServer() throws Exception {
        PRole role = new PRole(test, null, "renamed", "Renamed", null);
        assertEquals("renamed", peer.getRole(role.getID()).getIndexedValue());
        // Sets the test instance as the current one before the role is saved.
        Instance.setCurrent(new Current(test));
        role.setName("renamedAgain");
        role.save();
        // The peer's cached role must drop out first; only then does getRole load it again and see
        // the new indexed value.
        await("cache clear", () -> peer.getCachedRole(role.getID()) == null);
        assertEquals("renamedAgain", peer.getRole(role.getID()).getIndexedValue());
    }

    @Test
    public void aLogoutClosesTheSessionOnTheOtherServer() throws Exception {
        PSession session = new PUser(test, "loggedOut", "pw").login(null, null, null, null);
        assertNotNull(peer.getSession(session.getID(), session.getKey()));
        session.logout();
        await("logout", () -> peer.getSession(session.getID(), session.getKey()) == null);
    }

    @Test
    public void aRenamedLoginWorksUnderItsNewNameOnly() throws Exception {
        PUser user = new PUser(test, "oldLogin", "pw");
        PUser copy = peer.getUser("oldLogin");
        user.changeLogin("newLogin");
        await("new login", () -> "newLogin".equals(copy.getName()));
        // Both instances must resolve the new login to the same user ID and reject the old login
        // with a PalioException.
        for (Instance instance : new Instance[] {test, peer}) {
            assertEquals(user.getID(), instance.getUser("newLogin").getID());
            assertThrows(PalioException.class, () -> instance.getUser("oldLogin"));
        }
    }
}
