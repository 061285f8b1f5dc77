/*
 * Puts PBufferedImage objects into the test instance's PBuffer and fetches them through
 * html.imgbuff, using the row ID that put returns.
 */
package html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

import palio.TestHttp;
import palio.TestHttp.Reply;
import palio.TestServer;
import palio.pelements.buffered.PBufferedImage;

/** html.imgbuff: images held in the instance's PBuffer. */
public class ImgbuffTest {

    @Test
    public void bufferedImageAsPng() throws Exception {
        // A 5×4 image kept for one minute; the reply must be a PNG that decodes back to height 4.
        String id = TestServer.instance().getPBuffer().put(new PBufferedImage(1, "b.png", new BufferedImage(5, 4, BufferedImage.TYPE_INT_RGB)));
        Reply reply = TestHttp.get("html.imgbuff?_Instance=test&_RowID=" + id);
        assertEquals("image/png", reply.header("Content-Type").replaceAll(";.*", ""));
        assertEquals(4, ImageIO.read(new ByteArrayInputStream(reply.body)).getHeight());
    }

    @Test
    public void missingExpiredOrNoInstanceIs404() throws Exception {
        // The anonymous subclass forces isExpired to true, so the 404 path is reached without
        // waiting out the minute.
        String expired = TestServer.instance().getPBuffer().put(new PBufferedImage(1, null, new BufferedImage(5, 4, BufferedImage.TYPE_INT_RGB)) {
            @Override
            public boolean isExpired() {
                return true;
            }
        });
        // An unknown row, an expired row and an unknown instance must each give 404 with a "No
        // such" message.
        for (String query : new String[] {"_Instance=test&_RowID=nothing", "_Instance=test&_RowID=" + expired, "_Instance=nothing&_RowID=x"}) {
            Reply reply = TestHttp.get("html.imgbuff?" + query);
            assertEquals(404, reply.status);
            assertTrue(reply.text().contains("No such "));
        }
    }
}
