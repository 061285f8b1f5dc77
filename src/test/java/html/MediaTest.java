/*
 * Plants P_MEDIA, N_IMAGES, P_MIME_TYPES and P_TREE_TYPES rows with IDs 7001–7003, then drives
 * html.media through each _Option, checking bodies, content types, Content-disposition, 304
 * replies, checksum refusals and thumbnail sizes. Media 7002 alone has NO_CHECKSUM 'Y', and media
 * 7003 is text filed under tree node 'shop'.
 */
package html;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import palio.TestHttp;
import palio.TestHttp.Reply;
import palio.TestServer;
import palio.connectors.SQLConnectable;

/** html.media: P_MEDIA by id, the newser and other tables, thumbnails, 304 and the checksum. */
public class MediaTest {

    /**
     * A fixed LAST_UPDATED for every fixture, AdsTest's included, so Last-Modified and
     * If-Modified-Since compare against a known value.
     */
    static final Date UPDATED = new Date(1700000000000L);
    static byte[] png;

    @BeforeClass
    public static void data() throws Exception {
        // A real 40×30 PNG, so the thumbnail test has an image to scale and the body checks have
        // exact bytes to compare.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", out);
        png = out.toByteArray();
        SQLConnectable db = TestServer.instance().getPalioConnector();
        db.write("delete from P_MEDIA where ID in (7001, 7002, 7003)");
        db.write("delete from N_IMAGES where ID = 7001");
        db.write("delete from P_MIME_TYPES where ID = 7001");
        db.write("insert into P_MIME_TYPES (ID, NAME, VALUE) values (7001, 'PNG', 'image/png')");
        // Each row gives the ID, NO_CHECKSUM, a name that also serves as FILE_NAME, and the
        // content; every row is an attachment of MIME type 7001.
        for (Object[] row : new Object[][] {{7001L, "N", "a.png", png}, {7002L, "Y", "b.png", png}, {7003L, "N", "c.txt", "text".getBytes()}})
            db.write("insert into P_MEDIA (ID, P_MIME_TYPE_ID, NAME, FILE_NAME, AS_ATTACHMENT, LAST_UPDATED, CONTENT, NO_CHECKSUM)"
                    + " values (?, 7001, ?, ?, 'Y', ?, ?, ?)", new Object[] {row[0], row[2], row[2], UPDATED, row[3], row[1]});
        db.write("delete from P_TREE_TYPES where ID = 7001");
        db.write("insert into P_TREE_TYPES (ID, NAME, CODE) values (7001, 'shop', 'shop')");
        db.write("update P_MEDIA set P_TREE_TYPE_ID = 7001 where ID = 7003");
        db.write("insert into N_IMAGES (ID, SOURCE, MIME_TYPE, LAST_UPDATED, DOC_SIZE, CONTENT) values (7001, 'n.png', 'image/png', ?, ?, ?)",
                new Object[] {UPDATED, (long) png.length, png});
    }

    @Test
    public void palioMediaIsSentThen304() throws Exception {
        Reply reply = TestHttp.get(TestHttp.signed("html.media?_Instance=test&_Option=Palio&_ID=7001"));
        assertEquals(200, reply.status);
        assertArrayEquals(png, reply.body);
        assertEquals("image/png", reply.header("Content-Type").replaceAll(";.*", ""));
        assertEquals("attachment; filename=a.png", reply.header("Content-disposition"));
        // Sending back the Last-Modified just received must give 304, since LAST_UPDATED has not
        // changed.
        assertEquals(304, TestHttp.get(TestHttp.signed("html.media?_Instance=test&_Option=Palio&_ID=7001"),
                "If-Modified-Since", reply.header("Last-Modified")).status);
    }

    @Test
    public void checksumIsRequiredUnlessTheMediaWaivesIt() throws Exception {
        // The signed URL works for P_MEDIA but gets 403 once the table name is altered. Unsigned
        // requests pass only for 7002, the row that waives the checksum.
        String url = TestHttp.signed("html.media?_Instance=test&_Option=Other&_Connector=palio&_tableName=P_MEDIA&_colID=ID&_colContent=CONTENT&_ID=7001");
        assertEquals(200, TestHttp.get(url).status);
        assertEquals(403, TestHttp.get(url.replace("P_MEDIA", "P_USERS")).status);
        assertEquals(403, TestHttp.get("html.media?_Instance=test&_Option=Palio&_ID=7001").status);
        assertEquals(200, TestHttp.get("html.media?_Instance=test&_Option=Palio&_ID=7002").status);
    }

    @Test
    public void newserImageFromTheModuleConnector() throws Exception {
        // _AsAttachment=false makes the disposition inline, while the file name still comes from
        // N_IMAGES.SOURCE.
        Reply reply = TestHttp.get(TestHttp.signed("html.media?_Instance=test&_Option=NewserImage&_ID=7001&_AsAttachment=false"));
        assertArrayEquals(png, reply.body);
        assertEquals("inline; filename=n.png", reply.header("Content-disposition"));
    }

    @Test
    public void otherTableWithAliasExpressionsAndStringKey() throws Exception {
        // A table alias, column expressions and a subquery for the MIME type are passed as raw SQL
        // fragments, and the key is the NAME string b.png; _FileName overrides the stored file
        // name with c.png.
        Reply reply = TestHttp.get(TestHttp.signed("html.media?_Instance=test&_Option=OtherString&_tableName=P_MEDIA%20M&_colID=M.NAME"
                + "&_colContent=M.CONTENT&_colFileName=M.FILE_NAME&_colAsAttachment=M.AS_ATTACHMENT&_colLastUpdated=M.LAST_UPDATED"
                + "&_colMimeType=(select%20VALUE%20from%20P_MIME_TYPES%20where%20ID%3DM.P_MIME_TYPE_ID)&_ID=b.png&_FileName=c.png"));
        assertArrayEquals(png, reply.body);
        assertEquals("image/png", reply.header("Content-Type").replaceAll(";.*", ""));
        assertEquals("attachment; filename=c.png", reply.header("Content-disposition"));
        assertEquals(404, TestHttp.get(TestHttp.signed("html.media?_Instance=test&_Option=Other&_tableName=P_MEDIA&_colID=ID&_colContent=CONTENT&_ID=7999")).status);
    }

    @Test
    public void thumbnailOfTheAskedSize() throws Exception {
        // Lower-case table and column names still work; the thumbnail comes back as a 16×12 JPEG.
        Reply reply = TestHttp.get(TestHttp.signed("html.media?_Instance=test&_Option=Thumbnail&_tableName=p_media&_colID=id&_colContent=content"
                + "&_colLastUpdated=last_updated&_ID=7001&_width=16&_height=12&_quality=80&_interpolationType=3"));
        assertEquals("image/jpeg", reply.header("Content-Type").replaceAll(";.*", ""));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(reply.body));
        assertEquals(16, image.getWidth());
        assertEquals(12, image.getHeight());
        // Media 7003 holds text, not an image, so a thumbnail of it is refused with 415.
        assertEquals(415, TestHttp.get(TestHttp.signed("html.media?_Instance=test&_Option=Thumbnail&_tableName=p_media&_colID=id&_colContent=content"
                + "&_ID=7003&_width=16&_height=12&_quality=80&_interpolationType=3")).status);
    }

    @Test
    public void simpleUrlsServeTheMediaOfTheirCode() throws Exception {
        // The object prints two URLs from the media module, one for shop.c.txt (tree code plus
        // media name) and one for a.png; page 7001 runs that object.
        TestServer.object(7001, "media.urls", "def media = palio.Groovy.module('media')\nprint media.url('shop.c.txt', true) + ' ' + media.url('a.png', true)");
        TestServer.page(7001, "media.urls", 7001L, "N", "N", "N");
        String[] urls = TestHttp.get("html.run?_Instance=test&_PageID=7001").text().replace("/media/", "media/").split(" ");
        assertArrayEquals("text".getBytes(), TestHttp.get(urls[0]).body);
        assertArrayEquals(png, TestHttp.get(urls[1]).body);
        // Moving c.txt's URL onto a.png, or appending a digit, gives 403, while replacing a.png
        // with x.png in its own URL gives 404.
        assertEquals(403, TestHttp.get(urls[0].replace("shop/c.txt", "a.png")).status);
        assertEquals(403, TestHttp.get(urls[1] + "0").status);
        assertEquals(404, TestHttp.get(urls[1].replace("a.png", "x.png")).status);
    }
}
