/*
 * Lists the connection security options with standard ports for each protocol; getPort picks the
 * POP3 or IMAP port, and toString gives display labels.
 */
package eu.alvavan.common.android.io.attachment;

public enum SecurityMode {
	NONE(25, 110, 143), 	// pop3 & imap use same standard ports for unencrypted connection
	STARTTLS(587, 110, 143), // same as above
	SSL(465, 995, 993);

	final int plainPort;

	final int pop3Port;

	final int imapPort;

	private SecurityMode(final int plainPort, final int pop3Port, final int imapPort) {
		this.plainPort = plainPort;
		this.pop3Port = pop3Port;
		this.imapPort = imapPort;
	}

	public int getPort(final MailProtocol protocol) {
		switch (protocol) {
		case POP3:
			return pop3Port;
		case IMAP:
			return imapPort;
		default:
			// The two current MailProtocol values never reach this; a new constant would get -1.
			return -1;
		}
	}

	@Override
	public String toString() {
		switch (this) {
		case NONE:
			return "None";
		case STARTTLS:
			return "STARTTLS";
		case SSL:
			return "SSL/TLS";
		}
		return null;
	}
}
