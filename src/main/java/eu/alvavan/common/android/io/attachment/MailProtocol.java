/*
 * Maps each supported mail store to the protocol name passed to JavaMail's getStore and
 * mail.store.protocol.
 */
package eu.alvavan.common.android.io.attachment;

public enum MailProtocol {
	POP3("pop3"), IMAP("imap");

	private String name;

	private MailProtocol(final String protocolName) {
		this.name = protocolName;
	}

	public String getProtocolName() {
		return name;
	}
}
