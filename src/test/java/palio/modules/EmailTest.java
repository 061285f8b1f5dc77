/*
 * Sends two messages through the email module before each test, then checks them as GreenMail
 * received them. It reads them back over IMAP and POP3 and also sends through STARTTLS. start sets
 * up both mail servers, registers the test instance as current and takes its email module. Every
 * test relies on deliverTwo having purged the standard server and left exactly two messages in
 * bob's mailbox. The mailbox tests open and close the module's mailbox in try/finally, because the
 * later calls use whatever folder it holds.
 */
package palio.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import groovy.lang.Closure;
import palio.Current;
import palio.Instance;
import palio.TestServer;
import palio.compiler.PalioCode;

/**
 * The email module of the test instance against GreenMail on the standard loopback ports (the
 * module connects to 25, 110 and 143), and a second SMTP server on a free port for the STARTTLS
 * form, which takes the port.
 */
public class EmailTest {

    /**
     * A zero byte and a high byte check that the attachment is kept as binary.
     */
    private static final byte[] DATA = {0, 1, (byte) 0xFE, 'x'};

    private static GreenMail greenMail, tlsMail;
    private static Email email;

    @BeforeClass
    public static void start() throws Exception {
        greenMail = MailTest.startStandardPorts();
        // Port 0 with dynamicPort gives the STARTTLS server a free port, which is then passed to
        // sendMessageTLS.
        tlsMail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
        tlsMail.start();
        tlsMail.setUser("ann@mail.test", "ann", "pw");
        Instance instance = TestServer.instance();
        // The module's calls need a current context for the instance.
        Instance.setCurrent(new Current(instance));
        email = (Email) instance.getModule("email");
    }

    @AfterClass
    public static void stop() {
        greenMail.stop();
        tlsMail.stop();
    }

    @Before
    public void deliverTwo() throws Exception {
        greenMail.purgeEmailFromAllMailboxes();
        // The first message is sent without a login and carries one attachment given as a plain
        // array.
        email.sendMessage("127.0.0.1", null, null, "Ann <ann@mail.test>", new Object[] {"bob@mail.test"}, null, null, "First", "one", "UTF-8",
                new Object[] {"data.bin", DATA, "application/octet-stream"});
        // The second message logs in as bob, adds a Cc, uses html and passes two attachments as a
        // list.
        email.sendMessage("127.0.0.1", "bob", "secret", "ann@mail.test", new Object[] {"bob@mail.test"}, new Object[] {"cc@mail.test"}, null, "Second",
                "<b>two</b>", "UTF-8", "html", Arrays.asList(new Object[] {"a.txt", "A".getBytes(), "text/plain"}, new Object[] {"b.bin", DATA, "application/x-data"}));
    }

    @Test
    public void sendsWithAttachmentsAndInStartTlsForm() throws Exception {
        MimeMessage[] received = greenMail.getReceivedMessages();
        assertEquals("First", received[0].getSubject());
        Multipart first = (Multipart) received[0].getContent();
        assertEquals("data.bin", first.getBodyPart(1).getFileName());
        assertArrayEquals(DATA, Email.getPartContent(first.getBodyPart(1)));
        // The HTML body and both attachments make three parts.
        assertEquals(3, ((Multipart) received[1].getContent()).getCount());
        assertEquals("cc@mail.test", received[1].getHeader("Cc")[0]);

        email.sendMessageTLS("127.0.0.1", "ann", "pw", "ann@mail.test", new Object[] {"ann@mail.test"}, null, null, "Secure", "text", "UTF-8", null,
                null, (long) tlsMail.getSmtp().getPort());
        assertEquals("Secure", tlsMail.getReceivedMessages()[0].getSubject());
        // With a null port the message goes to the standard server's port 25, where it arrives
        // third.
        email.sendMessageTLS("127.0.0.1", "bob", "secret", "ann@mail.test", new Object[] {"bob@mail.test"}, null, null, "Default port", "text", "UTF-8",
                null, null, null);
        assertEquals("Default port", greenMail.getReceivedMessages()[2].getSubject());
    }

    @Test
    public void readsListsAndFlagsAnImapMailbox() throws Exception {
        email.openMailBox("127.0.0.1", "bob", "secret", "imap", null);
        try {
            assertEquals(Long.valueOf(2), email.getMessageCount());
            assertEquals(Long.valueOf(2), email.getUnreadMessageCount());
            Map<?, ?> second = email.getMessage(2L);
            assertEquals("Second", second.get("subject"));
            assertEquals(3L, second.get("content_count"));
            assertEquals("ann@mail.test", Email.getFirstEmail(second.get("from")));

            List<Object> listed = new ArrayList<>();
            // PalioCode runs with each message placed in the global param "msg", while the plain
            // closure below gets the message map as its argument.
            email.listMessages("msg", null, null, new PalioCode(new Closure<Object>(null) {
                public Object doCall() {
                    return listed.add(((Map<?, ?>) Instance.getCurrent().getGlobalParam("msg")).get("subject"));
                }
            }));
            assertEquals(Arrays.asList("First", "Second"), listed);
            email.listMessagesBySentDate(null, null, new Closure<Object>(null) {
                public Object doCall(Map<?, ?> message) {
                    return listed.add(message.get("number"));
                }
            });
            // Sorting by sent date lists the numbers 1 and 2 after the two subjects.
            assertEquals(Arrays.asList("First", "Second", 1, 2), listed);

            email.flagMessage(1L, "SEEN", true);
            assertTrue(email.getFlag(1L, "SEEN"));
            assertEquals(Long.valueOf(1), email.getUnreadMessageCount());
            email.flagMessage(2L, "DELETED", true);
            assertEquals(Long.valueOf(1), email.getDeletedMessageCount());
        } finally {
            email.closeMailBox();
        }
        // After message 2 was flagged DELETED and the mailbox closed, reopening INBOX counts one
        // message.
        email.openMailBox("127.0.0.1", "bob", "secret", "imap", "INBOX");
        assertEquals(Long.valueOf(1), email.getMessageCount());
        email.closeMailBox();
    }

    @Test
    public void getsMessagesByPop3Uid() throws Exception {
        email.openMailBox("127.0.0.1", "bob", "secret", "pop3", null);
        try {
            // The POP3 uid read from message 1 works in place of the message number.
            Object uid = email.getMessage(1L).get("uid");
            assertEquals("First", email.getMessage(uid).get("subject"));
            email.flagMessage(uid, "DELETED", true);
            assertTrue(email.getFlag(uid, "DELETED"));
        } finally {
            email.closeMailBox();
        }
        try {
            // With the mailbox closed, calls that need a folder throw.
            email.getMessageCount();
            fail();
        } catch (MessagingException e) {
            assertEquals("No folder opened", e.getMessage());
        }
        try {
            email.openMailBox("127.0.0.1", "bob", "wrong", "pop3", null);
            fail();
        } catch (AuthenticationFailedException expected) {
        }
    }
}
