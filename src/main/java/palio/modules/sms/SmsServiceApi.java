/*
 * Base for SMS gateway clients: it holds the Instance and account credentials given at
 * construction and hands them to subclasses through protected getters. Subclasses implement
 * sending to a recipient list, turning gateway error codes into text, and mapping gateway status
 * strings to MessageRecipient statuses.
 */
package palio.modules.sms;

import java.util.List;

import palio.Instance;
import palio.modules.sms.model.Message;
import palio.modules.sms.model.MessageRecipient;

public abstract class SmsServiceApi {
    private final Instance instance;
    private final String username;
    private final String password;

    public SmsServiceApi(Instance instance, String username, String password) {
        this.instance = instance;
        this.username = username;
        this.password = password;
    }

    /**
     * Send sms message to specified recipients.
     * 
     * @param message
     * @param recipients
     */
    public abstract void send(Message message, List<MessageRecipient> recipients) throws SmsServiceUnavailableException;

    public abstract String explainErrorCode(String errorCode);

    protected abstract MessageRecipient.Status getMessageRecipientStatus(String status);

    protected String getUsername() {
        return username;
    }

    /**
     * Subclasses may override this to change what is sent as the password; the gateway
     * implementation returns a digest instead.
     */
    protected String getPassword() {
        return this.password;
    }

    protected Instance getInstance() {
        return instance;
    }

}
