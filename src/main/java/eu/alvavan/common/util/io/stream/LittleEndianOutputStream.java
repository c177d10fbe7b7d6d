/*
 * Writes values least significant byte first, the byte order LittleEndianInputStream reads.
 */
package eu.alvavan.common.util.io.stream;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class LittleEndianOutputStream extends FilterOutputStream {

	public LittleEndianOutputStream(OutputStream out) {
		super(out);
	}

	public void writeByte(byte val) throws IOException {
		out.write(val);
	}

	public void writeShort(short val) throws IOException {
		// Masking after the shift keeps one byte; short 0x1234 writes 0x34 then 0x12.
		out.write((val >>> 0) & 0xFF);
		out.write((val >>> 8) & 0xFF);
	}

	/**
	 * Only the low 16 bits of val are written.
	 */
	public void writeUnsignedShort(int val) throws IOException {
		out.write((val >>> 0) & 0xFF);
		out.write((val >>> 8) & 0xFF);
	}

	public void writeInt(int val) throws IOException {
		out.write((val >>> 0) & 0xFF);
		out.write((val >>> 8) & 0xFF);
		out.write((val >>> 16) & 0xFF);
		out.write((val >>> 24) & 0xFF);
	}

	public void writeFloat(float val) throws IOException {
		writeInt(Float.floatToIntBits(val));
	}
}
