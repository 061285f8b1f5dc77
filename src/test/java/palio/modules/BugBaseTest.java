/*
 * Files a bug from a page script under a logged-in session and reads it back by field index. It
 * then adds a param, searches, closes the bug and probes missing ids directly on the module. A
 * second script reads a module without code and a bug whose category and priority codes are not
 * added in this class. The last test posts to a local HTTP server that echoes a header and the
 * body.
 */
package palio.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import palio.PalioException;
import palio.TestHttp;
import palio.TestServer;

/** The bugbase module: resources, bugs with comments, keywords and params, and the POST helper. */
public class BugBaseTest {

    @Test
    public void aPageFilesABugThatIsCommentedAndClosed() throws Exception {
        // createSession makes bt-reporter the current user, which the bug then shows at index 7.
        TestHttp.Reply reply = ScriptPage.run(9241, "def user = palio.Groovy.module('user')\n"
                + "user.addUser('bt-reporter', 'pw'); user.createSession('bt-reporter')\n"
                + "def bugs = palio.Groovy.module('bugbase')\n"
                + "def module = bugs.addModule('Shop', 'bt-shop', null)\n"
                + "bugs.addCategory('Crash', 'bt-crash', null); bugs.addPriority('High', 'bt-high', null); bugs.addState('Active', 'A', null)\n"
                + "def id = bugs.addBug('bt-crash', module, 'bt-high', 'Cart is empty', 'cart; checkout,cart', 'steps', false, null, null)\n"
                + "bugs.addBugComment(id, 'A', 'seen it')\n"
                + "def bug = bugs.getBug(id)\n"
                + "print([bug[1], bug[4], bug[5], bug[7], bug[12], bug[15], bug[14].size(), id, module].join('|'))");
        String[] fields = reply.text().split("\\|");
        // Only the first seven fields are compared, because the id and module at 7 and 8 vary. The
        // keywords "cart; checkout,cart" come back as "cart, checkout", split on both separators
        // with the repeat dropped. Index 14 holds the one comment.
        assertEquals(reply.text(), "Cart is empty|Shop|bt-high|bt-reporter|steps|cart, checkout|1", String.join("|", Arrays.copyOf(fields, 7)));
        Long id = Long.valueOf(fields[7]), module = Long.valueOf(fields[8]);

        BugBase bugs = TestServer.instance().getModule("bugbase", BugBase.class);
        bugs.addBugParam(id, "browser", "lynx");
        assertEquals("lynx", bugs.getBugParams(id).get("browser"));
        assertEquals(1, bugs.getBugs("Cart", "cart", module).size());
        bugs.closeBug(id);
        // After closeBug, the search with its last argument true finds none of the module's bugs.
        assertTrue(bugs.getBugs(null, null, module, null, null, null, null, null, null, null, true).isEmpty());
        assertNull(bugs.getBug(-1L));
        assertThrows(PalioException.class, () -> bugs.delCategory(-1L));
    }

    @Test
    public void aModuleWithoutCodeAndABugWithoutPriorityAreRead() throws Exception {
        TestHttp.Reply reply = ScriptPage.run(9242, "def user = palio.Groovy.module('user')\n"
                + "user.addUser('bt-lister', 'pw'); user.createSession('bt-lister')\n"
                + "def bugs = palio.Groovy.module('bugbase')\n"
                + "def module = bugs.addBugModule('Legacy', null)\n"
                + "def id = bugs.addBug('bt-none', module, 'bt-none', 'No priority', null, 'steps', false, null, null)\n"
                + "print([bugs.getName(bugs.getModuleById(module)), bugs.getBugs('No priority', null, module)[0][5], bugs.getBug(id)[5]].join('|'))");
        // The module name is read back, and the priority is null both in the list row and in the
        // bug.
        assertEquals("Legacy|null|null", reply.text());
    }

    @Test
    public void postSendsHeadersAndParams() throws Exception {
        // Port 0 lets the system choose a free port. The handler replies with the X-Token header,
        // a space and the request body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] reply = (exchange.getRequestHeaders().getFirst("X-Token") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            Map<String, Object> headers = new HashMap<String, Object>();
            headers.put("X-Token", "t1");
            Map<String, Object> params = new LinkedHashMap<String, Object>();
            params.put("title", "a b");
            params.put("empty", null);
            String reply = BugBase.urlPostBug("http://127.0.0.1:" + server.getAddress().getPort() + "/", null, null, "UTF-8", headers, params);
            // The space is sent as +, the null param as an empty value, and koniec=ok is appended
            // after the caller's params.
            assertEquals("t1 title=a+b&empty=&koniec=ok\n", reply);
            // The helper stores the Content-length it sent into the caller's headers map, as a
            // list.
            assertEquals(List.of("29"), headers.get("Content-length"));
        } finally {
            server.stop(0);
        }
    }
}
