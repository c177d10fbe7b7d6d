package eu.alvavan.common.android.io.attachment;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.mail.MessagingException;

/**
 * Supplies the files that the import reads, each already copied into the app's cache directory.
 */
public interface AttachmentSource {
	
	/**
	 * Fetch attachments and store them as files in the cache directory.
	 * @return the extracted {@link File}s
	 */
	List<File> getAttachments() throws IOException, MessagingException;
}
