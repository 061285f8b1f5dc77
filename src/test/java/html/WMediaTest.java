/*
 * Checks html.wmedia by writing one W_MEDIA row, its W_MEDIA_THUMBNAILS row and a MIME type row,
 * then fetching both over HTTP. The main file comes back inline, with its stored name and the type
 * from P_MIME_TYPES, and answers 304 to If-Modified-Since. The thumbnail, asked for as an
 * attachment, takes its type from its own MIME_TYPE column and is named thumb.img.
 */
package html;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import palio.TestHttp;
import palio.TestHttp.Reply;
import palio.TestServer;
import palio.connectors.SQLConnectable;

/** html.wmedia: W_MEDIA rows and their thumbnails through the "data" connector. */
public class WMediaTest {

    @Test
    public void mediaAndThumbnailThen304() throws Exception {
        SQLConnectable db = TestServer.instance().getPalioConnector();
        // Deleting all three rows first lets reruns on the same in-memory database insert id 7101
        // again.
        db.write("delete from W_MEDIA where ID = 7101");
        db.write("delete from W_MEDIA_THUMBNAILS where ID = 7101");
        db.write("delete from P_MIME_TYPES where ID = 7101");
        db.write("insert into P_MIME_TYPES (ID, NAME, VALUE) values (7101, 'text', 'text/plain')");
        // LAST_UPDATED reuses MediaTest.UPDATED, and CONTENT is bound as bytes through the
        // parameter array. DOC_SIZE 5 matches the length of hello.
        db.write("insert into W_MEDIA (ID, FILE_NAME, P_MIME_TYPE_ID, LAST_UPDATED, DOC_SIZE, CONTENT) values (7101, 'w.txt', 7101, ?, 5, ?)",
                new Object[] {MediaTest.UPDATED, "hello".getBytes()});
        db.write("insert into W_MEDIA_THUMBNAILS (ID, MIME_TYPE, LAST_UPDATED, DOC_SIZE, CONTENT) values (7101, 'image/gif', ?, 3, ?)",
                new Object[] {MediaTest.UPDATED, "GIF".getBytes()});

        Reply reply = TestHttp.get(TestHttp.signed("html.wmedia?_Instance=test&_ID=7101"));
        assertArrayEquals("hello".getBytes(), reply.body);
        assertEquals("text/plain", reply.header("Content-Type").replaceAll(";.*", ""));
        assertEquals("inline; filename=w.txt", reply.header("Content-disposition"));
        assertEquals(304, TestHttp.get(TestHttp.signed("html.wmedia?_Instance=test&_ID=7101"), "If-Modified-Since", reply.header("Last-Modified")).status);

        reply = TestHttp.get(TestHttp.signed("html.wmedia?_Instance=test&_ID=7101&_Thumb=true&_AsAttachment=true"));
        assertArrayEquals("GIF".getBytes(), reply.body);
        assertEquals("image/gif", reply.header("Content-Type").replaceAll(";.*", ""));
        assertEquals("attachment; filename=thumb.img", reply.header("Content-disposition"));
        // Swapping 7101 for 7102 after signing breaks the checksum, so the reply is 403 instead of
        // another row.
        assertEquals(403, TestHttp.get(TestHttp.signed("html.wmedia?_Instance=test&_ID=7101").replace("7101", "7102")).status);
    }
}
