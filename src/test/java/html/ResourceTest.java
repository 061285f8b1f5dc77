/*
 * Checks that html.resource serves a file under html/resources/ with its GIF type and true image
 * size, answers 304 to a conditional repeat, and gives 404 with a message for a file that is
 * absent.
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

/** html.resource: files under html/resources/ on the class path. */
public class ResourceTest {

    @Test
    public void logoThen304() throws Exception {
        String url = TestHttp.signed("html.resource?_Instance=test&_fileName=smedia/logo127x22.gif");
        Reply reply = TestHttp.get(url);
        assertEquals("image/gif", reply.header("Content-Type").replaceAll(";.*", ""));
        BufferedImage logo = ImageIO.read(new ByteArrayInputStream(reply.body));
        assertEquals(127, logo.getWidth());
        assertEquals(22, logo.getHeight());
        // The Last-Modified of the first reply goes back as If-Modified-Since, and an unchanged
        // resource must answer 304 Not Modified.
        assertEquals(304, TestHttp.get(url, "If-Modified-Since", reply.header("Last-Modified")).status);
    }

    @Test
    public void missingResourceIs404() throws Exception {
        Reply reply = TestHttp.get(TestHttp.signed("html.resource?_Instance=test&_fileName=smedia/none.gif"));
        assertEquals(404, reply.status);
        assertTrue(reply.text().contains("No such resource"));
    }
}
