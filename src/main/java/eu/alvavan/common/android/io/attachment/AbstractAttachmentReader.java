/*
 * Turns an attachment stream into one or more files under the app's cache directory; subclasses
 * pass it the stream and the attachment's name. A name ending in .zbz, in any case, is unpacked
 * with ZipHelper into a cache subfolder named after it, and only the unpacked entries ending in
 * .zbn are returned. Any other name is copied byte for byte to a new file in the cache. Before
 * writing, both paths use checkInCacheDir to make sure the target resolves inside the cache
 * directory.
 */
package eu.alvavan.common.android.io.attachment;

import android.content.Context;

import eu.alvavan.common.android.io.export.ZipHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractAttachmentReader implements AttachmentSource {

	private final Context context;

	public AbstractAttachmentReader(final Context context) {
		this.context = context;
	}

	protected List<File> extractFiles(final InputStream is, final String attachmentName) throws IOException {
		// Only the last path segment is kept, so a name like a/b/report.zbz becomes report.zbz and
		// any folders in the attachment name are dropped.
		final String remoteFilename = new File(attachmentName).getName();
		if (remoteFilename.toLowerCase().endsWith(".zbz")) { // if zip -> unpack
			// For report.ZBZ the folder is <cache>/report; indexOf runs on the lower-cased name,
			// so the suffix is found whatever its case.
			final File destDir = new File(context.getCacheDir() + File.separator
					+ remoteFilename.substring(0, remoteFilename.toLowerCase().indexOf(".zbz")));
			checkInCacheDir(destDir);
			if (destDir.exists()) destDir.delete();
			final ZipHelper helper = new ZipHelper();
			final List<File> files = new ArrayList<File>();
			for (final File file : helper.unzip(is, destDir)) {
				if (file.getName().toLowerCase().endsWith(".zbn")) {
					files.add(file);
				}
			}
			return files;
		} else { // store the file as is
			String baseName;
			String extension;
			{
				// A name with no dot throws IllegalArgumentException. The extension keeps its dot,
				// so data.csv splits into data and .csv.
				final int lastDot = remoteFilename.lastIndexOf('.');
				if (lastDot < 0) throw new IllegalArgumentException("file name without extension"
						+ remoteFilename);
				baseName = context.getCacheDir() + File.separator + remoteFilename.substring(0, lastDot);
				extension = remoteFilename.substring(lastDot, remoteFilename.length());
			}
			File file = new File(baseName + extension);

			int index = 0;
			// If data.csv already exists, the name tried next is data (1).csv, then data (2).csv,
			// until a free name turns up, so earlier copies are never overwritten.
			while (file.exists())
				file = new File(baseName + " (" + (++index) + ")" + extension);
			checkInCacheDir(file);
			final OutputStream fos = new FileOutputStream(file);
			try {
				final byte[] buf = new byte[8192];
				int i;
				while ((i = is.read(buf)) != -1)
					fos.write(buf, 0, i);
			} finally {
				if (fos != null) fos.close();
			}
			final List<File> files = new ArrayList<File>();
			files.add(file);
			return files;
		}
	}

	private void checkInCacheDir(final File file) throws IOException {
		final String dir = context.getCacheDir().getCanonicalPath();
		final String path = file.getCanonicalPath();
		// Comparing canonical paths with a trailing separator stops a sibling such as cache2 from
		// passing as a path inside cache.
		if (!path.equals(dir) && !path.startsWith(dir + File.separator))
			throw new IOException("file name outside of cache directory: " + file.getName());
	}
}
