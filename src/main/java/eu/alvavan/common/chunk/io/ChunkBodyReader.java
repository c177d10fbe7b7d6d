package eu.alvavan.common.chunk.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;

import eu.alvavan.common.util.io.stream.LittleEndianInputStream;

/**
 * Utility class for reading chunk fields from a chunk body. This
 * implementation makes use of a LittleEndianInputStream that uses a
 * ByteArrayInputStream holding the chunk body.
 */
public class ChunkBodyReader {
	ByteArrayInputStream byteStream;
	CharsetDecoder decoder;
	LittleEndianInputStream reader;
	int length;

	
	
	/**
	 * ChunkBodyReader constructor. Initializes all the internal variables.
	 * 
	 * @param ca is the CharsetDecoder used by this reader.
	 * @param data is an array of bytes to be read.
	 */
	ChunkBodyReader(CharsetDecoder ca, byte[] data) {
		decoder = ca;
		// The length is that of the whole body, not of the bytes still unread.
		length = data.length;
		byteStream = new ByteArrayInputStream(data);
		reader = new LittleEndianInputStream(byteStream);
	}

	/**
	 * Gets the length of the data.
	 * 
	 * @return the length of the data.
	 */
	public int getLength() {
		return length;
	}

	/**
	 * Read a Byte from the stream.
	 * 
	 * @return a Byte from the stream.
	 * @throws IOException
	 */
	public byte readByte() throws IOException {
		return reader.readByte();
	}

	/**
	 * Read a Short from the stream.
	 * 
	 * @return a Short from the stream.
	 * @throws IOException 
	 */
	public short readShort() throws IOException {
		return reader.readShort();
	}

	/**
	 * Read an Integer from the stream.
	 * 
	 * @return an Integer from the stream.
	 * @throws IOException 
	 */
	public int readInt() throws IOException {
		return reader.readInt();
	}

	/**
	 * Read an Unsigned Byte from the stream.
	 * 
	 * @return an Unsigned Byte from the stream.
	 * @throws IOException 
	 */
	public int readUnsignedByte() throws IOException {
		return reader.readUnsignedByte();
	}

	/**
	 * Read an Unsigned Short from the stream.
	 * @return an Unsigned Short from the stream.
	 * @throws IOException 
	 */
	public int readUnsignedShort() throws IOException{
		return reader.readUnsignedShort();
	}

	/**
	 * Read a 24-bit Integer from the stream.
	 * 
	 * @return a 24-bit Integer from the stream.
	 * @throws IOException 
	 */
	public int readInt24() throws IOException {
		// Bytes are little endian and unsigned, so the result lies in 0 to 16777215 with no sign
		// extension; e.g. 0x01 0x02 0x03 gives 0x030201.
		int pos = 0;

		pos |= reader.readUnsignedByte();
		pos |= reader.readUnsignedByte() << 8;
		pos |= reader.readUnsignedByte() << 16;
		
		return pos;
	}
	
	/**
	 * Read characters from the stream and return a String.
	 * @return a String containing the characters of the input.
	 * @throws IOException 
	 */
	public String readString() throws IOException{
		// The length prefix is one unsigned byte, so a string holds at most 255 encoded bytes.
		int readStringLgt = reader.readUnsignedByte();
		if (readStringLgt == 0) return "";
		// The decoder given by ChunkReader ignores unmappable characters, but malformed input
		// still throws from decode.
		ByteBuffer buf = ByteBuffer.wrap(reader.readFully(readStringLgt));
		return decoder.decode(buf).toString();
	}
}
