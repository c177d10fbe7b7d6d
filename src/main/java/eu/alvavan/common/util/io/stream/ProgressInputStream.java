/*
 * Reads a file while counting the bytes consumed by every read and skip. It reports progress to an
 * optional listener in maxCallbacks steps of the file length. Each read or skip passes its byte
 * count to advance, which computes the current step and notifies only when it grows.
 */
package eu.alvavan.common.util.io.stream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ProgressInputStream extends FileInputStream {

	private final ProgressListener listener;
	private final long totalBytes;
	private final int maxCallbacks; // maximum number of calls to the listener
	private long bytesRead = 0;
	int lastReported = 0;

	public interface ProgressListener {
		void onProgress(int percent);
	}

	public ProgressInputStream(File file, ProgressListener listener,
			int maxCallbacks) throws FileNotFoundException {
		super(file);
		if (maxCallbacks <= 0) {
			throw new IllegalArgumentException("wrong maxCallbacks "
					+ maxCallbacks);
		}
		this.listener = listener;
		this.maxCallbacks = maxCallbacks;

		totalBytes = file.length();
	}

	@Override
	public int read() throws IOException {
		int byteRead = super.read();
		// End of stream (-1) is not counted.
		if (byteRead >= 0) {
			advance(1);
		}
		return byteRead;
	}

	private void advance(long byteRead) {
		bytesRead += byteRead;
		// Scales to 0..maxCallbacks rather than to a fixed 0..100; with maxCallbacks 100 and a
		// 1000-byte file, 250 bytes read gives 25. Multiplying before dividing keeps integer
		// division from truncating to zero.
		int percentRead = (int) (bytesRead * maxCallbacks / totalBytes);
		if (listener != null && percentRead > lastReported) {
			lastReported = percentRead;
			listener.onProgress(percentRead);
		}
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		int totalBytesRead = super.read(buffer);
		if (totalBytesRead >= 0) {
			advance(totalBytesRead);
		}
		return totalBytesRead;
	}

	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount)
			throws IOException {
		int totalBytesRead = super.read(buffer, byteOffset, byteCount);
		if (totalBytesRead >= 0) {
			advance(totalBytesRead);
		}
		return totalBytesRead;
	}

	@Override
	public long skip(long bytes) throws IOException {
		long bytesSkipped = super.skip(bytes);
		advance(bytesSkipped);
		return bytesSkipped;
	}
}
