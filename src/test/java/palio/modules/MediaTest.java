/*
 * Checks the media module in three areas: URLs for a media looked up by tree-type code and file
 * name, the Flash video markup, and the lookup or creation of mime type ids. The page test seeds a
 * tree type and a media row, runs the module from a Groovy page over HTTP, and then calls url
 * directly on html and soap Currents. clear removes the thread's Current after every test.
 */
package palio.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import palio.Current;
import palio.Instance;
import palio.PalioException;
import palio.TestHttp;
import palio.TestServer;
import palio.Utils;

/** The media module: signed media URLs by code, mime types and the video markup. */
public class MediaTest {

    @After
    public void clear() {
        Instance.setCurrent(null);
    }

    @Test
    public void aPageLinksAMediaByItsCodeAndShowsAVideo() throws Exception {
        Instance instance = TestServer.instance();
        // The tree type is inserted only when no row 901 exists yet, so repeated runs on the same
        // instance do not clash.
        if (instance.getPalioConnector().readLine("select ID from P_TREE_TYPES where ID = 901") == null)
            instance.getPalioConnector().write("insert into P_TREE_TYPES (ID, NAME, CODE) values (901, 'mt', 'mt')");
        instance.getPalioConnector().write("insert into P_MEDIA (ID, P_TREE_TYPE_ID, NAME, FILE_NAME, NO_CHECKSUM) values (9100, 901, 'logo.png', 'logo.png', 'N')");
        String[] lines = ScriptPage.run(9251, "def media = palio.Groovy.module('media')\n"
                + "println media.url('mt.logo.png'); println media.url('mt.logo.png', true); print media.videoFlash('/v.flv?a=1')").text().split("\n");
        // The code mt.logo.png is the tree-type code followed by the file name. The first form is
        // an html.media link whose query must pass the checksum check; the second form is a path
        // under /media with its own checksum.
        assertTrue(lines[0], lines[0].startsWith("/html.media?_Instance=test&_Option=Palio&_ID=9100&_CheckSum="));
        Utils.HTTPverifyCheckSum(instance, lines[0].substring(lines[0].indexOf('?') + 1));
        assertTrue(lines[1], lines[1].startsWith("/media/test/mt/logo.png?_CheckSum="));
        // The player URL is made absolute with the test server's port, and its query string is
        // URL-encoded inside the flv parameter.
        assertTrue(lines[2], lines[2].contains("value=\"flv=http://127.0.0.1:" + TestHttp.url("").replaceAll(".*:(\\d+)/", "$1") + "/v.flv%3Fa%3D1%20&amp;width=320"));

        Instance.setCurrent(new Current(instance, "html"));
        // On an html channel an unknown media throws, while on a soap channel url returns null
        // even for a known one.
        assertThrows(PalioException.class, () -> Media.url("mt.none.png"));
        Instance.setCurrent(new Current(instance, "soap"));
        assertNull(Media.url("mt.logo.png"));
    }

    @Test
    public void mimeTypesAreFoundOrAdded() throws Exception {
        Media media = TestServer.instance().getModule("media", Media.class);
        // With create false, a missing type gives null. With true, it is added once and the same
        // id is returned on later calls, and the id maps back to the type text.
        assertNull(media.getMimeTypeId("video/x-mt", false));
        Long id = media.getMimeTypeId("video/x-mt", true);
        assertEquals(id, media.getMimeTypeId("video/x-mt", true));
        assertEquals("video/x-mt", media.getMimeTypeValue(id));
    }
}
