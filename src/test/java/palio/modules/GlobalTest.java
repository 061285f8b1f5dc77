/*
 * Exercises the global parameter module in two ways: from a Groovy page requested over HTTP, and
 * directly on the module object of the shared test instance. Values set through the module are
 * cached. A direct update to P_GLOBAL_PARAMS stays invisible until loadParams reloads the table.
 */
package palio.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import palio.Instance;
import palio.TestHttp;
import palio.TestServer;

/** The global module: P_GLOBAL_PARAMS through its cache. */
public class GlobalTest {

    @Test
    public void aPageAddsAndReadsAParam() throws Exception {
        TestHttp.Reply reply = ScriptPage.run(9221, "def global = palio.Groovy.module('global')\n"
                + "global.addParam('gt.page', '12', '0', 'a count'); print global.getLong('gt.page') + 1");
        // The page stores gt.page as 12, and getLong returns it as a number, so 12 + 1 prints 13;
        // the description given as the fourth argument is then readable on the module.
        assertEquals("13", reply.text());
        assertEquals("a count", TestServer.instance().getModule("global", Global.class).getParamDescription("gt.page"));
    }

    @Test
    public void paramsAreStoredCachedAndRemoved() throws Exception {
        Instance instance = TestServer.instance();
        Global global = instance.getModule("global", Global.class);
        global.addParam("gt.limit", "5");
        assertEquals(Long.valueOf(5), global.getLong("gt.limit"));
        // The four-argument addParam overwrites the existing gt.limit and also records a default
        // value and a description.
        global.addParam("gt.limit", "7", "1", "the limit");
        assertEquals("7", global.get("gt.limit"));
        assertEquals("1", global.getParamDefaultValue("gt.limit"));
        global.set("gt.limit", "true");
        assertTrue(global.getBoolean("gt.limit"));
        assertEquals("true", global.get("palio", "gt.limit"));

        // This write goes straight to the table and bypasses the module, so the next read still
        // returns the cached true. Only after loadParams does the new value appear.
        instance.getPalioConnector().write("update P_GLOBAL_PARAMS set VALUE = 'fresh' where NAME = 'gt.limit'");
        assertEquals("true", global.get("gt.limit"));
        global.loadParams();
        assertEquals("fresh", global.get("gt.limit"));

        assertTrue(global.setParamName("gt.limit", "gt.max"));
        // An empty new name yields null and leaves the parameter under gt.max, as the following
        // read shows.
        assertNull(global.setParamName("gt.max", ""));
        assertEquals("fresh", global.get("gt.max"));
        global.removeParam("gt.max");
        assertNull(global.get("gt.max"));
        // A removed parameter reads as null, and getBoolean on it gives false rather than
        // throwing.
        assertFalse(global.getBoolean("gt.max"));
    }
}
