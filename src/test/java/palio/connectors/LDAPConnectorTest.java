/*
 * Exercises an LDAP connector against an in-memory directory that holds one person under
 * ou=people. It covers listing, lookup, binding, renaming, making and removing subcontexts,
 * reading and changing attributes, and three forms of search. The directory server starts once on
 * a free loopback port before all tests and shuts down after them. The connector is built on the
 * server's URL, added to the test instance and initialised. All tests share one directory, so an
 * entry that one test adds or changes is seen by the others.
 */
package palio.connectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.naming.NameNotFoundException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.directory.DirContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import palio.Instance;
import palio.PalioException;
import palio.TestServer;

/** An LDAP connector added to the test instance, against UnboundID's in-memory server on a free port. */
public class LDAPConnectorTest {

    private static InMemoryDirectoryServer server;
    private static LDAPConnector ldap;

    @BeforeClass
    public static void start() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addAdditionalBindCredentials("cn=admin", "secret");
        // Port 0 lets the listener take any free port; the connector URL reads it back later
        // through getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default", InetAddress.getLoopbackAddress(), 0, null));
        config.setSchema(null); // the Java object classes of JNDI bind are not in the standard schema
        server = new InMemoryDirectoryServer(config);
        // Entries are added parent first: the base, then the organizational unit, then the person
        // below it.
        server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        server.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        server.add("dn: uid=anna,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: anna", "cn: Anna", "sn: Nowak",
                "mail: anna@example.com");
        server.startListening();
        Properties properties = new Properties();
        properties.setProperty("principal", "cn=admin");
        properties.setProperty("credentials", "secret");
        Instance instance = TestServer.instance();
        // The URL ends with the base DN, so every name passed to the connector below is relative
        // to it, for example "ou=people".
        ldap = (LDAPConnector) Connector.getConnector(null, "ldap", "ldap://127.0.0.1:" + server.getListenPort() + "/dc=example,dc=com", properties, 0,
                false, false, false);
        instance.addConnector("ldap", ldap);
        ldap.setInstance(instance);
        ldap.init();
    }

    @AfterClass
    public static void stop() {
        server.shutDown(true);
    }

    @SuppressWarnings("unchecked")
    private static List<String> values(LinkedList<?> attributes, String id) {
        for (Object attribute : attributes)
            if (id.equalsIgnoreCase((String) ((Object[]) attribute)[0]))
                return (List<String>) ((Object[]) attribute)[1];
        return null;
    }

    /** A bound object (JDK 17 refuses to deserialise serialised ones read from LDAP). */
    private static Reference note(String text) {
        // Two References with the same class name and addresses compare equal, so a lookup can be
        // checked with assertEquals against a freshly made note.
        return new Reference("java.lang.String", new StringRefAddr("text", text));
    }

    @Test
    public void listsLooksUpBindsAndRenames() throws Exception {
        // list gives Object[] entries whose first element is the name relative to the listed
        // context.
        assertEquals("uid=anna", ((Object[]) ldap.list("ou=people").get(0))[0]);
        // A lookup of the person entry gives a directory context rather than a bound object.
        assertTrue(ldap.lookup("uid=anna,ou=people") instanceof DirContext);

        ldap.bind("cn=note,ou=people", note("hello"));
        assertEquals(note("hello"), ldap.lookup("cn=note,ou=people"));
        // rebind replaces the bound note and rename moves it, so the new name must give "world".
        ldap.rebind("cn=note,ou=people", note("world"));
        ldap.rename("cn=note,ou=people", "cn=memo,ou=people");
        assertEquals(note("world"), ldap.lookup("cn=memo,ou=people"));
        ldap.unbind("cn=memo,ou=people");
        ldap.createSubcontext("ou=groups");
        // The base now holds ou=people and ou=groups, so it lists 2 entries; after
        // destroySubcontext only ou=people is left.
        assertEquals(2, ldap.list("").size());
        ldap.destroySubcontext("ou=groups");
        assertEquals(1, ldap.list("").size());
        // After unbind the name is gone, and the connector reports this as a PalioException that
        // carries the NameNotFoundException as its cause.
        try {
            ldap.lookup("cn=memo,ou=people");
            fail();
        } catch (PalioException e) {
            assertTrue(e.getCause() instanceof NameNotFoundException);
        }
    }

    @Test
    public void readsAndModifiesAttributes() throws Exception {
        String anna = "uid=anna,ou=people";
        assertEquals(Arrays.asList("Nowak"), values(ldap.getAttributes(anna), "sn"));
        // With an array of IDs only the named attribute comes back, so the list has one element.
        LinkedList<?> mail = ldap.getAttributes(anna, new Object[] {"mail"});
        assertEquals(1, mail.size());
        assertEquals(Arrays.asList("anna@example.com"), values(mail, "mail"));

        // The modification code is a DirContext constant widened to long.
        ldap.modifyAttribute(anna, (long) DirContext.REPLACE_ATTRIBUTE, "mail", "anna@example.org");
        // modifyAttributes takes an array of {ID, value} pairs.
        ldap.modifyAttributes(anna, (long) DirContext.ADD_ATTRIBUTE, new Object[] {new Object[] {"description", "admin"}});
        assertEquals(Arrays.asList("anna@example.org"), values(ldap.getAttributes(anna), "mail"));
        assertEquals(Arrays.asList("admin"), values(ldap.getAttributes(anna), "description"));
        // Removing the only value of description leaves the entry without that attribute, so
        // values returns null.
        ldap.modifyAttribute(anna, (long) DirContext.REMOVE_ATTRIBUTE, "description", "admin");
        assertEquals(null, values(ldap.getAttributes(anna), "description"));
    }

    @Test
    public void searchesThreeWays() throws Exception {
        // A search by {ID, value} pairs returns names relative to the searched context; a pair
        // that matches nothing gives an empty list.
        assertEquals(Arrays.asList("uid=anna"), ldap.search("ou=people", new Object[] {new Object[] {"sn", "Nowak"}, new Object[] {"mail", null}}));
        assertEquals(Arrays.asList(), ldap.search("ou=people", new Object[] {new Object[] {"sn", "Kowalski"}}));
        // The same search given as two parallel arrays of IDs and values.
        assertEquals(Arrays.asList("uid=anna"), ldap.search("ou=people", new Object[] {"uid"}, new Object[] {"anna"}));
        // A filter search from the base returns the name relative to the base, so it includes
        // ou=people.
        assertEquals(Arrays.asList("uid=anna,ou=people"), ldap.search("", "(&(objectClass=inetOrgPerson)(cn=Ann*))", 2L, 10L, 1000L));
        try {
            // Two IDs with one value cannot be paired up, and the connector refuses them with a
            // PalioException whose message contains "Liczba".
            ldap.search("ou=people", new Object[] {"uid", "sn"}, new Object[] {"anna"});
            fail();
        } catch (PalioException e) {
            assertTrue(e.getMessage().contains("Liczba"));
        }
    }
}
