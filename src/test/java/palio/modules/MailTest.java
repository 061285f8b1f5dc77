/*
 * Drives the mail module of the shared test instance against an in-process GreenMail server and a
 * small local HTTP server that serves one image. Class setup starts both servers once, puts a
 * Current for the instance on the thread and fetches the module. Each test then begins with empty
 * mailboxes. The tests cover building a message step by step, the one-call sendMessage variants
 * with their result codes, and reading mail back over POP3 and IMAP as rows of Object arrays.
 */
package palio.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.LinkedList;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import palio.Current;
import palio.Instance;
import palio.PalioException;
import palio.TestServer;

/**
 * The mail module of the test instance (configured with smtp_host 127.0.0.1) against GreenMail on
 * the standard loopback ports, which the module always uses: 25, 110 and 143.
 */
public class MailTest {

    /**
     * Binary payload with a zero and a 0xFF byte, used both as the served image and as the
     * attachment, so byte-for-byte comparisons catch any text conversion along the way.
     */
    static final byte[] DATA = {0, 1, 2, (byte) 0xFF, 'a', 'b'};

    private static GreenMail greenMail;
    private static HttpServer images;
    private static Mail mail;

    @BeforeClass
    public static void start() throws Exception {
        greenMail = startStandardPorts();
        // Port 0 lets the system choose a free port; the tests read the chosen port back through
        // getAddress.
        images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/logo.png", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            // Sending the exact array length gives the reply a fixed Content-Length instead of a
            // chunked body.
            exchange.sendResponseHeaders(200, DATA.length);
            exchange.getResponseBody().write(DATA);
            exchange.close();
        });
        images.start();
        Instance instance = TestServer.instance();
        // The module is called outside any request, so a Current for the instance is set on this
        // thread first.
        Instance.setCurrent(new Current(instance));
        mail = (Mail) instance.getModule("mail");
    }

    /** GreenMail on loopback SMTP 25, POP3 110 and IMAP 143, with the user bob (password secret). */
    static GreenMail startStandardPorts() {
        GreenMail greenMail = new GreenMail(new ServerSetup[] {new ServerSetup(25, "127.0.0.1", "smtp"),
                new ServerSetup(110, "127.0.0.1", "pop3"), new ServerSetup(143, "127.0.0.1", "imap")});
        greenMail.start();
        greenMail.setUser("bob@mail.test", "bob", "secret");
        return greenMail;
    }

    @AfterClass
    public static void stop() {
        greenMail.stop();
        images.stop(0);
    }

    @Before
    public void purge() throws Exception {
        // Purging before every test keeps counts such as received.length exact whatever order the
        // tests run in.
        greenMail.purgeEmailFromAllMailboxes();
    }

    /**
     * Reads through the part's DataHandler, so the content comes back decoded from its transfer
     * encoding and can be compared with DATA directly.
     */
    static byte[] bytes(Part part) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        part.getDataHandler().writeTo(out);
        return out.toByteArray();
    }

    @Test
    public void builderSendsHtmlWithEmbeddedImageAndAttachmentWithOrWithoutLogin() throws Exception {
        // createMessage starts a fresh message that the following setters fill and send delivers.
        // The second createMessage begins an independent message on the same module.
        mail.createMessage();
        mail.setSubject("Report");
        mail.setFrom("ann@mail.test");
        mail.addRecipient("to", "bob@mail.test");
        // With the last argument true, the module fetches the img source over HTTP and embeds it.
        // The assertions below expect the src rewritten to cid:media0, with the image as the
        // second part.
        mail.setMessageContent("<p><img src='http://127.0.0.1:" + images.getAddress().getPort() + "/logo.png'></p>", "UTF-8", "html", true);
        mail.addAttachment(DATA, "data.bin", "application/octet-stream");
        // This message goes out with the bob/secret login; the second is sent through the
        // no-argument send.
        mail.send("bob", "secret");
        mail.createMessage();
        mail.setFrom("ann@mail.test");
        mail.addRecipient("cc", "bob@mail.test");
        mail.setMessageContent("plain", "plain");
        mail.send();

        MimeMessage[] received = greenMail.getReceivedMessages();
        assertEquals(2, received.length);
        assertEquals("Report", received[0].getSubject());
        Multipart parts = (Multipart) received[0].getContent();
        // Three parts, in order: the HTML body, the embedded image carrying Content-ID media0, and
        // the data.bin attachment.
        assertEquals(3, parts.getCount());
        assertTrue(parts.getBodyPart(0).getContent().toString().contains("<img src='cid:media0'>"));
        assertArrayEquals(new String[] {"<media0>"}, parts.getBodyPart(1).getHeader("Content-ID"));
        assertArrayEquals(DATA, bytes(parts.getBodyPart(1)));
        assertEquals("data.bin", parts.getBodyPart(2).getFileName());
        assertArrayEquals(DATA, bytes(parts.getBodyPart(2)));
        assertEquals("plain", received[1].getContent().toString().trim());
    }

    @Test
    public void sendMessageReturnsItsCodes() throws Exception {
        // A recipient without an @ gives BAD_EMAIL, and so does a bad entry in the extra recipient
        // array. The zero count below shows neither call sent anything.
        assertEquals(Mail.BAD_EMAIL, mail.sendMessage("ann@mail.test", "bad", "s", "t"));
        assertEquals(Mail.BAD_EMAIL, mail.sendMessage("bob", "secret", "ann@mail.test", new Object[] {"bob@mail.test"}, "s", "t",
                new Object[] {"bad"}, null));
        assertEquals(0, greenMail.getReceivedMessages().length);
        // Plus-tagged local parts and a long top-level domain pass validation.
        assertTrue(Mail.validateEmail("bob+news@mail.example.travel"));

        // This overload takes a file name and bytes; the attachment comes back as body part 1 of
        // the multipart.
        assertEquals(Mail.OK, mail.sendMessage("ann@mail.test", "bob@mail.test", "One", "text", "data.bin", DATA, null));
        assertEquals(Mail.OK, mail.sendMessage("bob", "secret", "ann@mail.test", "bob@mail.test", "Two", "text"));
        MimeMessage[] received = greenMail.getReceivedMessages();
        assertEquals(2, received.length);
        assertArrayEquals(DATA, bytes(((Multipart) received[0].getContent()).getBodyPart(1)));
        assertEquals("Two", received[1].getSubject());
    }

    @Test
    public void receivesOverPop3AndImap() throws Exception {
        // The first message carries an attachment with an explicit mime type, which is read back
        // below as file[3].
        mail.sendMessage("bob", "secret", "ann@mail.test", "bob@mail.test", "First", "one", "data.bin", DATA, "application/x-data");
        mail.sendMessage("bob", "secret", "ann@mail.test", "bob@mail.test", "Second", "two");
        assertEquals(Long.valueOf(2), mail.getMessageCount("bob", "secret", "127.0.0.1", "pop3"));
        // A wrong password surfaces as PalioException from each receive method, over POP3 and IMAP
        // alike.
        assertThrows(PalioException.class, () -> mail.getMessageCount("bob", "wrong", "127.0.0.1", "pop3"));
        assertThrows(PalioException.class, () -> mail.receiveAllMessages("bob", "wrong", "127.0.0.1", "pop3", false));
        assertThrows(PalioException.class, () -> mail.receiveMsgsHeaders("bob", "wrong", "127.0.0.1", "imap", null, null));
        // Asking for the last 5 messages or headers when only 2 exist returns just those 2.
        assertEquals(2, mail.receiveLastMessages("bob", "secret", "127.0.0.1", "pop3", 5L, false).size());
        assertEquals(2, mail.receiveMsgsHeaders("bob", "secret", "127.0.0.1", "pop3", 5L, null).size());

        // In each row, index 0 is the sender, 5 the subject and 8 the text. Index 9 is an array
        // whose element 1 holds the attachment, with bytes at 0, file name at 1 and mime type at
        // 3.
        LinkedList<?> rows = mail.receiveAllMessages("bob", "secret", "127.0.0.1", "pop3", false);
        Object[] first = (Object[]) rows.get(0);
        assertEquals("ann@mail.test", first[0]);
        assertEquals("First", first[5]);
        assertEquals("one", first[8]);
        Object[] file = (Object[]) ((Object[]) first[9])[1];
        assertArrayEquals(DATA, (byte[]) file[0]);
        assertEquals("data.bin", file[1]);
        assertEquals("application/x-data", file[3]);

        // This IMAP read with the last argument true is followed by a header listing that holds
        // only First, so Second is no longer in the mailbox after this call.
        LinkedList<?> last = mail.receiveLastMessages("bob", "secret", "127.0.0.1", "imap", 1L, true);
        assertEquals("Second", ((Object[]) last.get(0))[5]);
        LinkedList<?> headers = mail.receiveMsgsHeaders("bob", "secret", "127.0.0.1", "imap", null, null);
        assertEquals(1, headers.size());
        assertEquals("First", ((Object[]) headers.get(0))[5]);
    }
}
