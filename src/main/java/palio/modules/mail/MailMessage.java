/*
 * Builds one MIME e-mail on a JavaMail session and sends it over SMTP. The sender, recipient and
 * subject setters write to the wrapped MimeMessage at once. The body text is different: it is held
 * in the tmp fields until an attachment or embedded image forces a Multipart, and from then on
 * text and files are appended as body parts in call order. closeMessage, run by send, puts either
 * the multipart or the held text into the message before it is transmitted. HTML bodies can have
 * their image URLs fetched over HTTP(S) and attached as related parts referenced by cid: links.
 */
package palio.modules.mail;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import palio.Instance;
import palio.Logger;
import palio.modules.Text;
import palio.resources.PResources;

public class MailMessage
{
  /**
   * Used only to pick the logger when an embedded image cannot be fetched.
   */
  private Instance instance;

  private MimeMessage message;

  private Session session;

  /**
   * Null until the first attachment or embedded image; once set, every later body text and file is
   * added to it as another part.
   */
  private Multipart multipart;

  /**
   * Body text is kept here while there is no multipart; closeMessage writes it into the message,
   * or the first addAttachment moves it into the multipart.
   */
  private String tmpMessageContent;

  private String tmpCharset;

  private String tmpType;

  /**
   * Tells closeMessage and addAttachment whether the tmp fields hold a body worth writing.
   */
  private boolean isMessageContentSet = false;

  public MailMessage(Instance instance, Session session)
  {
    this.instance = instance;
    this.session = session;
    this.message = new MimeMessage(session);
  }

  public void setFrom(String address) throws MessagingException
  {
    message.setFrom(new InternetAddress(address));
  }

  public void addRecipient(String recipientType, String address)
      throws MessagingException
  {
    // The type name is matched against the public static constants of Message.RecipientType, so
    // "to", "Cc" or "BCC" all work; a null type fails here with NullPointerException.
    recipientType = recipientType.toUpperCase();
    try
    {
      // Reading a static field ignores the object argument. A name with no matching constant
      // raises NoSuchFieldException, which is turned into IllegalArgumentException below;
      // addRecipient keeps addresses already given for that type.
      message.addRecipient((Message.RecipientType) Message.RecipientType.class
          .getField(recipientType).get(Message.RecipientType.class), new InternetAddress(
          address));
      return;
    }
    catch (IllegalAccessException e)
    {
      throw new IllegalArgumentException(PResources
          .get("Module.Mail.Error.InvalidRecipientType"));
    }
    catch (NoSuchFieldException e)
    {
      throw new IllegalArgumentException(PResources
          .get("Module.Mail.Error.InvalidRecipientType"));
    }
  }

  public void setRecipient(String recipientType, String address)
      throws MessagingException
  {
    recipientType = recipientType.toUpperCase();
    try
    {
      // Same lookup as addRecipient, but setRecipient replaces any addresses already given for
      // that type.
      message.setRecipient((Message.RecipientType) Message.RecipientType.class
          .getField(recipientType).get(Message.RecipientType.class), new InternetAddress(
          address));
      return;
    }
    catch (IllegalAccessException e)
    {
      throw new IllegalArgumentException(PResources
          .get("Module.Mail.Error.InvalidRecipientType"));
    }
    catch (NoSuchFieldException e)
    {
      throw new IllegalArgumentException(PResources
          .get("Module.Mail.Error.InvalidRecipientType"));
    }
  }

  public void setSubject(String subject) throws MessagingException
  {
    message.setSubject(subject);
  }

  public void setMessageContent(String message, String charset, String type)
      throws MessagingException
  {
    setMessageContent(message, charset, type, Boolean.FALSE);
  }

  /**
   * embedMedia is unboxed only when type is "html", so a null flag is tolerated for other types.
   */
  public void setMessageContent(String message, String charset, String type,
      Boolean embedMedia) throws MessagingException
  {
    // Embedding is delegated with the type fixed to lower-case "html"; the other paths keep the
    // caller's type string.
    if ("html".equalsIgnoreCase(type) && embedMedia)
    {
      setMessageContentWithEmbeddedMedia(message, charset, "html");
      isMessageContentSet = true;
      return;
    }
    // With a multipart present, each call appends another text part; without one, a second call
    // just overwrites the held text.
    if (multipart != null)
    {
      MimeBodyPart messageBodyPart = new MimeBodyPart();
      messageBodyPart.setText(message, charset, type);
      multipart.addBodyPart(messageBodyPart);
    }
    else
    {
      tmpMessageContent = message;
      tmpCharset = charset;
      tmpType = type;
    }
    isMessageContentSet = true;
  }

  /*
   * Search for media in html message and replace urls with "cid:medianame".
   * The rest works as usual.
   */
  private void setMessageContentWithEmbeddedMedia(String message,
      String charset, String type) throws MessagingException
  {
    // Tags and attributes are searched in an upper-cased copy so that "<img Src=" matches too,
    // while URLs are cut from the original text to keep their case.
    String upperCaseMessage = message.toUpperCase();
    HashMap media = new HashMap();
    int mediaIndex = 0;
    // Each pass starts again at the '>' that closed the previous <img tag.
    for (int index = 0, imgSrcStartIndex, imgEndIndex; index < message
        .length(); index = imgEndIndex)
    {
      index = upperCaseMessage.indexOf("<IMG", index);
      if (index == -1) break;
      imgSrcStartIndex = upperCaseMessage.indexOf("SRC=", index);
      imgEndIndex = upperCaseMessage.indexOf(">", index);
      if (imgEndIndex == -1) break;
      // A SRC= found after the tag's '>' belongs to some later element and is skipped.
      if ((imgSrcStartIndex != -1) && (imgSrcStartIndex < imgEndIndex))
      {
        int imgSrcEndIndex = upperCaseMessage.indexOf(" ", imgSrcStartIndex);
        int tagCloseIndex = upperCaseMessage.indexOf(">", imgSrcStartIndex);
        if ((imgSrcEndIndex == -1) || (tagCloseIndex < imgSrcEndIndex)) imgSrcEndIndex = tagCloseIndex;
        if (imgSrcEndIndex != -1)
        {
          String url = message.substring(imgSrcStartIndex + 4, imgSrcEndIndex);
          media.put(url.replaceAll("[\"']", ""), "media" + mediaIndex++);
        }
      }
    }
    if (!media.isEmpty())
    {
      if (multipart == null)
      {
        // The subtype "related" lets the HTML part refer to the image parts by Content-ID; an
        // existing multipart is reused as it is.
        multipart = new MimeMultipart("related");
      }
      LinkedList bodyParts = new LinkedList();
      for (Iterator it = media.keySet().iterator(); it.hasNext();)
      {
        String key = (String) it.next();
        // The key is the url as written in the html, so it still carries &amp; entities that must
        // be decoded before fetching.
        String fixedKey = Text.replace(key, "&amp;", "&");
        try
        {
          URL mediaUrl = new URL(fixedKey);
          String protocol = mediaUrl.getProtocol();
          // Only http and https are fetched; the MalformedURLException thrown otherwise is an
          // IOException, so it lands in the catch below like a failed download.
          if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol))
          {
            throw new MalformedURLException("Unsupported protocol: " + protocol);
          }
          URLConnection conn = mediaUrl.openConnection();
          MimeBodyPart messageBodyPart = new MimeBodyPart();
          // The whole response body is read into memory and typed with the server's Content-Type.
          DataSource data = new ByteArrayDataSource(conn.getInputStream(), conn.getContentType());
          messageBodyPart.setDataHandler(new DataHandler(data));
          // The Content-ID in angle brackets is what the cid: link written into the HTML points
          // to.
          messageBodyPart.setHeader("Content-ID", "<" + media.get(key) + ">");
          bodyParts.add(messageBodyPart);
          // The URL is replaced only after a successful fetch, so a failed image keeps its
          // original URL in the HTML.
          message = Text.replace(message, key, "cid:" + media.get(key));
        }
        catch (IOException e)
        {
          Logger.getLogger(instance, "mail").error(
              PResources.get("Module.Mail.Error.FailedToEmbedMedia") + ": "
                  + key, e);
        }
      }
      // The HTML is added before the collected images so it becomes the first part, which
      // multipart/related treats as the root by default.
      setMessageContent(message, charset, type, Boolean.FALSE);
      if (!bodyParts.isEmpty())
      {
        for (Iterator it = bodyParts.iterator(); it.hasNext();)
        {
          MimeBodyPart mimeBodyPart = (MimeBodyPart) it.next();
          multipart.addBodyPart(mimeBodyPart);
        }
      }
    }
    else setMessageContent(message, charset, type, Boolean.FALSE);
  }

  public void addAttachment(byte[] content, String fileName, String mimeType)
      throws MessagingException
  {
    // A null content is ignored without error.
    if (content != null)
    {
      if (multipart == null)
      {
        // The first attachment creates a default (mixed) multipart and moves the held body into it
        // as its first part, so the text precedes the files.
        multipart = new MimeMultipart();
        if (isMessageContentSet)
        {
          setMessageContent(tmpMessageContent, tmpCharset, tmpType);
        }
      }
      MimeBodyPart messageBodyPart = new MimeBodyPart();
      DataSource source = new ByteArrayDataSource(content, mimeType);
      messageBodyPart.setDataHandler(new DataHandler(source));
      messageBodyPart.setFileName(fileName);
      multipart.addBodyPart(messageBodyPart);
    }
  }

  /**
   * Must run before sending: it puts the assembled content into the MimeMessage, and saveChanges
   * updates the headers, such as Content-Type, from it. With neither a multipart nor text, no
   * content is set.
   */
  private void closeMessage() throws MessagingException
  {
    if (multipart != null)
    {
      message.setContent(multipart);
    }
    else
    {
      if (isMessageContentSet)
      {
        message.setText(tmpMessageContent, tmpCharset, tmpType);
      }
    }
    message.saveChanges();
  }

  public void send(String username, String password) throws MessagingException
  {
    closeMessage();
    message.setSentDate(new Date());
    Transport transport = session.getTransport("smtp");
    // The host comes from the session property mail.smtp.host.
    try
    {
      transport.connect(session.getProperty("mail.smtp.host"), username, password);
      // The message goes to every To, Cc and Bcc address, and the finally block releases the
      // connection even when sending fails.
      transport.sendMessage(message, message.getAllRecipients());
    }
    finally
    {
      transport.close();
    }
  }

  /**
   * Demonstration entry point that builds a session with SMTP authentication and STARTTLS enabled
   * and passes a null Instance. It then sends an HTML message whose image is embedded.
   */
  public static void main(String args[]) throws MessagingException
  {
    String host = "pop.gmail.com";
    String username = "xxx@gmail.com"; // sender gmail.com account
    String password = "xxx";

    // setting SMTP properties for gmail.com
    Properties props = new Properties();
    props.put("mail.smtp.host", host);
    props.put("mail.smtp.auth", "true");
    props.put("mail.smtp.starttls.enable", "true");

    // setting session object with settings
    Session session = Session.getInstance(props, null);
    MailMessage msg = new MailMessage(null, session);
    msg.setFrom("sender@company.example");
    msg.setRecipient("TO", "recipient@customer.example");
    msg.setSubject("testowanie");
    msg.setMessageContent(
        "<img src='http://mail.google.com/mail/help/images/logo.gif'>"
            + "<b>test</b>", "iso-8859-2", "html", Boolean.TRUE);

    msg.send(username, password);
  }

}
