package palio.modules;

import palio.TestHttp;
import palio.TestServer;

/** Runs Groovy source as the body of a page of the test instance, requested through html.run. */
final class ScriptPage {

    private ScriptPage() {
    }

    /** Stores the source as object and page of the id and GETs the page's entry URL. */
    static TestHttp.Reply run(long id, String source) throws Exception {
        // The object and the page share the id; the page refers to the object through its third
        // argument.
        TestServer.object(id, "script" + id, source);
        TestServer.page(id, "script" + id, id, "N", "N", "N");
        return TestHttp.get("html.run?_Instance=test&_PageID=" + id);
    }
}
