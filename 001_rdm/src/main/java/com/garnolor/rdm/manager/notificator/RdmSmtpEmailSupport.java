/*
 * Builds one Jakarta Mail session from the spring.mail settings when constructed and sends each
 * message through it as UTF-8 plain text with a subject. The configured login is passed on every
 * send. Any MessagingException comes back as an RdmExecException carrying a raw server message.
 */
package com.garnolor.rdm.manager.notificator;

import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.exceptions.RdmExecException;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;

/**
 * Sends the workflow e-mails over SMTP to the server the spring.mail settings name: host, port and,
 * for a server that asks for a login, username and password.
 */
public class RdmSmtpEmailSupport implements IRdmEmailSupport {

    public static final String HOST = "spring.mail.host";
    public static final String PORT = "spring.mail.port";
    public static final String USERNAME = "spring.mail.username";
    public static final String PASSWORD = "spring.mail.password";

    private final IRdmServerMessages<RdmMessageTO> serverMessages;
    /**
     * Created once and shared by every send, so changed settings only take effect in a new
     * instance.
     */
    private final Session session;
    private final String username;
    private final String password;

    public RdmSmtpEmailSupport(Properties settings, IRdmServerMessages<RdmMessageTO> serverMessages) {
        this.serverMessages = serverMessages;
        Properties mail = new Properties();
        // Properties.setProperty rejects a null value, so construction fails with
        // NullPointerException unless spring.mail.host is set.
        mail.setProperty("mail.smtp.host", settings.getProperty(HOST));
        mail.setProperty("mail.smtp.port", settings.getProperty(PORT, "25"));
        this.username = settings.getProperty(USERNAME);
        this.password = settings.getProperty(PASSWORD);
        // Authentication is switched on only when a username is set: a username gives "true" and
        // none gives "false". The password is read separately and may be null.
        mail.setProperty("mail.smtp.auth", String.valueOf(username != null));
        this.session = Session.getInstance(mail);
    }

    /**
     * @param username the recipient's address
     * @param host the sender's address
     */
    @Override
    public void send(String username, String message, String subject, String host) throws RdmExecException {
        try {
            MimeMessage mail = new MimeMessage(session);
            mail.setFrom(new InternetAddress(host));
            // InternetAddress.parse takes a comma-separated list, so the recipient string may name
            // several addresses. A malformed one throws AddressException, a MessagingException
            // caught below.
            mail.setRecipients(Message.RecipientType.TO, InternetAddress.parse(username));
            mail.setSubject(subject, "UTF-8");
            mail.setText(message, "UTF-8");
            // this.username is the configured login; the recipient parameter of the same name
            // shadows the field inside this method.
            Transport.send(mail, this.username, password);
        } catch (MessagingException e) {
            // The message names the recipient and adds the mail library's own error text.
            throw new RdmExecException(serverMessages.raw("Sending the e-mail to '" + username + "' failed: " + e.getMessage()));
        }
    }
}
