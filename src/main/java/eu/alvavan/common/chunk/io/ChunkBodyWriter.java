package eu.alvavan.common.chunk.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;

import eu.alvavan.common.util.io.stream.LittleEndianOutputStream;

/**
 * ChunkBodyWriter class writes chunk information in a byte stream. It can 
 * write various types of data. It uses a LittleEndianOutputStream.
 */

public class ChunkBodyWriter {
	ByteArrayOutputStream byteStream;
	CharsetEncoder encoder;
	LittleEndianOutputStream writer;

	/**
	 * ChunkBodyWriter constructor. It initialises the charset encoder and uses 
	 * a LittleEndianOutputStream to write the data into a ByteArrayOutputStream.
	 * 
	 * @param ce charset encoder.
	 */
	ChunkBodyWriter(CharsetEncoder ce) {
		encoder = ce;
		byteStream = new ByteArrayOutputStream();
		writer = new LittleEndianOutputStream(byteStream);
	}

	/**
	 * Transform the written data into an array of bytes.
	 *  
	 * @return byte array.
	 * @throws IOException 
	 */
	public byte[] toByteArray() throws IOException {
		// Flushing first makes sure all bytes written through the wrapper reach the byte array.
		writer.flush();
		return byteStream.toByteArray();
	}

	/**
	 * Write a Byte to the stream.
	 * 
	 * @param value the value of the Byte. 
	 * @throws IOException
	 */
	public void writeByte(byte value) throws IOException {
		writer.writeByte(value);
	}

	/**
	 * Write a Short to the stream.
	 * 
	 * @param value the value of the Short. 
	 * @throws IOException 
	 */
	public void writeShort(short value) throws IOException {
		writer.writeShort(value);
	}

	/**
	 * Write an Int to the stream.
	 * 
	 * @param value the value of the Int. 
	 * @throws IOException 
	 */
	public void writeInt(int value) throws IOException {
		writer.writeInt(value);
	}

	/**
	 * Write a Byte to the stream.
	 * 
	 * @param value the value of the Byte. 
	 * @throws IOException 
	 */
	public void writeByte(int value) throws IOException {
		// Only the low 8 bits are kept; e.g. 300 is written as 44.
		writer.writeByte((byte) value);
	}

	/**
	 * Write a Short to the stream.
	 * 
	 * @param value the value of the Short. 
	 * @throws IOException 
	 */
	public void writeShort(int value) throws IOException {
		// Only the low 16 bits are kept, matching a later readShort or readUnsignedShort.
		writer.writeShort((short) value);
	}

	/**
	 * Write a Int24 (represented as an INT) to the stream.
	 * 
	 * @param value the value of Int24.
	 * @throws IOException 
	 */
	public void write24BitInt(int value) throws IOException {
		// The low three bytes are written in little endian order; the top byte is dropped, so
		// values outside 0 to 16777215 do not round-trip.
		writer.writeByte((byte) (value & 0x00FF));
		writer.writeByte((byte) ((value >> 8) & 0x00FF));
		writer.writeByte((byte) ((value >> 16) & 0x00FF));
	}

	/**
	 * Write a String to the stream, preceded by its encoded length in one byte.
	 * 
	 * @param s the string.
	 * @throws IOException 
	 */
	public void writeString(String s) throws IOException {
		// Null and empty both write a zero length, and both read back as an empty string.
		if (s == null || s.isEmpty()) writer.write(0);
		else {
			CharBuffer buf = CharBuffer.wrap(s);
			ByteBuffer bytes = encoder.encode(buf);
			// The length goes into one byte, so an encoded length above 255 is written modulo 256
			// and does not match the bytes that follow.
			writer.write(bytes.remaining());
			// The array holds the encoded bytes from index 0, and remaining() gives how many of
			// them were produced.
			writer.write(bytes.array(),0,bytes.remaining());
		}
	}
}
