/*
 * Drives html.run and html.script over real HTTP against the shared instance test, storing Groovy
 * objects and pages through TestServer before each request. The tests cover a header object with a
 * page MIME type, the checksum rule for query strings, login and logout with the session carried
 * in the URL, one-time unique ids, script errors that replace partial output with an error page,
 * and signed script files. Setup starts the server once and creates the user that the login test
 * signs in as. Each test uses its own ids in the 500s.
 */
package html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import palio.Current;
import palio.Instance;
import palio.TestHttp;
import palio.TestHttp.Reply;
import palio.TestServer;
import palio.config.PalioConfig;
import palio.pelements.PUser;

/** Page requests through html.run (and script files through html.script) on the test instance. */
public class RunTest {

    /**
     * Handle to instance test, set once in start and used for direct database writes and cache
     * clears.
     */
    private static Instance instance;

    @BeforeClass
    public static void start() throws Exception {
        instance = TestServer.instance();
        // Creates runuser with password secret, the credentials posted to the login action in
        // protectedPageNeedsALogin.
        new PUser(instance, "runuser", "secret");
    }

    /** The servlet path with the query signed as the Page module signs it. */
    private static String signed(String servlet, String query) throws Exception {
        // Joins servlet and query with a question mark, because TestHttp.signed computes the
        // checksum over the text after it, using the SID of instance test.
        return TestHttp.signed(servlet + "?" + query);
    }

    @Test
    public void pageRunsItsObjectsWithTheParametersInItsContentType() throws Exception {
        // The header is a Groovy class whose static run prints through the current writer, while
        // the body is a plain script that reads the global parameter name.
        TestServer.object(501, "RunHeader", "class RunHeader { static run() { palio.Instance.current.writer.print('[head]') } }");
        TestServer.object(502, "RunHello", "print 'Hello ' + current.getGlobalParam('name')");
        TestServer.page(501, "runHello", 502L, "N", "N", "N");
        // Deleting the MIME row first lets the insert of id 501 succeed when the test runs again
        // on the same in-memory database.
        instance.getPalioConnector().write("delete from P_MIME_TYPES where ID = 501");
        instance.getPalioConnector().write("insert into P_MIME_TYPES (ID, NAME, VALUE) values (501, 'plain', 'text/plain')");
        // TestServer.page writes neither the MIME type nor the header object, so both columns are
        // set here with an update.
        instance.getPalioConnector().write("update P_PAGES set P_MIME_TYPE_ID = 501, P_OBJECT_ID_HEADER = 501 where ID = 501");
        // Drops the cached page, so the next request reads the updated row.
        instance.clear(Instance.PAGE, 501L);

        Reply reply = TestHttp.get(signed("html.run", "_Instance=test&_PageID=501&name=Ann"));
        assertEquals(200, reply.status);
        assertEquals("[head]Hello Ann", reply.text());
        // startsWith allows a charset suffix, and the header value also serves as the failure
        // message.
        assertTrue(reply.header("Content-Type"), reply.header("Content-Type").startsWith("text/plain"));

        // An entry URL (only _Instance and _PageID) needs no checksum; any other query does.
        assertEquals("[head]Hello null", TestHttp.get("html.run?_Instance=test&_PageID=501").text());
        // Adding name=Ann without a checksum turns the URL into a non-entry URL, so the request is
        // refused.
        assertEquals(403, TestHttp.get("html.run?_Instance=test&_PageID=501&name=Ann").status);
        // Changing a value after signing makes the checksum mismatch, and the reply names the
        // wrong checksum.
        Reply altered = TestHttp.get(signed("html.run", "_Instance=test&_PageID=501&name=Ann").replace("name=Ann", "name=Bob"));
        assertEquals(403, altered.status);
        assertTrue(altered.text().contains("Wrong checksum"));
        // An unknown page id and an unknown instance name both give 404.
        assertEquals(404, TestHttp.get("html.run?_Instance=test&_PageID=599").status);
        assertEquals(404, TestHttp.get("html.run?_Instance=nothing&_PageID=501").status);
    }

    @Test
    public void protectedPageNeedsALogin() throws Exception {
        // The page prints the user name, session id and key, so the test can read the session back
        // out of the reply.
        TestServer.object(511, "RunSecret", "print \"secret of ${current.session.userName} ${current.session.ID}:${current.session.key}\"");
        // The first flag Y marks page 511 as protected.
        TestServer.page(511, "runSecret", 511L, "Y", "N", "N");
        TestServer.object(512, "RunLoginForm", "print 'login form ' + current.lastException?.message");
        TestServer.page(512, "runLoginForm", 512L, "N", "N", "N");

        // With no session the page answers 403, but with _LoginID=512 the login form page is shown
        // instead, with no exception yet.
        assertEquals(403, TestHttp.get(signed("html.run", "_Instance=test&_PageID=511")).status);
        assertEquals("login form null", TestHttp.get(signed("html.run", "_Instance=test&_PageID=511&_LoginID=512")).text());

        String login = signed("html.run", "_Instance=test&_PageID=511&_Action=Login&_LoginID=512");
        // A wrong password shows the login form again, and lastException carries the message
        // BadLogin.
        assertEquals("login form BadLogin", TestHttp.post(login, "_Login=runuser&_Password=wrong").text());
        Reply reply = TestHttp.post(login, "_Login=runuser&_Password=secret");
        assertEquals(200, reply.status);
        // matches needs the whole text to fit the pattern. Group 1 captures the numeric session id
        // and group 2 the key.
        Matcher session = Pattern.compile("secret of runuser (\\d+):(\\w+)").matcher(reply.text());
        assertTrue(reply.text(), session.matches());

        // The session rides in the URL (the test instance has no session cookies).
        String inSession = "_Instance=test&_PageID=511&_SessionID=" + session.group(1) + "&_SessionKey=" + session.group(2);
        // Reusing the id and key in a signed URL must give the same text as the reply right after
        // login.
        assertEquals(reply.text(), TestHttp.get(signed("html.run", inSession)).text());
        // Logout ends the session: both the logout request and any later use of the same id and
        // key answer 403.
        assertEquals(403, TestHttp.get(signed("html.run", inSession + "&_Action=Logout")).status);
        assertEquals(403, TestHttp.get(signed("html.run", inSession)).status);
    }

    @Test
    public void uniqueIdPageIsServedOnce() throws Exception {
        TestServer.object(521, "RunOnce", "print 'once'");
        // The second flag Y makes page 521 require a unique id.
        TestServer.page(521, "runOnce", 521L, "N", "Y", "N");
        // A Current for this instance is set only around getUniqueID and then cleared again.
        Instance.setCurrent(new Current(instance));
        long uid = instance.getUniqueID();
        Instance.setCurrent(null);

        String url = signed("html.run", "_Instance=test&_PageID=521&_UniqueID=" + uid);
        assertEquals("once", TestHttp.get(url).text());
        // The same URL sent a second time gets 409, because its id has been used.
        assertEquals(409, TestHttp.get(url).status);
        // A request with no _UniqueID also gets 409.
        assertEquals(409, TestHttp.get("html.run?_Instance=test&_PageID=521").status);
    }

    @Test
    public void scriptErrorsGiveTheErrorPage() throws Exception {
        // The script prints partial before it throws. The reply must hold the exception message
        // but not that earlier output.
        TestServer.object(531, "RunBroken", "print 'partial'; throw new IllegalStateException('broken script')");
        TestServer.page(531, "runBroken", 531L, "N", "N", "N");
        Reply reply = TestHttp.get("html.run?_Instance=test&_PageID=531");
        assertEquals(500, reply.status);
        assertTrue(reply.text(), reply.text().contains("broken script"));
        assertFalse(reply.text().contains("partial"));

        // An object in the old page language is refused.
        instance.getPalioConnector().write("update P_OBJECTS set TYPE_ID = 1 where ID = 531");
        instance.clear(Instance.OBJECT, 531L);
        reply = TestHttp.get("html.run?_Instance=test&_PageID=531");
        assertEquals(500, reply.status);
        assertTrue(reply.text(), reply.text().contains("old Palio language"));
    }

    @Test
    public void scriptServesSignedFiles() throws Exception {
        // Run.js is written where the signed html.script request for instance test and
        // _fileName=run.js is expected to find it.
        File file = new File(PalioConfig.getBaseDir(), "scripts/test/run.js");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "var run = 1;");
        Reply reply = TestHttp.get(signed("html.script", "_Instance=test&_fileName=run.js"));
        assertEquals(200, reply.status);
        assertEquals("var run = 1;", reply.text());
        // The canonical path of the served file must be a key in script.cache.
        assertTrue(script.cache.containsKey(file.getCanonicalPath()));
        // The same request without a checksum is refused.
        assertEquals(403, TestHttp.get("html.script?_Instance=test&_fileName=run.js").status);
        // A file name that climbs out with ../ gives 404, even when the URL is signed.
        assertEquals(404, TestHttp.get(signed("html.script", "_Instance=test&_fileName=../run.js")).status);
    }
}
