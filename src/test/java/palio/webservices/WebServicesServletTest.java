/*
 * Publishes Groovy classes as SOAP services of the test instance and calls them with hand-built
 * SOAP 1.1 envelopes over HTTP. The class setup adds a ws.call privilege on a role held by
 * ws.caller and not by ws.stranger. The tests cover the WSDL, republishing after an object
 * changes, UsernameToken login with privilege checks and sessions kept per user, a service open
 * only to the server admin, and a reply whose signature is checked with the public key from a
 * keystore the test creates.
 */
package palio.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import palio.Instance;
import palio.TestHttp;
import palio.TestServer;
import palio.config.PalioConfig;
import palio.pelements.PPriv;
import palio.pelements.PRole;
import palio.pelements.PUser;

/** Groovy web services of the test instance (see TestServer.CONFIGURATION) through WebServicesServlet. */
public class WebServicesServletTest {

    private static Instance instance;

    /**
     * The classes built here differ only in name and in the body of add; who returns the session
     * user's ID as text, or null without a session.
     */
    private static String calc(String name, String body) {
        return "package ws; @javax.jws.WebService class " + name + " { int add(int a, int b) { " + body + " }\n"
                + " String who() { palio.Instance.getCurrent().getSession()?.getUserID()?.toString() } }";
    }

    @BeforeClass
    public static void start() throws Exception {
        instance = TestServer.instance();
        // Each object ws.X is reached as XService under services/test/.
        TestServer.object(9101, "ws.Calc", calc("Calc", "a + b"));
        TestServer.object(9102, "ws.Plain", "package ws; class Plain { int add(int a, int b) { a + b } }");
        TestServer.object(9103, "ws.UserCalc", calc("UserCalc", "a + b"));
        TestServer.object(9104, "ws.AdminCalc", calc("AdminCalc", "a + b"));
        TestServer.object(9105, "ws.SignedCalc", calc("SignedCalc", "a + b"));
        instance.getPalioConnector().write("insert into P_TREE_TYPES (ID, NAME, CODE) values (9100, 'ws', 'ws')");
        PPriv priv = new PPriv(instance, 9100L, "Call", "ws.call", null);
        PRole role = new PRole(instance, null, "ws.callers", "Callers", null);
        instance.getPalioConnector().addPrivToRole(role.getID(), priv.getID());
        role.addPriv(priv.getID());
        new PUser(instance, "ws.caller", "pw").addRole(role.getID(), null);
        new PUser(instance, "ws.stranger", "pw");
    }

    /** POSTs a SOAP 1.1 call of the operation, with a UsernameToken when login is given; returns status and body. */
    private static Object[] call(String service, String operation, String args, String login, String password) throws Exception {
        // Login and password go into a WS-Security UsernameToken as PasswordText, inserted as they
        // are, so they must not contain XML markup characters.
        String header = login == null ? "" : "<s:Header><o:Security s:mustUnderstand='1' xmlns:o="
                + "'http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd'><o:UsernameToken>"
                + "<o:Username>" + login + "</o:Username><o:Password Type='http://docs.oasis-open.org/wss/2004/01/"
                + "oasis-200401-wss-username-token-profile-1.0#PasswordText'>" + password + "</o:Password>"
                + "</o:UsernameToken></o:Security></s:Header>";
        String envelope = "<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'>" + header + "<s:Body>"
                + "<w:" + operation + " xmlns:w='http://ws/'>" + args + "</w:" + operation + "></s:Body></s:Envelope>";
        // SOAP 1.1 needs a SOAPAction header; an empty quoted value is enough here.
        TestHttp.Reply reply = TestHttp.post("services/test/" + service, envelope, "Content-Type", "text/xml; charset=UTF-8", "SOAPAction", "\"\"");
        return new Object[] {reply.status, reply.text()};
    }

    private static void assertFault(Object[] reply) {
        // SOAP 1.1 sends faults with HTTP 500; "Fault>" matches the element with any prefix.
        assertEquals(500, reply[0]);
        assertTrue((String) reply[1], ((String) reply[1]).contains("Fault>"));
    }

    @Test
    public void wsdlCallAndRepublishAfterRefresh() throws Exception {
        TestHttp.Reply wsdl = TestHttp.get("services/test/CalcService?wsdl");
        assertEquals(200, wsdl.status);
        assertTrue(wsdl.text(), wsdl.text().contains("definitions") && wsdl.text().contains("name=\"add\""));
        // The plain class has no @WebService annotation, so it gets no WSDL.
        assertEquals("a class without @WebService is not published", 404, TestHttp.get("services/test/PlainService?wsdl").status);

        Object[] sum = call("CalcService", "add", "<arg0>2</arg0><arg1>3</arg1>", null, null);
        assertTrue((String) sum[1], ((String) sum[1]).contains("<return>5</return>"));
        // The source now multiplies, so 2 and 3 must give 6 without a restart.
        TestServer.object(9101, "ws.Calc", calc("Calc", "a * b"));
        assertTrue(((String) call("CalcService", "add", "<arg0>2</arg0><arg1>3</arg1>", null, null)[1]).contains("<return>6</return>"));
    }

    @Test
    public void usernameTokenChecksPasswordAndPrivilegeWithCookieSessions() throws Exception {
        // Sets Instance's private sessionCookies to true by reflection; finally sets it back to
        // false for the other tests.
        Field cookies = Instance.class.getDeclaredField("sessionCookies");
        cookies.setAccessible(true);
        cookies.set(instance, true);
        try {
            Object[] reply = call("UserCalcService", "who", "", "ws.caller", "pw");
            assertEquals((String) reply[1], 200, reply[0]);
            Long userID = instance.getUser("ws.caller").getID();
            // who must see the session opened for the token's user.
            assertTrue((String) reply[1], ((String) reply[1]).contains("<return>" + userID + "</return>"));
            // Wrong password, no ws.call privilege and no token must each give a fault.
            assertFault(call("UserCalcService", "who", "", "ws.caller", "wrong"));
            assertFault(call("UserCalcService", "who", "", "ws.stranger", "pw"));
            assertFault(call("UserCalcService", "who", "", null, null));

            // The user's kept session is logged out and its row deleted; the next call must still
            // succeed by opening a new one.
            Long sessionID = sessionOf(userID);
            instance.getSession(sessionID).logout();
            instance.getPalioConnector().write("delete from P_SESSIONS where ID = ?", new Object[] {sessionID});
            assertEquals("a dead session is replaced", 200, call("UserCalcService", "add", "<arg0>1</arg0><arg1>1</arg1>", "ws.caller", "pw")[0]);
        } finally {
            cookies.set(instance, false);
        }
    }

    /**
     * Looks in each WebServiceData's map from user ID to session ID and returns the first match,
     * or null.
     */
    private static Long sessionOf(Long userID) {
        for (WebServiceData data : instance.getWebServicesData())
            if (data.getSessions().containsKey(userID))
                return data.getSessions().get(userID);
        return null;
    }

    @Test
    public void adminAuthorizedServiceAcceptsTheServerAdmin() throws Exception {
        assertTrue(((String) call("AdminCalcService", "add", "<arg0>4</arg0><arg1>5</arg1>", "admin", "admin")[1]).contains("<return>9</return>"));
        assertFault(call("AdminCalcService", "add", "<arg0>4</arg0><arg1>5</arg1>", "admin", "wrong"));
        // ws.caller has a valid login and ws.call, but the service accepts only the admin.
        assertFault(call("AdminCalcService", "add", "<arg0>4</arg0><arg1>5</arg1>", "ws.caller", "pw"));
    }

    @Test
    public void signatureOutSignsTheReplyWithThePrivateKeyPassword() throws Exception {
        File keystore = new File(PalioConfig.getBaseDir(), "ws-sign.jks");
        keystore.getParentFile().mkdirs();
        // Removed first because keytool refuses to add an alias that already exists in the store.
        keystore.delete();
        // Runs the keytool of the running JDK to make an RSA key pair with a self-signed
        // certificate under alias server, with separate store and key passwords.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server", "-keyalg", "RSA",
                "-dname", "CN=server", "-storetype", "JKS", "-keystore", keystore.getPath(), "-storepass", "storepass", "-keypass", "keypass")
                .inheritIO().start().waitFor());
        // A WSS4J Merlin crypto file beside the keystore, giving its type, password and path.
        Files.writeString(new File(keystore.getParentFile(), "ws-sign.properties").toPath(), "org.apache.wss4j.crypto.merlin.keystore.type=jks\n"
                + "org.apache.wss4j.crypto.merlin.keystore.password=storepass\norg.apache.wss4j.crypto.merlin.keystore.file=" + keystore.getPath());
        Object[] reply = call("SignedCalcService", "add", "<arg0>2</arg0><arg1>3</arg1>", null, null);
        assertEquals((String) reply[1], 200, reply[0]);

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for the getElementsByTagNameNS lookups below.
        factory.setNamespaceAware(true);
        Document envelope = factory.newDocumentBuilder().parse(new InputSource(new StringReader((String) reply[1])));
        KeyStore store = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(keystore)) {
            store.load(in, "storepass".toCharArray());
        }
        // The first Signature element is validated against the public key of the generated
        // certificate.
        DOMValidateContext context = new DOMValidateContext(store.getCertificate("server").getPublicKey(),
                envelope.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
        // Declares the Body's wsu:Id as an ID attribute, so the signature's reference to the body
        // can be resolved.
        context.setIdAttributeNS((Element) envelope.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0),
                "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "Id");
        context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE); // WSS4J signs with RSA-SHA1 by default
        // True only if the signature over the reply's body checks out with that key.
        assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
    }
}
