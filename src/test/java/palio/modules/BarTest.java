/*
 * Checks the bar module's PNG output, its option handling and its pixel conversion. It then
 * renders a barcode URL in a page and fetches the image over HTTP.
 */
package palio.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;

import palio.Instance;
import palio.TestHttp;
import palio.TestServer;

/** The bar module: barcodes as PNG and their html.imgbuff URLs. */
public class BarTest {

    /**
     * The first four bytes of the PNG signature.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G'};

    @Test
    public void barcodesArePngAndServedFromTheBuffer() throws Exception {
        Instance instance = TestServer.instance();
        Bar bar = instance.getModule("bar", Bar.class);
        byte[] code128 = bar.code128Bar("12345", null);
        assertArrayEquals(PNG, Arrays.copyOf(code128, 4));
        // A bar height of 30 at resolution 100 gives an image more than 100 pixels tall.
        byte[] tall = bar.ean13Bar("590123412345", Map.of("BarHeight", 30, "Resolution", 100));
        assertTrue(ImageIO.read(new ByteArrayInputStream(tall)).getHeight() > 100);
        assertNull(bar.code39Bar(null, null));
        assertThrows(IllegalArgumentException.class, () -> bar.code128Bar("1", Map.of("MsgPosition", "Left")));
        // 150 pixels with no options come out as 25.4 mm.
        assertEquals(25.4, bar.pix2mm(150L, null).doubleValue(), 1e-9);

        String url = ScriptPage.run(9261, "print palio.Groovy.module('bar').code128BarURL('12345', null)").text();
        assertTrue(url, url.startsWith("/html.imgbuff?_Instance=test&_RowID="));
        TestHttp.Reply reply = TestHttp.get(url.substring(1));
        assertEquals(200, reply.status);
        assertTrue(reply.header("Content-Type").startsWith("image/png"));
        // Equal widths show that the served image is the same barcode as the one drawn directly.
        assertEquals(ImageIO.read(new ByteArrayInputStream(code128)).getWidth(), ImageIO.read(new ByteArrayInputStream(reply.body)).getWidth());
    }
}
