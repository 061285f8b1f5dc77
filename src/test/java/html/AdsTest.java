/*
 * Drives html.ads through signed HTTP requests against fixture rows with IDs 7201–7209, then reads
 * the ad tables back to check the counters and log rows the module writes.
 */
package html;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import palio.TestHttp;
import palio.TestHttp.Reply;
import palio.TestServer;
import palio.connectors.SQLConnectable;

/** html.ads: drawing, viewing and opening ads on AD_ROTATORS, AD_ADS, AD_LOG and AD_MEDIA. */
public class AdsTest {

    static SQLConnectable db;

    @BeforeClass
    public static void data() throws Exception {
        db = TestServer.instance().getPalioConnector();
        // Deletes run first so reruns don't clash on the fixed IDs. Rotator 7202 holds ad 7202 of
        // weight 0 and ad 7203 of weight 5, which is allowed one view. AD_LOG rows start with only
        // their IDs.
        for (String sql : new String[] {"delete from AD_LOG where ID between 7201 and 7209", "delete from AD_ADS where ID between 7201 and 7209",
                "delete from AD_ROTATORS where ID between 7201 and 7209", "delete from AD_MEDIA where ID = 7201",
                "insert into AD_MEDIA (ID, MIME_TYPE, DOC_SIZE, CONTENT) values (7201, 'image/gif', 3, X'474946')",
                "insert into AD_ROTATORS (ID, TYPE) values (7201, 'S'), (7202, 'D'), (7203, 'X')",
                "insert into AD_ADS (ID, ROTATOR_ID, STATUS, WEIGHT, MAX_VIEW_COUNT, MEDIA_ID, TARGET_LINK) values"
                        + " (7201, 7201, 'A', 1, null, 7201, 'http://example.com/a'), (7202, 7202, 'A', 0, null, 7201, 'http://example.com/b'),"
                        + " (7203, 7202, 'A', 5, 1, 7201, 'http://example.com/c')",
                "insert into AD_LOG (ID) values (7201), (7202), (7203)"})
            db.write(sql);
        db.write("update AD_MEDIA set LAST_UPDATED = ? where ID = 7201", new Object[] {MediaTest.UPDATED});
    }

    /**
     * Every request is signed and names the test instance and the 'data' connector; only the
     * action parameters vary.
     */
    static Reply ads(String query) throws Exception {
        return TestHttp.get(TestHttp.signed("html.ads?_Instance=test&_Connector=data&" + query));
    }

    @Test
    public void drawCountsAndOpenRedirectsToTheLink() throws Exception {
        // Rotator 7201 holds only ad 7201, so the draw must return that ad's three stored media
        // bytes.
        Reply reply = ads("_Action=draw&_RotatorID=7201&_LogID=7201");
        assertArrayEquals("GIF".getBytes(), reply.body);
        assertEquals("image/gif", reply.header("Content-Type").replaceAll(";.*", ""));
        assertEquals("[1, 1, 0]", Arrays.toString(db.readLine("select VIEW_COUNT, ALL_VIEW_COUNT, OPEN_COUNT from AD_ADS where ID = 7201")));
        Object[] log = db.readLine("select AD_ID, IP_NUMBER, VIEWED, OPENED from AD_LOG where ID = 7201");
        assertEquals("[7201, 127.0.0.1]", Arrays.toString(Arrays.copyOf(log, 2)));
        assertNotNull(log[2]);

        // Opening by log ID alone redirects to the ad's link and raises OPEN_COUNT from 0 to 1.
        reply = ads("_Action=open&_LogID=7201");
        assertEquals(302, reply.status);
        assertEquals("http://example.com/a", reply.header("Location"));
        assertEquals(1L, db.readLine("select OPEN_COUNT from AD_ADS where ID = 7201")[0]);
        assertNotNull(db.readLine("select OPENED from AD_LOG where ID = 7201")[0]);
    }

    @Test
    public void weightedDrawThenViewsBlockAtTheMaximum() throws Exception {
        // With weights 0 and 5, the draw is expected to pick ad 7203.
        assertEquals(200, ads("_Action=draw&_RotatorID=7202&_LogID=7202").status);
        assertEquals(7203L, db.readLine("select AD_ID from AD_LOG where ID = 7202")[0]);
        // The draw and this view together make ALL_VIEW_COUNT 2. The view limit of 1 is then
        // reached, so the status turns to B and the repeated view gets 404.
        assertEquals(200, ads("_Action=view&_AdID=7203&_LogID=7203").status);
        assertEquals("[B, 0, 2]", Arrays.toString(db.readLine("select STATUS, VIEW_COUNT, ALL_VIEW_COUNT from AD_ADS where ID = 7203")));
        assertEquals(404, ads("_Action=view&_AdID=7203&_LogID=7203").status);
    }

    @Test
    public void refusedRequests() throws Exception {
        // A request without _Connector or with an unknown action gives 404; rotator 7203, of type
        // 'X', makes the draw fail with 500.
        assertEquals(404, TestHttp.get(TestHttp.signed("html.ads?_Instance=test&_Action=draw&_RotatorID=7201&_LogID=7201")).status);
        assertEquals(404, ads("_Action=nothing").status);
        assertEquals(500, ads("_Action=draw&_RotatorID=7203&_LogID=7201").status);
    }
}
