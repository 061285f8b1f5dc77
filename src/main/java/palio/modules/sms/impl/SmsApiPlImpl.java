/*
 * Sends SMS messages through an HTTP gateway. send builds form parameters from the message and
 * recipient list, posts them, and writes the parsed plain-text reply back onto the same objects. A
 * whole-request error stores its code on the message. Otherwise each OK entry is matched to a
 * recipient by phone number and its provider id is stored, and recipients left without an id are
 * marked REJECTED. Credentials come from the base class, with the password replaced by its hex MD5
 * digest. explainErrorCode and getMessageRecipientStatus turn the gateway's numeric codes into
 * text and statuses.
 */
package palio.modules.sms.impl;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;

import palio.Instance;
import palio.modules.Crypto;
import palio.modules.Net;
import palio.modules.sms.SmsServiceApi;
import palio.modules.sms.SmsServiceUnavailableException;
import palio.modules.sms.model.Message;
import palio.modules.sms.model.MessageRecipient;

public class SmsApiPlImpl extends SmsServiceApi {
    
    private static final String SERVICE_URL = "https://api.smsapi.pl/send.do";
    /**
     * Recipients go out comma-joined, while the reply separates per-recipient entries with
     * semicolons and the fields inside an entry with colons.
     */
    private static final String RECIPIENTS_SEPARATOR = ",";
    private static final String RESPONSE_RECIPIENTS_SEPARATOR = ";";
    private static final String RESPONSE_FIELDS_SEPARATOR = ":";
    private static final String PARAM_USERNAME = "username";
    private static final String PARAM_PASSWORD = "password";
    private static final String PARAM_TO = "to";
    private static final String PARAM_FROM = "from";
    private static final String PARAM_MESSAGE = "message";
    private static final String PARAM_DATE = "date";
    private static final String PARAM_FLASH = "flash";
    private static final String PARAM_ENCODING = "encoding";
    private static final String PARAM_TEST = "test";

    public SmsApiPlImpl(Instance instance, String username, String password) {
        super(instance, username, password);
    }

    @Override
    public void send(Message message, List<MessageRecipient> recipients) throws SmsServiceUnavailableException {
        // Credentials go into every request; getPassword here yields the MD5 hex digest, not the
        // stored password.
        Map<String, String> params = new HashMap<String, String>();
        params.put(PARAM_USERNAME, getUsername());
        params.put(PARAM_PASSWORD, getPassword());
        StringBuilder recipientsParam = new StringBuilder();
        // Each number is followed by a comma, so the list always ends with one: two recipients
        // give "48600000000,500000000,". An empty list sends an empty to parameter.
        for (MessageRecipient recipient : recipients) {
            recipientsParam.append(recipient.getPhoneNumber()).append(RECIPIENTS_SEPARATOR);
        }
        params.put(PARAM_TO, recipientsParam.toString());
        // Without a sender the from parameter is left out entirely rather than sent empty.
        if (message.getSender() != null) {
            params.put(PARAM_FROM, message.getSender());
        }
        params.put(PARAM_MESSAGE, message.getContent());
        // Integer division drops the milliseconds, so a date at 90500 ms is sent as "90".
        if (message.getDeliveryDate() != null) {
            // delivery date is sent as unix time in seconds
            params.put(PARAM_DATE, String.valueOf(message.getDeliveryDate().getTime() / 1000));
        }
        // Only the FLASH type adds the flag; no other type sends a flash parameter.
        if (Message.Type.FLASH == message.getType()) {
            params.put(PARAM_FLASH, "1");
        }
        String response = null;
        try {
            // Any exception from the post, not only I/O, becomes SmsServiceUnavailableException.
            // The reply bytes are decoded with the platform default charset.
            response = new String(Net.httpPost(SERVICE_URL, params));
        } catch (Exception ex) {
            throw new SmsServiceUnavailableException();
        }
        // A reply starting with ERROR covers the whole request. The field after the first colon,
        // "13" from "ERROR:13", becomes the message's error code, and no recipient is changed.
        if (response.startsWith("ERROR")) {
            String[] responseFields = response.split(RESPONSE_FIELDS_SEPARATOR);
            message.setErrorCode(responseFields[1]);
        } else {
            // Example: "OK:77:x:48500000000" splits into four fields. The number is 48500000000,
            // which matches the list entry "500000000" once it is prefixed, and that recipient
            // gets provider id "77".
            for (String recipientResponse : response.split(RESPONSE_RECIPIENTS_SEPARATOR)) {
                String[] responseFields = recipientResponse.split(RESPONSE_FIELDS_SEPARATOR);
                if ("OK".equals(responseFields[0])) {
                    String recipientPhoneNumber = null;
                    // Four fields carry the number the gateway sent to; with any other field
                    // count, the first recipient's number is used instead.
                    if (responseFields.length == 4) {
                        // api zmienia numer recipienta, poniewaz dostaje 9 cyfr zamiast 11
                        recipientPhoneNumber = responseFields[3];
                    } else {
                        recipientPhoneNumber = recipients.get(0).getPhoneNumber();
                    }
                    // A null result, meaning a number that matches no list entry, means this entry
                    // sets no provider id.
                    MessageRecipient recipient = getMessageRecipient(recipientPhoneNumber, recipients);
                    if (recipient != null) {
                        recipient.setProviderId(responseFields[1]);
                    }

                }
            }
            // Entries not starting with OK set no provider id, so their recipients end up REJECTED
            // here. Recipients that already had a provider id before the call are left as they
            // are.
            for (MessageRecipient recipient : recipients) {
                if (recipient.getProviderId() == null) {
                    recipient.setStatus(MessageRecipient.Status.REJECTED);
                }
            }
        }
    }

    /**
     * Finds the recipient with the given phone number. Nine-digit numbers from
     * the list get the "48" prefix before comparing.
     * 
     * @param recipientPhoneNumber
     * @param messageRecipients
     * @return matching recipient or null
     */
    private static MessageRecipient getMessageRecipient(String recipientPhoneNumber, List<MessageRecipient> messageRecipients) {
        for (MessageRecipient messageRecipient : messageRecipients) {
            String recipientPhoneNumberFromList = messageRecipient.getPhoneNumber();
            // Only the local copy gets the prefix; the recipient's stored number is unchanged. The
            // first match in list order wins.
            if (recipientPhoneNumberFromList.length() == 9) {
                recipientPhoneNumberFromList = "48" + recipientPhoneNumberFromList; 
            }

            if (recipientPhoneNumber.equals(recipientPhoneNumberFromList)) {
                return messageRecipient;
            }
        }
        return null;
    }

    @Override
    protected String getPassword() {
        // Returns the lowercase hex MD5 of the password's default-charset bytes, 32 characters. If
        // MD5 is unavailable it returns null, which send then puts into the parameter map as the
        // password.
        String password = super.getPassword();
        try {
            return new String(Hex.encodeHex(Crypto.digest(password.getBytes(), "MD5")));
        } catch (NoSuchAlgorithmException ex) {
            return null;
        }
    }

    @Override
    public String explainErrorCode(String errorCode) {
        // Turns the codes that send stores from an ERROR reply into English text; any code not
        // listed gives "Unknown".
        if (errorCode.equals("11")) return "Message too long or no message";
        else if (errorCode.equals("12")) return "More than one Sms with single parameter specified";
        else if (errorCode.equals("13")) return "Invalid recipient phone number";
        else if (errorCode.equals("14")) return "Invalid sender name";
        else if (errorCode.equals("15")) return "No priviledges for given sender number";
        else if (errorCode.equals("16")) return "No priviledges for given sender name";
        else if (errorCode.equals("17")) return "Unable to send flash Sms with special characters";
        else if (errorCode.equals("18")) return "Invalid parameters number";
        else if (errorCode.equals("19")) return "Too many messages in one request (max 100)";
        else if (errorCode.equals("20")) return "Invalid IDX parameters number";
        else if (errorCode.equals("101")) return "No/incomplete authorization data";
        else if (errorCode.equals("102")) return "Inalid login or pasword";
        else if (errorCode.equals("103")) return "No credits";
        else if (errorCode.equals("104")) return "No template defined";
        else if (errorCode.equals("200")) return "Sending failed";
        else if (errorCode.equals("300")) return "Invalid points field value (required '1')";
        else if (errorCode.equals("301")) return "Message ID doesn't exist";
        else if (errorCode.equals("400")) return "Invalid message status ID";
        else if (errorCode.equals("999")) return "Internal error";
        else {
            return "Unknown";
        }
       
    }

    @Override
    public MessageRecipient.Status getMessageRecipientStatus(String status) {

        // This public override widens the protected abstract method. It maps the gateway's
        // delivery codes 402 to 407 and 409 to recipient statuses, and anything else to UNKNOWN.
        if (status.equals("403")) return MessageRecipient.Status.SENT;
        else if (status.equals("404")) return MessageRecipient.Status.DELIVERED;
        else if (status.equals("405")) return MessageRecipient.Status.UNDELIVERED;
        else if (status.equals("409")) return MessageRecipient.Status.QUEUED;
        else if (status.equals("402")) return MessageRecipient.Status.EXPIRED;
        else if (status.equals("406")) return MessageRecipient.Status.FAILED;
        else if (status.equals("407")) return MessageRecipient.Status.REJECTED;
        else {
            return MessageRecipient.Status.UNKNOWN;
        }
    }
    
    public static void main(String[] args) throws SmsServiceUnavailableException {
        // Sends a sample message with no Instance to two recipients, one already prefixed with 48
        // and one nine-digit, which exercises the number matching in send.
        SmsApiPlImpl service = new SmsApiPlImpl(null, "user", "passwd");
        Message message = new Message();
        message.setId(1L);
        message.setContent("test123");
        List<MessageRecipient> recipients = new ArrayList<MessageRecipient>();
        MessageRecipient recipient = new MessageRecipient();
        recipient.setId(1L);
        recipient.setPhoneNumber("48600000000");
        recipient.setMessageId(1L);
        recipients.add(recipient);
        recipient = new MessageRecipient();
        recipient.setId(2L);
        recipient.setPhoneNumber("500000000");
        recipient.setMessageId(1L);
        recipients.add(recipient);
        service.send(message, recipients);
        
    }

}
