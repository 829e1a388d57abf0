package se.garlelin.hereiam;

import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends a plain text mail over SMTP with the user's own account. The server is the system
 * properties hereiam.smtp.host and hereiam.smtp.port, by default Gmail's SMTP over SSL on 465;
 * on any other port the connection is plain and switches to TLS when the server offers it.
 */
final class MailSender extends Authenticator {

	private final String user;
	private final String password;
	private String from;
	private String[] to;
	private String subject;
	private String body;
	private Properties props;

	MailSender(String user, String password) {
		this.user = user;
		this.password = password;
	}

	void setFrom(String from) {
		this.from = from;
	}

	void setTo(String[] to) {
		this.to = to;
	}

	void setSubject(String subject) {
		this.subject = subject;
	}

	void setBody(String body) {
		this.body = body;
	}

	// Session settings for the server
	void prepare() {
		String port = System.getProperty("hereiam.smtp.port", "465");
		props = new Properties();
		props.put("mail.smtp.host", System.getProperty("hereiam.smtp.host", "smtp.gmail.com"));
		props.put("mail.smtp.port", port);
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.ssl.enable", String.valueOf("465".equals(port)));
		props.put("mail.smtp.starttls.enable", "true");
	}

	/**
	 * False when the account, sender, recipients or body is missing. A failure on the way, such as
	 * AuthenticationFailedException for a refused login, is thrown.
	 */
	boolean send() throws MessagingException {
		if (user == null || user.length() == 0 || password == null || password.length() == 0 || from == null
				|| from.length() == 0 || to == null || to.length == 0 || body == null || body.trim().length() == 0) {
			return false;
		}
		MimeMessage message = new MimeMessage(Session.getInstance(props, this));
		message.setFrom(new InternetAddress(from));
		InternetAddress[] addresses = new InternetAddress[to.length];
		for (int i = 0; i < to.length; i++) {
			addresses[i] = new InternetAddress(to[i]);
		}
		message.setRecipients(Message.RecipientType.TO, addresses);
		message.setSubject(subject, "UTF-8");
		message.setText(body, "UTF-8");
		message.setSentDate(new Date());
		Transport.send(message);
		return true;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(user, password);
	}
}
