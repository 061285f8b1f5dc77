/*
 * Gives Palio code a mailbox reader and an SMTP sender built on JavaMail. openMailBox connects a
 * Store and opens one Folder read-write, then keeps both in the current instance's module data.
 * Every reading, flagging and listing method fetches that Folder again from module data and fails
 * with "No folder opened" until openMailBox has run. closeMailBox releases both and clears the
 * entries. Each message read is flattened by messageToMap into a plain map that the listing
 * methods pass to Palio code or a Groovy closure. The static helpers then pick addresses, headers
 * and bytes out of that map's values.
 */
package palio.modules;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.pop3.POP3Folder;

import groovy.lang.Closure;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.search.AndTerm;
import javax.mail.search.SentDateTerm;

import palio.Current;
import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompiler;
import palio.modules.core.Module;
import palio.modules.mail.MailAuthenticator;

/**
 * Holds no fields of its own, so all mailbox state lives in Instance.getCurrent() module data and
 * is scoped to the current Palio instance rather than to this object.
 */
public class Email extends Module {

    /** Current version */
    private static final String VERSION="0.2.4";

    static {
        // Runs when the class is loaded and registers this class with ModuleManager under the name
        // "email".
        ModuleManager.registerModule("email",Email.class, 2);
    }

    public Email(Instance instance, Properties parameters) {
        super(instance, parameters);
    }//Email

    public String getVersion() {
        return VERSION;
    }//getVersion

    /**
     * Uses an empty Properties, so the session takes the JavaMail defaults for the given protocol
     * name, such as "pop3" or "imap". A null folder name opens INBOX.
     */
    public void openMailBox(String host, String login, String password, String protocol, String folder) throws MessagingException {
        Properties properties=new Properties();
        Session session=Session.getInstance(properties);
        Store store=session.getStore(protocol);
        store.connect(host,login,password);
        // The Store is saved before the folder is opened, so a failure in getFolder or open still
        // leaves the connected Store where closeMailBox can close it.
        Instance.getCurrent().setModuleData("palio.modules.email.CurrentStore",store);
        if (folder==null) folder="INBOX";
        Folder f=store.getDefaultFolder();
        f=f.getFolder(folder);
        // READ_WRITE is needed because flagMessage changes flags and closeMailBox may expunge on
        // close.
        f.open(Folder.READ_WRITE);
        Instance.getCurrent().setModuleData("palio.modules.email.CurrentFolder",f);
    }//openMailBox

    /**
     * Closes the folder before its Store, since the folder depends on the Store's connection. With
     * expunge true, messages flagged DELETED are removed as the folder closes. Each entry is reset
     * to null, so a second call does nothing.
     */
    public void closeMailBox(Boolean expunge) throws MessagingException {
        Folder folder=(Folder)Instance.getCurrent().getModuleData("palio.modules.email.CurrentFolder");
        if (folder!=null) {
            folder.close(expunge);
            Instance.getCurrent().setModuleData("palio.modules.email.CurrentFolder",null);
        }
        Store store=(Store)Instance.getCurrent().getModuleData("palio.modules.email.CurrentStore");
        if (store!=null) {
            store.close();
            Instance.getCurrent().setModuleData("palio.modules.email.CurrentStore",null);
        }
    }//closeMailBox

    /**
     * The no-argument form always expunges, so messages flagged DELETED are permanently removed.
     */
    public void closeMailBox() throws MessagingException {
        closeMailBox(true);
    }//closeMailBox

    /**
     * Converts the folder's int count to Long for the Palio caller. The same folder lookup and
     * exception pattern repeats in the next two counters.
     */
    public Long getMessageCount() throws MessagingException {
        Folder folder=(Folder)Instance.getCurrent().getModuleData("palio.modules.email.CurrentFolder");
        if (folder!=null) return Long.valueOf(folder.getMessageCount());
        throw new MessagingException("No folder opened");
    }//getMessageCount

    public Long getDeletedMessageCount() throws MessagingException {
        Folder folder=(Folder)Instance.getCurrent().getModuleData("palio.modules.email.CurrentFolder");
        if (folder!=null) return Long.valueOf(folder.getDeletedMessageCount());
        throw new MessagingException("No folder opened");
    }//getDeletedMessageCount

    public Long getUnreadMessageCount() throws MessagingException {
        Folder folder=(Folder)Instance.getCurrent().getModuleData("palio.modules.email.CurrentFolder");
        if (folder!=null) return Long.valueOf(folder.getUnreadMessageCount());
        throw new MessagingException("No folder opened");
    }//getUnreadMessageCount

    /**
     * Message numbers follow JavaMail and start at 1. A null number returns null before the folder
     * is checked.
     */
    public Map getMessage(Long number) throws MessagingException, IOException {
        if (number==null) return null;
        Folder folder=(Folder)Instance.getCurrent().getModuleData("palio.modules.email.CurrentFolder");
        if (folder!=null) return messageToMap(folder.getMessage(number.intValue()),folder);
        throw new MessagingException("No folder opened");
    }//getMessage

    /**
     * For an argument whose static type is Long, Java overload resolution picks getMessage(Long),
     * so this overload is reached with String UIDs or Object-typed references. A null UID yields
     * null, because messageToMap returns null for a null message.
     */
    public Map getMessage(Object UID) throws MessagingException, IOException {
      return messageToMap(
        this.getMessageImpl(UID),
        (Folder)Instance.getCurrent().getModuleData("palio.modules.email.CurrentFolder")
      );
    }//getMessage

    /**
     * Finds a message by UID with a linear scan over every message in the folder, so cost grows
     * with folder size. POP3Folder.getUID returns a String and IMAPFolder.getUID returns a long,
     * which boxes to Long. The UID argument must therefore have the matching type, or equals never
     * matches.
     */
    private Message getMessageImpl(Object UID) throws MessagingException, IOException {
        if (UID==null) return null;
        Folder folder=(Folder)Instance.getCurrent().getModuleData("palio.modules.email.CurrentFolder");
        if (folder!=null) {
            if (folder instanceof POP3Folder) {
              POP3Folder pFolder = (POP3Folder)folder;
              for (Message message : pFolder.getMessages())
                if (UID.equals(pFolder.getUID(message)))
                  return message;
            } else if (folder instanceof IMAPFolder) {
              IMAPFolder iFolder = (IMAPFolder)folder;
              for (Message message : iFolder.getMessages())
                if (UID.equals(iFolder.getUID(message)))
                  return message;
            }
            // Also reached for folders of any other type and when no UID matches, so null means
            // either case.
            return null;
        }
        throw new MessagingException("No folder opened");
    }//getMessageImpl

    /**
     * Looks the flag up by reflection on Flags.Flag's public static fields, so flagName must be an
     * exact field name such as "SEEN" or "DELETED". Any other name throws NoSuchFieldException.
     */
    public void flagMessage(Object UID, String flagName, Boolean flagValue) throws IOException, MessagingException, NoSuchFieldException, IllegalAccessException {
        if (UID==null || flagName==null || flagValue==null) return;
        Message message = getMessageImpl(UID);
        if (message!=null) {
            // Field.get ignores its argument for a static field, so the DELETED instance passed
            // here has no effect on which flag is read.
            message.setFlag(         (Flags.Flag)Flags.Flag.class.getField(flagName).get(Flags.Flag.DELETED) , flagValue );
        }
    }//flagMessage

    /**
     * Returns null rather than false when the UID matches no message, so callers can tell a
     * missing message from an unset flag.
     */
    public Boolean getFlag(Object UID, String flagName) throws IOException, MessagingException, NoSuchFieldException, IllegalAccessException {
        if (UID==null || flagName==null) return null;
        Message message=getMessageImpl(UID);
        if (message!=null) {
            Flags flags=message.getFlags();
            return flags.contains( (Flags.Flag)Flags.Flag.class.getField(flagName).get(Flags.Flag.DELETED));
        }
        return null;
    }//getFlag

    /**
     * Does the same as the UID form but addresses the message by its 1-based number. Null
     * arguments return quietly before the folder check, so they never raise "No folder opened".
     */
    public void flagMessage(Long number, String flagName, Boolean flagValue) throws IOException, MessagingException, NoSuchFieldException, IllegalAccessException {
        if (number==null || flagName==null || flagValue==null) return;
        Folder folder=(Folder)Instance.getCurrent().getModuleData("palio.modules.email.CurrentFolder");
        if (folder!=null) {
            Message message=folder.getMessage(number.intValue());
            if (message!=null) {
                message.setFlag(         (Flags.Flag)Flags.Flag.class.getField(flagName).get(Flags.Flag.DELETED) , flagValue );
            }
        } else throw new MessagingException("No folder opened");
    }//flagMessage

    /**
     * Resolves flagName by the same reflective lookup as flagMessage.
     */
    public Boolean getFlag(Long number, String flagName) throws IOException, MessagingException, NoSuchFieldException, IllegalAccessException {
        if (number==null || flagName==null) return null;
        Folder folder=(Folder)Instance.getCurrent().getModuleData("palio.modules.email.CurrentFolder");
        if (folder!=null) {
            Message message=folder.getMessage(number.intValue());
            if (message!=null) {
                Flags flags=message.getFlags();
                return flags.contains( (Flags.Flag)Flags.Flag.class.getField(flagName).get(Flags.Flag.DELETED));
            }
            return null;
        } else throw new MessagingException("No folder opened");
    }//getFlag

    /**
     * Runs the Palio code once per message, in folder order. Before each run the named dynamic
     * parameter is set to that message's map. Each map is built in full, including the message
     * content, so large folders fetch every body.
     */
    public void listAllMessages(String paramName, PalioCode code) throws MessagingException, PalioException, IOException {
        if (paramName==null || code==null) return;
        Folder folder=(Folder)Instance.getCurrent().getModuleData("palio.modules.email.CurrentFolder");
        if (folder!=null) {
            Current current=Instance.getCurrent();
            for (Message message : folder.getMessages()) {
                // The parameter is overwritten on each pass and still holds the last message's map
                // after the loop.
                current.setDynamicParam(paramName,messageToMap(message,folder));
                PalioCompiler.execute(code.code);
            }
        } else throw new MessagingException("No folder opened");

    }//listAllMessages

    /**
     * Works like listAllMessages but is limited to the inclusive range from..to of 1-based message
     * numbers. A null from starts at 1.
     */
    public void listMessages(String paramName, Long from, Long to, PalioCode code) throws MessagingException, PalioException, IOException {
        if (paramName==null || code==null) return;
        Folder folder=(Folder)Instance.getCurrent().getModuleData("palio.modules.email.CurrentFolder");
        if (folder!=null) {
            int count=folder.getMessageCount();
            int _from=(from==null)?1:from.intValue();
            // A null upper bound means the last message. Only the upper bound is clamped to the
            // count, and only the lower bound is raised to 1.
            int _to=(to==null)?count:to.intValue();
            if (_from<1) _from=1;
            if (_to>count) _to=count;
            Current current=Instance.getCurrent();
            // With from 0, to 50 and a count of 20, the range becomes 1..20 and twenty messages
            // are visited.
            for (Message message : folder.getMessages(_from,_to)) {
                current.setDynamicParam(paramName,messageToMap(message,folder));
                PalioCompiler.execute(code.code);
            }
        } else throw new MessagingException("No folder opened");
    }//listMessages

    /**
     * Selects messages by sent date within [from, to], including both bounds, using folder.search,
     * and runs the Palio code for each match with the named parameter set as in listAllMessages.
     */
    public void listMessagesBySentDate(String paramName, Date from, Date to, PalioCode code) throws MessagingException, PalioException, IOException {
        if (paramName==null || code==null) return;
        Folder folder=(Folder)Instance.getCurrent().getModuleData("palio.modules.email.CurrentFolder");
        if (folder!=null) {
            // The fixed dates stand in for an open bound, so a null from or to leaves that side
            // effectively unlimited.
            if (from==null) from=Palio.toDate("1900-01-01","yyyy-MM-dd");
            if (to==null) to=Palio.toDate("9999-12-31","yyyy-MM-dd");
            // An inverted range returns without running the code or searching.
            if (from.after(to)) return;
            // Both terms must hold, so a message matches only when from <= sentDate <= to.
            Message[] rslt=folder.search(
              new AndTerm(
                new SentDateTerm(SentDateTerm.GE,from),
                new SentDateTerm(SentDateTerm.LE,to)
              )
            );
            if (rslt.length==0) return;
            Current current=Instance.getCurrent();
            for (Message msg : rslt) {
                current.setDynamicParam(paramName,messageToMap(msg,folder));
                PalioCompiler.execute(code.code);
            }
        } else throw new MessagingException("No folder opened");
    }//listMessagesBySentDate

    /**
     * Does the same date search as the PalioCode overload, but hands each message map to the
     * Groovy closure as its argument instead of setting a dynamic parameter.
     */
    public void listMessagesBySentDate(Date from, Date to, Closure code) throws MessagingException, PalioException, IOException {
        if (code==null) return;
        Folder folder=(Folder)Instance.getCurrent().getModuleData("palio.modules.email.CurrentFolder");
        if (folder!=null) {
            if (from==null) from=Palio.toDate("1900-01-01","yyyy-MM-dd");
            if (to==null) to=Palio.toDate("9999-12-31","yyyy-MM-dd");
            if (from.after(to)) return;
            Message[] rslt=folder.search(
              new AndTerm(
                new SentDateTerm(SentDateTerm.GE,from),
                new SentDateTerm(SentDateTerm.LE,to)
              )
            );
            if (rslt.length==0) return;
            for (Message msg : rslt) code.call(messageToMap(msg,folder));
        } else throw new MessagingException("No folder opened");
    }//listMessagesBySentDate

    /**
     * Builds a map of message fields for script use. The "uid" key exists only for POP3 and IMAP
     * folders. Address fields hold Address arrays, which getEmails and getFirstEmail unpack.
     * Calling getContent may fetch the message body from the server.
     */
    private static Map messageToMap(Message message, Folder folder) throws MessagingException, IOException {
        if (message==null) return null;
        Map<String,Object> map=new HashMap<>();
        if (folder instanceof POP3Folder)
            map.put("uid",((POP3Folder)folder).getUID(message));
        else if (folder instanceof IMAPFolder)
            map.put("uid",((IMAPFolder)folder).getUID(message));
        // "number" is the message's 1-based position in the folder, which can shift after an
        // expunge, unlike "uid".
        map.put("number", message.getMessageNumber());
        map.put("sent_date", message.getSentDate());
        map.put("received_date", message.getReceivedDate());
        map.put("subject",message.getSubject());
        map.put("content_type",message.getContentType());
        map.put("description",message.getDescription());
        map.put("from",message.getFrom());
        map.put("reply_to", message.getReplyTo());
        map.put("recipients_to", message.getRecipients(Message.RecipientType.TO));
        map.put("recipients_cc", message.getRecipients(Message.RecipientType.CC));
        map.put("recipients_bcc", message.getRecipients(Message.RecipientType.BCC));
        // Null content gives a count of 0. Multipart content gives its part count plus a
        // "content_parts" array of the Part objects. Any other content counts as 1 part, and its
        // toString becomes "content_text".
        Object content=message.getContent();
        if (content==null)
            map.put("content_count",0L);
        else if (content instanceof Multipart) {
            Multipart multipartContent=(Multipart)content;
            map.put("content_count", (long)multipartContent.getCount());
            Object[] contentTab=new Object[multipartContent.getCount()];
            Part part;
            // Walks the parts from last to first, and content_text is only set once. So
            // content_text holds the last part whose type starts with "text/". For parts
            // text/plain at 0 and text/html at 1, index 1 is seen first, and the HTML becomes
            // content_text.
            for (int i=contentTab.length-1; i>=0; i--) {
                part=multipartContent.getBodyPart(i);
                contentTab[i]=part;
                // The test is a case-sensitive prefix check on the content type string. Nested
                // multipart parts are not searched, so content_text can stay absent.
                if (map.get("content_text")==null && part.getContentType().indexOf("text/")==0)
                    map.put("content_text",part.getContent().toString());
            }
            map.put("content_parts",contentTab);
        } else {
            map.put("content_count",1L);
            map.put("content_text",content.toString());
        }
        return map;
    }//messageToMap

    /**
     * Returns an array of the same length as the input. Entries that are null or not
     * InternetAddress stay null, and the others hold the bare address without the personal name.
     */
    public static Object[] getEmails(Object addresses) {
        if (addresses==null) return null;
        if (addresses instanceof Address[]) {
            Address[] addr=(Address[])addresses;
            Object[] tab=new Object[addr.length];
            for (int i=addr.length-1; i>=0; i--) if (addr[i]!=null && addr[i] instanceof InternetAddress) tab[i]=((InternetAddress)addr[i]).getAddress();
            return tab;
        }
        throw new IllegalArgumentException("Not an instance of Address[]");
    }//getEmails

    /**
     * Looks only at the first element of the Address array.
     */
    public static String getFirstEmail(Object addresses) {
        if (addresses==null) return null;
        if (addresses instanceof Address[]) {
            Address[] addr=(Address[])addresses;
            if (addr[0]!=null && addr[0] instanceof InternetAddress) return ((InternetAddress)addr[0]).getAddress();
            return null;
        }
        throw new IllegalArgumentException("Not an instance of Address[]");
    }//getFirstEmail

    /**
     * Maps each header name to its value. A header that appears more than once, such as Received,
     * keeps only the value seen last.
     */
    public static Map getPartHeaders(Object contentPart) throws MessagingException {
        if (contentPart==null) return null;
        if (contentPart instanceof Part) {
            Map<String,String> retval=new HashMap<>();
            for (Enumeration e=((Part)contentPart).getAllHeaders(); e.hasMoreElements(); ) {
                Header h=(Header)e.nextElement();
                retval.put(h.getName(),h.getValue());
            }
            return retval;
        }
        throw new IllegalArgumentException("Not an instance of javax.mail.Part");
    }//getPartHeaders

    /**
     * Reads the part's decoded stream to its end in 8 KB chunks into memory, so the whole
     * attachment is held as one byte array.
     */
    public static byte[] getPartContent(Object contentPart) throws MessagingException,IOException {
        if (contentPart==null) return null;
        if (contentPart instanceof Part) {
            byte[] bytes=null;
            InputStream is=((Part)contentPart).getInputStream();
            try {
                BufferedInputStream bis=new BufferedInputStream(is);
                ByteArrayOutputStream bos=new ByteArrayOutputStream();
                byte[] buffer=new byte[8192];
                int read;
                // available() is only an estimate, so read until the end of the stream
                while ((read=bis.read(buffer))!=-1) bos.write(buffer,0,read);
                bytes=bos.toByteArray();
            } finally {
                // Errors while closing are swallowed, so a close failure never hides the read
                // result or the read's own exception.
                try {is.close();} catch (Throwable t) {}
            }
            return bytes;
        }
        throw new IllegalArgumentException("Not an instance of javax.mail.Part");
    }//getPartContent

    /**
     * Delegates with a null textType, so the body is set with setText(text, charset) and its
     * subtype is left to JavaMail.
     */
    public void sendMessage(String host, String login, String password, String from, Object[] to, Object[] cc, Object[] bcc, String subject, String text, String charset, Object attachments) throws MessagingException, UnsupportedEncodingException {
        this.sendMessage(host,login,password,from,to,cc,bcc,subject,text,charset,null,attachments);
    }//sendMessage

    /**
     * Sends one message through SMTP on the given host with Transport.send. A non-null login turns
     * on SMTP authentication through MailAuthenticator. The to array must not be null, while cc,
     * bcc and attachments are optional.
     */
    public void sendMessage(String host, String login, String password, String from, Object[] to, Object[] cc, Object[] bcc, String subject, String text, String charset, String textType, Object attachments) throws MessagingException, UnsupportedEncodingException {
        Properties props = new Properties();
        props.put("mail.smtp.host", host);
        Authenticator auth=null;
        if (login!=null) {
            auth=new MailAuthenticator(login,password);
            props.put("mail.smtp.auth", "true");
        }
        Session session=Session.getInstance(props, auth);
        MimeMessage message=new MimeMessage(session);
        InternetAddress tmpAddr=new InternetAddress(from);
        message.setFrom(new InternetAddress(tmpAddr.getAddress(), tmpAddr.getPersonal(), charset));
        // Each element of to, cc and bcc is cast to String, so any other type fails with
        // ClassCastException.
        InternetAddress[] addresses= new InternetAddress[to.length];
        for (int i=0; i<to.length; i++) {
            tmpAddr=new InternetAddress((String)to[i]);
            addresses[i]= new InternetAddress(tmpAddr.getAddress(), tmpAddr.getPersonal(), charset);
        }
        message.addRecipients(Message.RecipientType.TO, addresses);
        if (cc!=null) {
            addresses= new InternetAddress[cc.length];
            for (int i=0; i<cc.length; i++) {
                tmpAddr=new InternetAddress((String)cc[i]);
                addresses[i]= new InternetAddress(tmpAddr.getAddress(), tmpAddr.getPersonal(), charset);
            }
            message.addRecipients(Message.RecipientType.CC, addresses);
        }
        if (bcc!=null) {
            addresses= new InternetAddress[bcc.length];
            for (int i=0; i<bcc.length; i++) {
                tmpAddr=new InternetAddress((String)bcc[i]);
                addresses[i]= new InternetAddress(tmpAddr.getAddress(), tmpAddr.getPersonal(), charset);
            }
            message.addRecipients(Message.RecipientType.BCC, addresses);
        }
        message.setSubject(subject,charset);
        message.setSentDate(new Date());
        Multipart multipart=new MimeMultipart();
        MimeBodyPart messageBodyPart=new MimeBodyPart();
        // A non-null textType, such as "html", becomes the subtype of the text/ content type of
        // the body part.
        if (textType==null) messageBodyPart.setText(text,charset);
        else messageBodyPart.setText(text,charset,textType);
        multipart.addBodyPart(messageBodyPart);
        // Accepts either one attachment given as Object[] {name, bytes, mimeType} or a List of
        // such arrays. Any other type is passed over, and the body is sent without attachments.
        if (attachments!=null) {
            if (attachments instanceof Object[]) {
                Object[] attachment=(Object[])attachments;
                addAttachment(multipart,(String)attachment[0],(byte[])attachment[1],(String)attachment[2]);
            } else if (attachments instanceof List) {
                // Attachments are added in list order after the text body part, which is always
                // part 0.
                for (Object a : (List)attachments) {
                    Object attachment[]=(Object[])a;
                    addAttachment(multipart,(String)attachment[0],(byte[])attachment[1],(String)attachment[2]);
                }
            }
        }
        message.setContent(multipart);
        Transport.send(message);
    }//sendMessage

    /**
     * Builds and sends the message the same way as sendMessage. The difference is the SMTP
     * properties, set only when a login is given.
     */
    public void sendMessageTLS(String host, String login, String password, String from, Object[] to, Object[] cc, Object[] bcc, String subject, String text, String charset, String textType, Object attachments, Long port) throws MessagingException, UnsupportedEncodingException {
        Properties props = new Properties();
        props.put("mail.smtp.host", host);
        Authenticator auth=null;
        if (login!=null) {
            auth=new MailAuthenticator(login,password);
            props.put("mail.smtp.auth", "true");
            props.put("mail.smtp.user", login);
            props.put("mail.smtp.password", password);
            props.put("mail.smtp.starttls.enable","true");
            // The port, authentication and STARTTLS settings are only applied when a login is
            // given. Without a login, none of them are set and the session falls back to the
            // library defaults. A null port keeps the SMTP default, 25.
            if (port!=null) props.put("mail.smtp.port", port.intValue());
        }
        // The authenticator is null without a login, so the session then makes no SMTP AUTH
        // attempt.
        Session session=Session.getInstance(props, auth);
        MimeMessage message=new MimeMessage(session);
        InternetAddress tmpAddr=new InternetAddress(from);
        message.setFrom(new InternetAddress(tmpAddr.getAddress(), tmpAddr.getPersonal(), charset));
        InternetAddress[] addresses= new InternetAddress[to.length];
        for (int i=0; i<to.length; i++) {
            tmpAddr=new InternetAddress((String)to[i]);
            addresses[i]= new InternetAddress(tmpAddr.getAddress(), tmpAddr.getPersonal(), charset);
        }
        message.addRecipients(Message.RecipientType.TO, addresses);
        if (cc!=null) {
            addresses= new InternetAddress[cc.length];
            for (int i=0; i<cc.length; i++) {
                tmpAddr=new InternetAddress((String)cc[i]);
                addresses[i]= new InternetAddress(tmpAddr.getAddress(), tmpAddr.getPersonal(), charset);
            }
            message.addRecipients(Message.RecipientType.CC, addresses);
        }
        if (bcc!=null) {
            addresses= new InternetAddress[bcc.length];
            for (int i=0; i<bcc.length; i++) {
                tmpAddr=new InternetAddress((String)bcc[i]);
                addresses[i]= new InternetAddress(tmpAddr.getAddress(), tmpAddr.getPersonal(), charset);
            }
            message.addRecipients(Message.RecipientType.BCC, addresses);
        }
        message.setSubject(subject,charset);
        message.setSentDate(new Date());
        Multipart multipart=new MimeMultipart();
        MimeBodyPart messageBodyPart=new MimeBodyPart();
        if (textType==null) messageBodyPart.setText(text,charset);
        else messageBodyPart.setText(text,charset,textType);
        multipart.addBodyPart(messageBodyPart);
        if (attachments!=null) {
            if (attachments instanceof Object[]) {
                Object[] attachment=(Object[])attachments;
                addAttachment(multipart,(String)attachment[0],(byte[])attachment[1],(String)attachment[2]);
            } else if (attachments instanceof List) {
                for (Object a : (List)attachments) {
                    Object attachment[]=(Object[])a;
                    addAttachment(multipart,(String)attachment[0],(byte[])attachment[1],(String)attachment[2]);
                }
            }
        }
        message.setContent(multipart);
        Transport.send(message);
    }//sendMessageTLS

    /**
     * Wraps the raw bytes as a MIME body part whose content type is attachmentMimeType and whose
     * file name is attachmentName.
     */
    private void addAttachment(Multipart multipart, String attachmentName, byte[] attachmentContent, String attachmentMimeType) throws MessagingException {
        MimeBodyPart messageBodyPart=new MimeBodyPart();
        DataSource source=new DataSource() {
            public InputStream getInputStream() throws IOException {
                // A new stream is made on each call, so JavaMail can read the content more than
                // once, for example while encoding and again while sending.
                return new ByteArrayInputStream(attachmentContent);
            }
            public OutputStream getOutputStream() throws IOException {
                return null;
            }
            public String getContentType() {
                return attachmentMimeType;
            }
            public String getName() {
                return attachmentName;
            }
        };
        // The DataHandler takes the content type from the DataSource, so attachmentMimeType
        // decides the part's Content-Type header.
        messageBodyPart.setDataHandler(new DataHandler(source));
        messageBodyPart.setFileName(attachmentName);
        multipart.addBodyPart(messageBodyPart);
    }//addAttachment

}//Email
