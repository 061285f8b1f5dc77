package palio.modules;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Flags;
import javax.mail.Folder;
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

import palio.Constants;
import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.config.PalioConfig;
import palio.modules.core.Module;
import palio.modules.mail.MailMessage;
import palio.resources.PResources;

/**
 * Palio module for handling e-mail.
 *
 * @deprecated
 */
public class Mail extends Module implements Constants {

    private static final String VERSION = "1.2.4 Reactivation";

    protected final String smtpHost, charset;

    protected final javax.mail.Session session;

    public String getVersion() {
        return VERSION;
    }

    static {
        // Registers this class under the name "mail".
        ModuleManager.registerModule("mail", Mail.class, 3);
    }

    /**
     * Status codes returned by the sendMessage variants.
     */
    public static final Long OK = LONG_ZERO;
    public static final Long ERROR = LONG_ONE;
    public static final Long BAD_EMAIL = LONG_TWO;

    public Mail(palio.Instance instance, Properties parameters) {
        super(instance, parameters);
        // smtp_host takes priority, and smtp_server is read only when smtp_host is absent.
        String smtpHost = getConfigParam("smtp_host");
        if (smtpHost == null)
            smtpHost = getConfigParam("smtp_server");
        this.smtpHost = smtpHost;
        String smtpAuth = getConfigParam("smtp_auth");
        String charset = getConfigParam("charset");
        if (charset == null)
            charset = PalioConfig.getCharset();
        this.charset = charset;
        Properties sessionProperties = new Properties();
        // Properties.setProperty throws NullPointerException if neither smtp_host nor smtp_server
        // is configured.
        sessionProperties.setProperty("mail.smtp.host", smtpHost);
        // Any value other than a case-insensitive "true" leaves SMTP authentication off.
        if ("true".equalsIgnoreCase(smtpAuth))
            sessionProperties.setProperty("mail.smtp.auth", "true");
        // Session.getInstance builds a new, unshared session, so these properties stay local to
        // this module.
        session = javax.mail.Session.getInstance(sessionProperties, null);
    }

    /**
     * @deprecated
     */
    public String getSmtpHost() {
        return smtpHost;
    }

    /**
     * @deprecated
     */
    public String getCharset() {
        return charset;
    }

    /**
     * @return session
     */
    javax.mail.Session getSession() {
        return session;
    }

    private MailMessage getCurrentMailMessage() {
        // The message under construction lives in the current Instance's module data under
        // "mail.Message". createMessage must run before any setter or send.
        MailMessage message = (MailMessage) Instance.getCurrent().getModuleData("mail.Message");
        if (message == null)
            throw new NullPointerException(PResources.get("Module.Mail.Error.MailMessageIsNotSet"));
        return message;
    }

    /**
     * @deprecated
     */
    public void createMessage() {
        // Replaces any message already under construction for this Instance.
        Instance.getCurrent().setModuleData("mail.Message", new MailMessage(instance, session));
    }

    /**
     * @deprecated
     */
    public void setSubject(String subject) throws MessagingException {
        getCurrentMailMessage().setSubject(subject);
    }

    /*
     * Set source address
     */
    /**
     * @deprecated
     */
    public void setFrom(String address) throws MessagingException {
        getCurrentMailMessage().setFrom(address);
    }

    /**
     * Add recipient
     *
     * @param type Address type (to, cc or bcc constants from Message.RecipientType)
     * @param address Recipient address
     *
     * @deprecated
     */
    public void addRecipient(String type, String address) throws MessagingException {
        getCurrentMailMessage().addRecipient(type, address);
    }

    /**
     * Set message content, optionally embedding media files
     *
     * @param embedMedia
     *
     * @deprecated
     */
    public void setMessageContent(String message, String charset, String type, Boolean embedMedia) throws MessagingException {
        getCurrentMailMessage().setMessageContent(message, charset, type, embedMedia);
    }

    /*
     * set message content
     */
    /**
     * @deprecated
     */
    public void setMessageContent(String message, String charset, String type) throws MessagingException {
        getCurrentMailMessage().setMessageContent(message, charset, type);
    }

    /**
     * @deprecated
     */
    public void setMessageContent(String message, String type) throws MessagingException {
        // Falls back to the module's configured charset.
        getCurrentMailMessage().setMessageContent(message, charset, type);
    }

    /**
     * Add attachment to message
     *
     * @param bytes Attachment contents
     * @param fileName Attachment file name
     * @param mime Attachment mime type
     *
     * @deprecated
     */
    public void addAttachment(byte[] bytes, String fileName, String mime) throws MessagingException {
        getCurrentMailMessage().addAttachment(bytes, fileName, mime);
    }

    /**
     * @deprecated
     */
    public void send(String username, String password) throws MessagingException {
        getCurrentMailMessage().send(username, password);
    }

    /**
     * @deprecated
     */
    public void send() throws MessagingException {
        // Null credentials send without SMTP login.
        getCurrentMailMessage().send(null, null);
    }

    /**
     * Function sends message using single source, single recipient and simple text message
     *
     * @param login Email address
     * @param passwd Password
     * @param from Single message source
     * @param to Single message recipient
     * @param subject Message subject
     * @param text Message text
     *
     * @deprecated
     */
    public Long sendMessage(String login, String passwd, String from, String to, String subject, String text)
            throws PalioException {
        return sendMessage(login, passwd, from, new String[] { to }, subject, text);
    }

    /**
     * Function which sends message with attachment using single source, single recipient and simple message text.
     *
     * @param login Email address
     * @param passwd Password
     * @param from Message source
     * @param to Message recipient
     * @param subject Message subject
     * @param filename Attachment name in string format
     * @param content Attachment content
     * @param mimeType Attachment mime type in string format (e.g. "text/plain")
     *
     * @deprecated
     */
    public Long sendMessage(String login, String passwd, String from, String to, String subject, String text, String filename, byte[] content, String mimeType)
            throws PalioException {
        return sendMessage(login, passwd, from, new String[] { to }, subject, text, filename, content, mimeType, null, null);
    }

    /**
     * Function which sends message using simple message text and multiple
     * recipients.
     *
     * @param login Email address
     * @param passwd Password
     * @param from Message source
     * @param to Message recipients
     * @param subject Message subject
     *
     * @deprecated
     */
    public Long sendMessage(String login, String passwd, String from, Object[] to, String subject, String text)
            throws PalioException {
        return sendMessage(login, passwd, from, to, subject, text, null, null, null, null, null);
    }

    /**
     * Function which sends message using simple message text and multiple
     * recipients, including cc and bcc recipients.
     *
     * @param login Email address
     * @param passwd Password
     * @param from Message source
     * @param to Message recipients
     * @param subject Message subject
     *
     * @deprecated
     */
    public Long sendMessage(String login, String passwd, String from, Object[] to, String subject, String text, Object[] cc,
            Object[] bcc) throws PalioException {
        return sendMessage(login, passwd, from, to, subject, text, null, null, null, cc, bcc);
    }

    /**
     * Function sends an e-mail with complete option: attachment
     *
     * @throws PalioException
     *
     * @deprecated
     */
    public Long sendMessage(String login, String passwd, String from, Object[] to, String subject, String text, String attachmentName,
            byte[] attachmentContent, String attachmentMimeType, Object[] cc, Object[] bcc) throws PalioException {
        // With no content, the attachment arguments are dropped and the message is sent as text
        // only.
        if (attachmentContent == null)
            return sendMessage(login, passwd, from, to, subject, text, null, cc, bcc);
        return sendMessage(login, passwd, from, to, subject, text,
                new Object[] { new Object[] { attachmentName, attachmentContent, attachmentMimeType } }, cc, bcc);
    }

    /**
     * Function sends an e-mail with complete option: attachment and an
     * authentication process
     *
     * @throws PalioException
     *
     * @deprecated
     */
    public Long sendMessage(String login, String passwd, String from, Object[] to, String subject, String text, Object[] attachments,
            Object[] cc, Object[] bcc) throws PalioException {
        javax.mail.Authenticator auth = new palio.modules.mail.MailAuthenticator(login, passwd);
        // Unlike the constructor's session, this one authenticates with the supplied login and
        // always turns SMTP authentication on.
        java.util.Properties props = new java.util.Properties(System.getProperties());
        javax.mail.Session session = javax.mail.Session.getInstance(props, auth);
        // These properties are set on the session's own Properties, which only read the system
        // properties as defaults, so the non-login forms do not inherit mail.smtp.auth.
        session.getProperties().setProperty("mail.smtp.host", smtpHost);
        session.getProperties().setProperty("mail.smtp.auth", "true");
        MimeMessage message = new MimeMessage(session);

        try {
            // Set source field
            message.setFrom(new InternetAddress(from));

            // Prepare recipent list properly
            InternetAddress[] addresses = new InternetAddress[to.length];
            for (int i = 0; i < to.length; i++) {
                // Returns BAD_EMAIL before anything is sent as soon as one TO address fails the
                // pattern. A non-String element fails the cast with ClassCastException and is
                // wrapped as a PalioException.
                if (!validateEmail((String) to[i]).booleanValue())
                    return BAD_EMAIL;
                addresses[i] = new InternetAddress((String) to[i]);
            }

            // Set recipent list
            message.addRecipients(Message.RecipientType.TO, addresses);
            if (cc != null) {
                addresses = new InternetAddress[cc.length];
                for (int i = 0; i < cc.length; i++) {
                    // CC addresses are checked the same way, so a single bad CC address rejects
                    // the whole message.
                    if (!validateEmail((String) cc[i]).booleanValue())
                        return BAD_EMAIL;
                    addresses[i] = new InternetAddress((String) cc[i]);
                }
                message.addRecipients(Message.RecipientType.CC, addresses);
            }

            if (bcc != null) {
                addresses = new InternetAddress[bcc.length];
                for (int i = 0; i < bcc.length; i++) {
                    // BCC addresses are checked the same way as TO and CC.
                    if (!validateEmail((String) bcc[i]).booleanValue())
                        return BAD_EMAIL;
                    addresses[i] = new InternetAddress((String) bcc[i]);
                }
                message.addRecipients(Message.RecipientType.BCC, addresses);
            }

            // Set message title
            message.setSubject(subject, charset);
            // Set send date
            message.setSentDate(new java.util.Date());

            // Prepare main message content
            MimeBodyPart messageBodyPart = new MimeBodyPart();
            messageBodyPart.setText(text, charset);
            Multipart multipart = new MimeMultipart();
            multipart.addBodyPart(messageBodyPart);

            // Prepare sub-message (attachment)
            if (attachments != null) {
                for (int i = 0; i < attachments.length; i++) {
                    // Each attachment is an Object[] of {name, bytes, mime type}. An entry with
                    // null bytes is skipped without any error.
                    String attachmentName = (String) ((Object[]) attachments[i])[0];
                    byte[] attachmentContent = (byte[]) ((Object[]) attachments[i])[1];
                    String attachmentMimeType = (String) ((Object[]) attachments[i])[2];
                    if (attachmentContent != null) {
                        // Prepare attachment
                        messageBodyPart = new MimeBodyPart();
                        DataSource source = new ByteArrayDataSource(attachmentContent, attachmentMimeType, attachmentName);
                        messageBodyPart.setDataHandler(new DataHandler(source));
                        messageBodyPart.setFileName(attachmentName);
                        multipart.addBodyPart(messageBodyPart);
                    }
                }
            }

            // Store multipart as message content
            message.setContent(multipart);
            // Send e-mail
            Transport.send(message);
        }
        catch (Exception ex) {
            // Every failure, including address parsing and transport errors, is rethrown wrapped
            // in a PalioException. Only validation failures come back as a return code.
            throw new PalioException(ex);
        }

        return OK;
    }

    /**
     * Function sends simple message using single source, single recipient and
     * simple text message
     *
     * @deprecated
     */
    public Long sendMessage(String from, String to, String subject, String text) throws MessagingException {
        return sendMessage(from, new String[] { to }, subject, text);
    }

    /**
     * Function sends message with attachment using single source, single
     * recipient and simple text message
     *
     * @deprecated
     */
    public Long sendMessage(String from, String to, String subject, String text, String filename, byte[] content, String mimeType)
            throws MessagingException {
        return sendMessage(from, new String[] { to }, subject, text, filename, content, mimeType);
    }

    /**
     * Function which sends message using simple message text, and multiple
     * recipients. Object[] recipients is table consisting of String
     * elements.
     *
     * @deprecated
     */
    public Long sendMessage(String from, Object[] recipients, String subject, String text) throws MessagingException {
        return sendMessage(from, recipients, subject, text, null, null, null);
    }

    /**
     * Function which sends message using simple message text, and multiple
     * recipients. Object[] to is table consisting of String
     * elements.
     *
     * @deprecated
     */
    public Long sendMessage(String from, Object[] to, String subject, String text, String filename, byte[] content, String mimeType)
            throws MessagingException {
        java.util.Properties props = System.getProperties();
        // This writes smtpHost straight into the JVM-wide system properties, so it affects every
        // later user of System.getProperties().
        props.put("mail.smtp.host", smtpHost);

        // getDefaultInstance returns the session created on the first call, so on later calls
        // these props may not take effect.
        Session session = Session.getDefaultInstance(props, null);
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(from));

        InternetAddress[] addresses = new InternetAddress[to.length];

        for (int i = 0; i < to.length; i++) {
            // The first address that fails validation returns BAD_EMAIL before anything is sent.
            // Unlike the authenticated variant, messaging errors here propagate as
            // MessagingException.
            if (!validateEmail((String) to[i]).booleanValue())
                return BAD_EMAIL;
            addresses[i] = new InternetAddress((String) to[i]);
        }

        message.addRecipients(Message.RecipientType.TO, addresses);
        message.setSubject(subject, charset);
        message.setSentDate(new java.util.Date());

        MimeBodyPart messageBodyPart = new MimeBodyPart();
        messageBodyPart.setText(text, charset);

        Multipart multipart = new MimeMultipart();
        multipart.addBodyPart(messageBodyPart);

        // An attachment is added only when content is non-null. A null mimeType falls back to
        // application/octet-stream inside ByteArrayDataSource.
        if (content != null) {
            // Prepare attachment
            messageBodyPart = new MimeBodyPart();
            DataSource source = new ByteArrayDataSource(content, mimeType, filename);
            messageBodyPart.setDataHandler(new DataHandler(source));
            messageBodyPart.setFileName(filename);
            multipart.addBodyPart(messageBodyPart);
        }

        message.setContent(multipart);
        Transport.send(message);

        return OK;
    }

    /**
     * Function which validates e-mail address.
     *
     * @deprecated
     */
    public static Boolean validateEmail(String address) {
        String regexp = "^(\\w|-|_|\\.|\\+)+@((\\w|-|_)+\\.)+(\\w|-|_){2,}$";
        Pattern p = Pattern.compile(regexp);
        Matcher m = p.matcher(address);
        if (m.matches())
            return Boolean.TRUE;
        else
            return Boolean.FALSE;
    }

    /**
     * Function which returns number of message on server.
     *
     * @deprecated
     */
    public Long getMessageCount(String login, String pswd, String host, String protocol) throws PalioException {
        java.util.Properties settings = new java.util.Properties();
        int counter = 0;

        try {
            javax.mail.Session connection = javax.mail.Session.getInstance(settings, new javax.mail.Authenticator() {
                public javax.mail.PasswordAuthentication getPasswordAuthentication() {
                    return new javax.mail.PasswordAuthentication(login, pswd);
                }
            });

            // Get store
            Store store = connection.getStore(protocol);
            // Connect to store
            store.connect(host, null, null);
            // Get folder
            Folder root = store.getFolder("inbox");
            if (root == null)
                throw new PalioException("Root folder is unavaible.");

            // Open root folder as READ-ONLY
            root.open(Folder.READ_ONLY);
            // Get messages count
            counter = root.getMessageCount();

            // Close connection
            root.close(false);
            store.close();
        }
        catch (Exception e) {
            throw new PalioException(e);
        }

        return new Long(counter);
    }

    /**
     * Recives all messages.
     *
     * @deprecated
     */
    public LinkedList receiveAllMessages(String login, String pswd, String host, String protocol, Boolean remMsgs)
            throws PalioException {
        return receiveMessages(login, pswd, host, protocol, null, null, remMsgs);
    }

    /**
     * Recives last messages.
     *
     * @deprecated
     */
    public LinkedList receiveLastMessages(String login, String pswd, String host, String protocol, Long number, Boolean remMsgs)
            throws PalioException {
        return receiveMessages(login, pswd, host, protocol, number, null, remMsgs);
    }

    /**
     * Recives messages
     *
     * @deprecated
     */
    public LinkedList receiveMessages(String login, String pswd, String host, String protocol, Long start, Long end, Boolean remMsgs)
            throws PalioException {
        // Prepare variable for messages
        LinkedList list = new LinkedList();

        // Prepare JavaMail properties
        java.util.Properties settings = new java.util.Properties();

        try {
            javax.mail.Session connection = javax.mail.Session.getInstance(settings, new javax.mail.Authenticator() {
                public javax.mail.PasswordAuthentication getPasswordAuthentication() {
                    return new javax.mail.PasswordAuthentication(login, pswd);
                }
            });

            // Get store
            Store store = connection.getStore(protocol);
            // Connect to store
            store.connect(host, null, null);
            // Get folder
            Folder root = store.getFolder("inbox");
            if (root == null)
                throw new PalioException("Root folder is unavaible.");

            // Open folder for read and delete
            if (remMsgs)
                root.open(Folder.READ_WRITE);
            // OpenFolder for read only
            else
                root.open(Folder.READ_ONLY);

            // Get mail for folder
            javax.mail.Message[] messages;

            // Get specific messages
            if (start != null) {
                if (end == null) {
                    // In reversed order (last messages)
                    // Count start
                    start = new Long(Math.max(1, root.getMessageCount() - start.longValue() + 1));
                    end = new Long(root.getMessageCount());
                }

                // Both bounds are narrowed from long to int and passed as 1-based, inclusive
                // message numbers. An end beyond the folder's count makes getMessages throw, which
                // the outer catch rethrows as a PalioException.
                messages = root.getMessages(new Long(start.longValue()).intValue(), new Long(end.longValue()).intValue());
            }
            // Or get all messages
            else
                messages = root.getMessages();

            for (int j = 0; j < messages.length; j++) {
                // Prepare single message table
                Object line[] = new Object[10];

                // Get sender
                line[0] = javax.mail.internet.InternetAddress.toString(messages[j].getFrom());

                // Get reply
                line[1] = javax.mail.internet.InternetAddress.toString(messages[j].getReplyTo());

                // Get recipents
                line[2] = javax.mail.internet.InternetAddress.toString(messages[j].getRecipients(javax.mail.Message.RecipientType.TO));

                // Get cc
                line[3] = javax.mail.internet.InternetAddress.toString(messages[j].getRecipients(javax.mail.Message.RecipientType.CC));

                // Get bcc
                line[4] = javax.mail.internet.InternetAddress.toString(messages[j].getRecipients(javax.mail.Message.RecipientType.BCC));

                // Get subject
                line[5] = messages[j].getSubject();

                // Get sendTime
                line[6] = messages[j].getSentDate();

                // Get receiveTime
                line[7] = messages[j].getReceivedDate();

                // Only a multipart body casts to Multipart. Any other content type throws
                // ClassCastException, and the handler below stores the whole content as text.
                try {
                    // Get content as multipart
                    Multipart content = (Multipart) messages[j].getContent();

                    // Prepare files array
                    Object[] files = new Object[content.getCount()];

                    // Store attachment
                    Part mailObject;
                    String mailObjectType;
                    InputStream mailObjectFile;
                    ByteArrayOutputStream tmpFile;
                    for (int i = 0, n = content.getCount(); i < n; i++) {
                        // Get mail object
                        mailObject = content.getBodyPart(i);
                        // Get content type
                        mailObjectType = mailObject.getDisposition();
                        // If attachment
                        if (mailObjectType != null && (mailObjectType.equals(Part.ATTACHMENT) || mailObjectType.equals(Part.INLINE))) {
                            mailObjectFile = null;
                            tmpFile = null;
                            try {
                                int ileSkopiowano = 0, bytes = 0;
                                byte[] bajty = new byte[128];

                                // Count file size
                                mailObjectFile = mailObject.getInputStream();
                                // The first pass only counts bytes. The total is then reset to
                                // zero before use, so the stream is read twice and the first
                                // stream is never closed.
                                while ((ileSkopiowano = mailObjectFile.read(bajty, 0, bajty.length)) > -1)
                                    bytes += ileSkopiowano;

                                // Prepare temp file
                                bytes = 0;
                                tmpFile = new ByteArrayOutputStream(bytes);

                                ileSkopiowano = 0;
                                bajty = new byte[128];
                                // Save file to temp file
                                mailObjectFile = mailObject.getInputStream();
                                while ((ileSkopiowano = mailObjectFile.read(bajty, 0, bajty.length)) > -1) {
                                    tmpFile.write(bajty, 0, ileSkopiowano);
                                    bytes += ileSkopiowano;
                                }
                            }
                            // Clear after
                            finally {
                                try {
                                    if (tmpFile != null) {
                                        // The file entry is built inside finally, so a part whose
                                        // copy failed part-way can still be stored with the bytes
                                        // read so far. The read exception still propagates
                                        // afterwards.
                                        tmpFile.close();
                                        // Get file name
                                        String fileName = mailObject.getFileName();
                                        // if filename is null, sets name to 'counter' + '.tmp' name
                                        if (fileName == null)
                                            fileName = i + ".tmp";
                                        // Mime type without parameters
                                        String contentType = mailObject.getContentType();
                                        // Everything from the first ';' onward is dropped. For
                                        // example, "text/plain; charset=UTF-8" becomes
                                        // "text/plain".
                                        int paramStart = contentType.indexOf(";");
                                        // Prepare file information table
                                        Object[] file = new Object[] { tmpFile.toByteArray(), fileName, mailObject.getSize(),
                                                paramStart >= 0 ? contentType.substring(0, paramStart) : contentType };
                                        // Store file to array
                                        files[i] = file;
                                    }
                                }
                                // File can be closed before
                                catch (java.io.IOException ioe) {
                                }

                                try {
                                    if (mailObjectFile != null)
                                        mailObjectFile.close();
                                }
                                // File can be closed before
                                catch (java.io.IOException ioe) {
                                }
                            }
                        }
                        // If text, get content
                        else {
                            // Every non-attachment part overwrites line[8], so only the last text
                            // part's content survives. line[9] is set only here, so a message
                            // whose parts are all attachments ends up with line[9] null.
                            line[8] = mailObject.getContent().toString();

                            // Store files
                            line[9] = files;
                        }
                    }
                }
                // If not
                catch (java.lang.ClassCastException cce) {
                    // Add message content
                    line[8] = messages[j].getContent().toString();
                    // Prepare null files
                    Object[] files = new Object[] { null };
                    // Store files
                    line[9] = files;
                }

                // Add line to main array
                list.add(line);

                // If deleting is on
                if (remMsgs)
                    // Mark message as deleted
                    messages[j].setFlag(Flags.Flag.DELETED, true);
            }

            // Close connection
            root.close(remMsgs);
            store.close();
        }
        catch (Exception e) {
            throw new PalioException(e);
        }

        // Return message table
        return list;
    }

    /**
     * Gets messages headers.
     *
     * @param login Login
     * @param pswd Password
     * @param host Host (e.g. mail.example)
     * @param protocol Protocol (e.g. pop3)
     * @param start Start message (if null, all messages are read)
     * @param end End message (if null, the last start messages are read)
     *
     * @deprecated
     */
    public LinkedList receiveMsgsHeaders(String login, String pswd, String host, String protocol, Long start, Long end) throws PalioException {
        // Prepare variable for messages
        LinkedList list = new LinkedList();

        // Prepare JavaMail properties
        java.util.Properties settings = new java.util.Properties();

        try {
            javax.mail.Session connection = javax.mail.Session.getInstance(settings, new javax.mail.Authenticator() {
                public javax.mail.PasswordAuthentication getPasswordAuthentication() {
                    return new javax.mail.PasswordAuthentication(login, pswd);
                }
            });

            // Get store
            Store store = connection.getStore(protocol);
            // Connect to store
            store.connect(host, null, null);
            // Get folder
            Folder root = store.getFolder("inbox");
            if (root == null)
                throw new PalioException("Root folder is unavaible.");

            // Open root folder as READ-ONLY
            root.open(Folder.READ_ONLY);

            // Get messages
            javax.mail.Message[] messages;

            // Get specific messages
            if (start != null) {
                if (end == null) {
                    // In reversed order (last messages)
                    // Count start
                    start = new Long(Math.max(1, root.getMessageCount() - start.longValue() + 1));
                    end = new Long(root.getMessageCount());
                }
                // Bounds are 1-based and inclusive, and narrowed to int. An out-of-range value
                // throws, and the outer catch rethrows it as a PalioException.
                messages = root.getMessages(new Long(start.longValue()).intValue(), new Long(end.longValue()).intValue());
            }
            // Or get all messages
            else
                messages = root.getMessages();

            for (int j = 0; j < messages.length; j++) {
                // Prepare single message table
                Object line[] = new Object[8];

                // Get sender
                line[0] = javax.mail.internet.InternetAddress.toString(messages[j].getFrom());

                // Get reply
                line[1] = javax.mail.internet.InternetAddress.toString(messages[j].getReplyTo());

                // Get recipents
                line[2] = javax.mail.internet.InternetAddress.toString(messages[j].getRecipients(javax.mail.Message.RecipientType.TO));

                // Get cc
                line[3] = javax.mail.internet.InternetAddress.toString(messages[j].getRecipients(javax.mail.Message.RecipientType.CC));

                // Get bcc
                line[4] = javax.mail.internet.InternetAddress.toString(messages[j].getRecipients(javax.mail.Message.RecipientType.BCC));

                // Get subject
                line[5] = messages[j].getSubject();

                // Get sendTime
                line[6] = messages[j].getSentDate();

                // Get receiveTime
                line[7] = messages[j].getReceivedDate();

                // Add line to main array
                list.add(line);
            }

            // Close connection
            root.close(false);
            store.close();
        }
        catch (Exception e) {
            throw new PalioException(e);
        }

        // Return message table
        return list;
    }

    /**
     * @deprecated
     */
    class ByteArrayDataSource implements javax.activation.DataSource {

        /**
         * The array is stored as given, not copied.
         */
        byte[] bytes;
        String contentType;
        String name;

        ByteArrayDataSource(byte[] bytes, String contentType, String name) {

            this.bytes = bytes;

            // A missing content type defaults to a generic binary stream.
            if (contentType == null)
                this.contentType = "application/octet-stream";
            else
                this.contentType = contentType;

            this.name = name;
        }

        /**
         * @deprecated
         */
        public String getContentType() {
            return contentType;
        }

        /**
         * @deprecated
         */
        public java.io.InputStream getInputStream() {
            return new java.io.ByteArrayInputStream(bytes);
        }

        /**
         * @deprecated
         */
        public String getName() {
            return name;
        }

        /**
         * @deprecated
         */
        public java.io.OutputStream getOutputStream() throws java.io.IOException {
            // This source is read-only, so any attempt to write to it throws.
            throw new java.io.FileNotFoundException();
        }
    }

}
