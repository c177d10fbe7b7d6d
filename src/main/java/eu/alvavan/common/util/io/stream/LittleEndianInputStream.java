/*
 * Reads fixed-size values from the wrapped stream with the least significant byte first. It throws
 * EOFException when the stream ends before a value is complete. Multi-byte numbers are read one
 * byte at a time straight from the wrapped stream field.
 */
package eu.alvavan.common.util.io.stream;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LittleEndianInputStream extends FilterInputStream {

	public LittleEndianInputStream(InputStream in) {
		super(in);
	}

	/**
	 * Stops early when skip reports no progress, so the result may be below byteCount.
	 */
	public int skipFully(int byteCount) throws IOException {
		int totalSkipped = 0;
		while (totalSkipped < byteCount) {
			int skipped = (int) in.skip(byteCount - totalSkipped);
			if (skipped <= 0) {
				break;
			}
			totalSkipped += skipped;
		}
		return totalSkipped;
	}

	public byte readByte() throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new EOFException();
		}
		return (byte) b;
	}

	public byte[] readFully(int byteCount) throws IOException {
		byte[] bytes = new byte[byteCount];
		int remaining = byteCount;
		while (remaining > 0) {
			// A partial read advances the offset, and the loop repeats until every byte is filled.
			int read = in.read(bytes, byteCount - remaining, remaining);
			if (read < 0) {
				throw new EOFException();
			}
			remaining -= read;
		}
		return bytes;
	}

	public int readUnsignedByte() throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new EOFException();
		}
		return b;
	}

	public short readShort() throws IOException {
		InputStream in = this.in;
		int byte0 = in.read();
		int byte1 = in.read();
		// The OR of the bytes is negative only if some read returned -1.
		if ((byte0 | byte1) < 0) {
			throw new EOFException();
		}
		// Bytes 0x34 then 0x12 give 0x1234; the short cast makes 0xFF 0xFF read as -1, where
		// readUnsignedShort returns 65535.
		return (short) ((byte1 << 8) + (byte0 << 0));
	}

	public int readUnsignedShort() throws IOException {
		InputStream in = this.in;
		int byte0 = in.read();
		int byte1 = in.read();
		if ((byte0 | byte1) < 0) {
			throw new EOFException();
		}
		return (byte1 << 8) + (byte0 << 0);
	}

	public int readInt() throws IOException {
		InputStream in = this.in;
		int byte0 = in.read();
		int byte1 = in.read();
		int byte2 = in.read();
		int byte3 = in.read();
		if ((byte0 | byte1 | byte2 | byte3) < 0) {
			throw new EOFException();
		}
		// byte3 lands in the top bits, so it sets the sign of the result.
		return (byte3 << 24) + (byte2 << 16) + (byte1 << 8) + (byte0 << 0);
	}

	public float readFloat() throws IOException {
		return Float.intBitsToFloat(readInt());
	}
}
