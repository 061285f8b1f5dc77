package palio.modules.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Gives JavaMail the login and password of an SMTP session that authenticates (Mail and Email
 * send forms with a login).
 */
public class MailAuthenticator extends Authenticator {

    private final PasswordAuthentication authentication;

    public MailAuthenticator(String user, String password) {
        // The same login and password answer every request this session makes.
        authentication = new PasswordAuthentication(user, password);
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return authentication;
    }
}
