/*
 * Checks that starting instance test through TestServer leaves it RUNNING on HSQLDB at the
 * required schema version, listed among the server's instance names, and that a count comes back
 * as a Long. It then reruns the live update of four schema factories against the database just
 * created and requires an empty batch. It also checks that asking for a connector that is not
 * configured throws.
 */
package palio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import palio.connectors.SQLPalioConnector;
import palio.connectors.schema.SQLBatch;
import palio.connectors.schema.ScriptGenerationConfiguration;
import palio.connectors.schema.factories.DesignerScriptFactory;
import palio.connectors.schema.factories.PalioConfigScriptFactory;
import palio.connectors.schema.factories.PalioScriptFactory;
import palio.connectors.schema.factories.StandardTableFactory;

/** The start of an instance through PalioServer on an empty HSQLDB database. */
public class PalioServerTest {

    @Test
    public void startCreatesTheDatabaseAndRuns() throws Exception {
        Instance instance = TestServer.instance();
        assertEquals(InstanceLifeCycleState.RUNNING, instance.getState());
        assertEquals(Version.getRequiredDatabaseVersion(), instance.getPalioConnector().loadConfig().getProperty("VERSION"));
        assertTrue(PalioServer.getInstanceNames(true).contains("test"));
        assertEquals(Long.class, instance.getDataConnector().readLine("select count(*) from P_GLOBAL_PARAMS")[0].getClass());

        // A second update of the created database finds nothing missing.
        SQLBatch batch = new SQLBatch();
        // All four factories add the statements they still find needed to one shared batch, so a
        // single isEmpty check covers them all.
        for (palio.connectors.schema.AutomaticScriptFactory factory : new palio.connectors.schema.AutomaticScriptFactory[] {
                new PalioConfigScriptFactory(), new PalioScriptFactory(), new DesignerScriptFactory(), new StandardTableFactory() })
            factory.generateLiveUpdateScript((SQLPalioConnector) instance.getPalioConnector(), batch, true, 0, 70400,
                    new ScriptGenerationConfiguration());
        assertTrue(batch.getSqls().toString(), batch.isEmpty());
    }

    @Test(expected = RuntimeException.class)
    public void unknownConnectorIsRefused() throws Exception {
        // A connector name missing from the configuration must raise a RuntimeException.
        TestServer.instance().getConnector("nothing");
    }
}
