/*
 * Tests the page module against two seeded pages, 9201 and 9202, with a request-less html Current
 * set before each test and removed after. URL builders are checked for their exact prefixes and
 * for a checksum that Utils.HTTPverifyCheckSum accepts. Script pages run over HTTP cover headers,
 * cookies, redirects and binary output. The remaining tests cover page protection, single-use
 * unique ids, and urlContent's credentials and header exchange against a local HTTP server.
 */
package palio.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import palio.Current;
import palio.Instance;
import palio.PalioException;
import palio.TestHttp;
import palio.TestServer;
import palio.Utils;

/** The page module: signed page URLs, login/logout links, protection and unique ids, outbound GET. */
public class PageTest {

    private Instance instance;

    @Before
    public void current() throws Exception {
        instance = TestServer.instance();
        // The two pages differ in their flags: pt-home turns out protected, and pt-form's links
        // carry a _UniqueID, as protectionAndUniqueIDs shows.
        TestServer.page(9201, "pt-home", null, "Y", "N", "N");
        TestServer.page(9202, "pt-form", null, "N", "Y", "N");
        Instance.setCurrent(new Current(instance, "html"));
    }

    @After
    public void clear() {
        Instance.setCurrent(null);
    }

    /**
     * Checks the exact prefix, then verifies the checksum over the whole query after the question
     * mark.
     */
    private void assertSigned(String url, String start) throws PalioException {
        assertTrue(url, url.startsWith(start));
        Utils.HTTPverifyCheckSum(instance, url.substring(url.indexOf('?') + 1));
    }

    @Test
    public void pageLinksAreSigned() throws Exception {
        assertSigned(Page.pageURL(9201), "html.run?_Instance=test&_PageID=9201&_CheckSum=");
        // The row id and the extra parameters come before _CheckSum, inside the query that the
        // checksum is verified over.
        assertSigned(Page.pageURL(9201L, 3, "&x=1"), "html.run?_Instance=test&_PageID=9201&_RowID=3&x=1&_CheckSum=");
        assertSigned(Page.url("pt-home"), "html.run?_Instance=test&_PageID=9201&_CheckSum=");
        assertThrows(PalioException.class, () -> Page.url("pt-none"));
        assertSigned(Page.login(9201), "html.run?_Instance=test&_PageID=9201&_Action=Login&_CheckSum=");
        assertSigned(Page.logout(), "html.run?_Instance=test&_Action=Logout&_CheckSum=");
        // Once _LoginPageID is set, the logout link targets that page.
        Instance.getCurrent().setGlobalParam("_LoginPageID", "9201");
        assertSigned(Page.logout(), "html.run?_Instance=test&_PageID=9201&_Action=Logout&_CheckSum=");
        // On a soap channel no page URL is built.
        Instance.setCurrent(new Current(instance, "soap"));
        assertNull(Page.pageURL(9201));
    }

    @Test
    public void aPageWritesHeadersCookiesLinksRedirectsAndBytes() throws Exception {
        // Page 9212 prints the pt cookie and the X-In header. It is created before 9211 so that
        // 9211 can link to it.
        ScriptPage.run(9212, "def page = palio.Groovy.module('page'); print page.getCookie('pt') + ' ' + page.getHeader('X-In')");
        TestHttp.Reply reply = ScriptPage.run(9211, "def page = palio.Groovy.module('page')\n"
                + "page.setHeader('X-Out', 'o'); page.addCookie('pt', 'c1'); print page.pageURL(9212)");
        assertEquals("o", reply.header("X-Out"));
        assertEquals("pt=c1", reply.header("Set-Cookie"));
        assertTrue(reply.text(), reply.text().startsWith("/html.run?_Instance=test&_PageID=9212&_CheckSum="));
        // Following the signed link with that cookie and header proves page 9212 reads both.
        // substring(1) drops the leading slash, because TestHttp.get takes a relative path.
        assertEquals("c1 i", TestHttp.get(reply.text().substring(1), "Cookie", "pt=c1", "X-In", "i").text());

        reply = ScriptPage.run(9213, "palio.Groovy.module('page').redirectHeader('html.run?_Instance=test&_PageID=9212')");
        assertEquals(302, reply.status);
        assertTrue(reply.header("Location").endsWith("html.run?_Instance=test&_PageID=9212"));
        TestServer.object(9214, "script9214", "palio.Groovy.module('page').writeBinary([0, 1, -1] as byte[])");
        TestServer.page(9214, "script9214", 9214L, "N", "N", "N");
        // IS_BINARY is set in the table after the page is stored, so the cached page is cleared
        // and the next request reads the flag.
        instance.getPalioConnector().write("update P_PAGES set IS_BINARY = 'Y' where ID = 9214");
        instance.clear(Instance.PAGE, 9214L);
        assertArrayEquals(new byte[] {0, 1, -1}, TestHttp.get("html.run?_Instance=test&_PageID=9214").body);
    }

    @Test
    public void protectionAndUniqueIDs() throws Exception {
        Page page = instance.getModule("page", Page.class);
        assertTrue(page.isProtected(9201L));
        assertFalse(page.isProtected(9202L));
        // Only 9202 gets a _UniqueID in its URL. checkUniqueID accepts that id once and rejects
        // reuse, and the no-argument form returns false here.
        String url = Page.pageURL(9202);
        assertTrue(url, url.contains("&_UniqueID="));
        Long uniqueID = Long.valueOf(url.replaceAll(".*_UniqueID=(\\d+).*", "$1"));
        assertTrue(page.checkUniqueID(uniqueID));
        assertFalse(page.checkUniqueID(uniqueID));
        assertFalse(page.checkUniqueID());
    }

    @Test
    public void urlContentSendsCredentialsAndReturnsHeaders() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The handler echoes the request's Authorization and X-A headers on two lines and adds
            // X-B to the reply.
            byte[] reply = (exchange.getRequestHeaders().getFirst("Authorization") + "\r\n" + exchange.getRequestHeaders().getFirst("X-A"))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-B", "b");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            Map<String, Object> headers = new HashMap<String, Object>();
            headers.put("X-A", "a");
            // Basic credentials are built from u and p. Each reply line comes back ended by a bare
            // newline rather than the server's CRLF.
            assertEquals("Basic dTpw\na\n", Page.urlContent(url, "u", "p", "UTF-8", headers));
            // Reply headers are written back into the passed map with lists as values, and the key
            // appears as X-b.
            assertEquals("b", ((java.util.List<?>) headers.get("X-b")).get(0));
        } finally {
            server.stop(0);
        }
        // After the server stops, the same URL throws PalioException.
        assertThrows(PalioException.class, () -> Page.urlContent("http://127.0.0.1:" + server.getAddress().getPort() + "/", null));
    }
}
