package eu.alvavan.common.android.io.attachment;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Wraps a single stream that has already been opened. The file name is used only to pick the
 * unpack or copy path and to name the result.
 */
public class InputStreamAttachmentReader extends AbstractAttachmentReader {

	private final InputStream stream;
	private final String fileName;

	/**
	 * Extract files from a {@link InputStream}
	 * @param fileName used to determine zip or plain file
	 */
	public InputStreamAttachmentReader(final Context context, final InputStream stream, final String fileName) {
		super(context);
		this.stream = stream;
		this.fileName = fileName;
	}
	
	@Override
	public List<File> getAttachments() throws IOException {
		// This reads the stream to its end and does not close it. A second call therefore finds
		// nothing left to read.
		return extractFiles(stream, fileName);
	}
}
