/*
 * Connects to a POP3 or IMAP mailbox, picks out messages whose subjects match regular expressions,
 * and turns their attachments into cache files through extractFiles. The setters configure the
 * reader in a fluent chain, and setSubjectPattern must be called before getAttachments. Messages
 * are searched first with the subject pattern, then with each measurement pattern in the order
 * they were added. A message imported by one pass is nulled out in the shared array, so later
 * passes skip it. The folder is opened read-write and closed with expunge, and the store is closed
 * in a finally block.
 */
package eu.alvavan.common.android.io.attachment;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailAttachmentReader extends AbstractAttachmentReader {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * The defaults are POP3 with no encryption on folder INBOX; the port comes from
	 * SecurityMode.getPort for this pair.
	 */
	private MailProtocol protocol = MailProtocol.POP3;

	private SecurityMode security = SecurityMode.NONE;

	private String host;

	private String user;

	private String password;

	private String folderName = "INBOX";

	private String subjectPattern;

	/**
	 * Each pattern is compiled as it is added, so an invalid expression fails in
	 * addMeasurementPattern rather than at fetch time.
	 */
	private List<Pattern> measurementPatterns = new ArrayList<Pattern>();

	public MailAttachmentReader(final Context context) {
		super(context);
	}

	public MailAttachmentReader setProtocol(final MailProtocol protocol) {
		this.protocol = protocol;
		return this;
	}

	public MailAttachmentReader setSecurity(final SecurityMode security) {
		this.security = security;
		return this;
	}

	public MailAttachmentReader setHost(final String host) {
		this.host = host;
		return this;
	}

	public MailAttachmentReader setUser(final String username) {
		user = username;
		return this;
	}

	public MailAttachmentReader setPassword(final String password) {
		this.password = password;
		return this;
	}

	public MailAttachmentReader setSubjectPattern(final String pattern) {
		subjectPattern = pattern;
		return this;
	}

	public MailAttachmentReader addMeasurementPattern(final String pattern) {
		measurementPatterns.add(Pattern.compile(pattern));
		return this;
	}

	@Override
	public List<File> getAttachments() throws MessagingException {
		// A null subject pattern makes Pattern.compile throw before any connection is made.
		final Pattern pattern = Pattern.compile(subjectPattern);
		Session session;
		Store store = null;
		Folder folder = null;
		final ArrayList<File> files = new ArrayList<File>(); // store found
																																													// files in this
																																													// variable
		try {
			// For example, POP3 with SSL gives port 995, and IMAP with STARTTLS gives 143.
			final int port = security.getPort(protocol);
			logger.debug("Connecting to mail server {}@{}:{} with protocol {}, security: {}", user, host, port, protocol,
					security);
			session = createSession();
			store = session.getStore(protocol.getProtocolName());
			store.connect(host, port, user, password);

			logger.debug("Checking for mailbox {}", folderName);
			folder = store.getFolder(folderName);
			if (!folder.exists()) throw new MessagingException("The '" + folderName + "' folder does not exist for user '"
					+ user + "' on mail server '" + host + "'");

			logger.debug("Retrieving messages");
			folder.open(Folder.READ_WRITE);
			final Message[] messages = folder.getMessages();
			if (messages.length == 0) {
				logger.info("No new messages in mailbox");
				// An empty folder yields null rather than an empty list, while a folder with no
				// matching messages yields an empty list, so callers must handle both.
				return null;
			} else {

				logger.info("Searching {} messages for init pattern {}", messages.length, pattern);
				int count = importMatchingMessages(pattern, messages, files);
				// This count covers only the subject pass; the warning fires when no message
				// matched the subject pattern.
				if (count == 0) logger.warn("Init mail not found. Loggers may be at lat/log 0");
				logger.info("Imported {} init mails out of {} email messages", count, messages.length);

				for (final Pattern mPattern : measurementPatterns) {
					logger.info("Searching {} messages for measurement pattern {}", messages.length, mPattern);
					count = importMatchingMessages(mPattern, messages, files);
					logger.info("Imported {} measurement mails out of {} email messages", count, messages.length);
				}

			}
		} finally {
			// close(true) expunges messages marked deleted; the folder and the store are closed
			// even when an earlier step throws.
			if (folder != null && folder.isOpen()) folder.close(true);
			if (store != null) store.close();
		}
		return files;
	}

	private Session createSession() {
		final Properties props = new Properties();
		props.setProperty("mail.store.protocol", protocol.getProtocolName());
		// NONE adds no properties; for the other modes, the keys for both POP3 and IMAP are set
		// whichever protocol is chosen.
		switch (security) {
		case STARTTLS:
			props.put("mail.pop3.starttls.enable", true);
			props.put("mail.pop3.starttls.required", true);
			props.put("mail.imap.starttls.enable", true);
			props.put("mail.imap.starttls.required", true);
			break;
		case SSL:
			props.setProperty("mail.pop3.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			props.setProperty("mail.pop3.socketFactory.fallback", "false");
			props.setProperty("mail.imap.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			props.setProperty("mail.imap.socketFactory.fallback", "false");
			break;
		}
		return Session.getInstance(props);
	}

	private int importMatchingMessages(final Pattern pattern, final Message[] messages, final List<File> files)
			throws MessagingException {
		int count = 0;
		for (int i = 0; i < messages.length; i++) {
			if (messages[i] == null) continue;
			if (importMessage(i, messages[i], pattern, files)) {
				// Clearing the slot in the shared array means a message matched by the subject
				// pattern is not imported again by a measurement pattern.
				messages[i] = null; // imported messages aren't searched twice
				count++;
			}
		}
		return count;
	}

	private boolean importMessage(final int number, final Message message, final Pattern pattern, final List<File> files)
			throws MessagingException {
		// find() matches anywhere in the subject, so the pattern INIT matches Re: INIT 42. A null
		// subject never matches.
		if (message.getSubject() == null || !pattern.matcher(message.getSubject()).find()) return false;
		logger.info("Importing message #{}; subject: '{}'; date: {}", number, message.getSubject(), message.getSentDate());

		try {
			logger.debug("Content type: {}", message.getContentType());
			final Object content = message.getContent();
			if (content instanceof Multipart) {
				final Multipart multi = (Multipart) content;
				for (int i = 0; i < multi.getCount(); i++) {
					Part part;
					part = multi.getBodyPart(i);
					logger.debug("Multipart: handling part {}; content type: {}", i, part.getContentType());
					// Parts without a file name, such as body text, are skipped; a part without
					// a dot in its file name throws and ends this message.
					if (part.getFileName() == null) continue;
					files.addAll(extractFiles(part.getInputStream(), part.getFileName()));
				}
			} else {
				// A message that is not multipart is treated as a single attachment, named by the
				// message's own file name.
				files.addAll(extractFiles(message.getInputStream(), message.getFileName()));
			}
			return true;
		} catch (final Exception e) {
			logger.warn("Exception while processing message", e);
			return false;
		}
	}
}
