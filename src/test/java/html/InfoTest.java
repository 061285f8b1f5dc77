/*
 * Fetches html.info pages over plain HTTP and checks their text, along with the cache and
 * connector effects of the instance page's parameters.
 */
package html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import palio.Instance;
import palio.TestHttp;
import palio.TestServer;

/** html.info: the server and instance pages, cache clearing, closing a connector, module methods, threads. */
public class InfoTest {

    /**
     * Returns the page text for the query appended after the module name; an empty query gives the
     * server page.
     */
    static String info(String query) throws Exception {
        return TestHttp.get("html.info" + query).text();
    }

    @Test
    public void serverPageListsTheInstances() throws Exception {
        String page = info("");
        assertTrue(page, page.contains("Instances info") && page.contains("html.info?_Instance=test\">test</a>"));
    }

    @Test
    public void instancePageClearsCachesAndClosesAConnector() throws Exception {
        // Reads once through the 'pool' connector before the page is asked to close it, and the
        // test then expects its info to show no free connections.
        Instance instance = TestServer.instance();
        ((palio.connectors.SQLConnectable) instance.getConnector("pool")).readLine("select count(*) from P_MIME_TYPES");
        instance.getPalioConnector().write("delete from P_MIME_TYPES where ID = 7301");
        instance.getPalioConnector().write("insert into P_MIME_TYPES (ID, NAME, VALUE) values (7301, 'text', 'text/plain')");
        // Loading MIME type 7301 fills the MIME_TYPE cache, which must be non-empty before
        // clearMimeTypes=ALL is expected to empty it.
        instance.getMimeType(7301L);
        assertTrue(instance.getCacheSize(Instance.MIME_TYPE) > 0);
        String page = info("?_Instance=test&clearMimeTypes=ALL&_connector=pool");
        assertEquals(0, instance.getCacheSize(Instance.MIME_TYPE));
        assertTrue(instance.getConnector("pool").info().contains("free: <b>0</b>"));
        for (String part : new String[] {"Instance <u>", "DB version", "Clients", "Cache info", "Connectors info", "Modules info"})
            assertTrue(part, page.contains(part));
    }

    @Test
    public void moduleMethods() throws Exception {
        assertTrue(info("?_Instance=test&_Module=text").contains("<b>toHTML</b>"));
        assertTrue(info("?_Instance=test&_Module=nothing").contains("Module not found:nothing"));
    }

    @Test
    public void threadListAndStackTrace() throws Exception {
        assertTrue(info("?_thread=_").contains("Threads List"));
        String name = Thread.currentThread().getName();
        // The thread name is URL-encoded because it can hold spaces or other characters that are
        // not allowed raw in a query; the page must show this thread's stack trace.
        assertTrue(info("?_thread=" + java.net.URLEncoder.encode(name, "UTF-8")).contains("StackTrace for thread: <b>" + name));
    }
}
