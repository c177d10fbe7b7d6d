package eu.alvavan.common.chunk.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

import eu.alvavan.common.chunk.Chunk;
import eu.alvavan.common.datetime.DateTimeType;
import eu.alvavan.common.util.io.stream.LittleEndianOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Can write a {@link Chunk} to an OutputStream.
 */
public class ChunkWriter <DT, TI>{
	private static final Logger log = LoggerFactory.getLogger(ChunkWriter.class);
	Charset charset;
	private DateTimeType<?, DT, TI> context;
	
	public ChunkWriter(final Charset charset, final DateTimeType<?, DT, TI> context) {
		this.charset = charset;
		this.context = context;
	}
	
	/**
	 * Writes the chunk to the stream in the following format:
	 * 
	 * <ul><li> 2 ASCII bytes with the chunk ID; bit 0x20 of the first byte is
	 * set for long chunks
	 * <li> the length of the chunk body in Bytes: an int for long chunks (body
	 * longer than 0xffff bytes), else 2 bytes (unsigned short, little endian)
	 * <li> the chunk body
	 * </ul>
	 * 
	 * @throws IOException if the stream is closed or other unrecoverable I/O
	 * errors occur.
	 */
	public void write(final OutputStream stream, final Chunk<DT,TI> currChunk) throws IOException {
		if (log.isDebugEnabled()) log.debug("Writing chunk of type [{}], description={}",currChunk.getChunkId(),currChunk.describeFields(context));
		
		// The wrapper is flushed but never closed, so the caller's stream stays open.
		LittleEndianOutputStream output = new LittleEndianOutputStream(stream);		
		CharsetEncoder ce = charset.newEncoder();
		// Unmappable characters are dropped, so a written string can decode shorter than the
		// original.
		ce.onUnmappableCharacter(CodingErrorAction.IGNORE);
		
		ChunkBodyWriter body = new ChunkBodyWriter(ce);
		currChunk.write(body,context);
		byte[] chunkBody = body.toByteArray();
		
		// Bodies up to 65535 bytes fit the unsigned short length; one byte more switches to the
		// long format with an int length.
		final boolean islong = (chunkBody.length > 0xffff);
		byte[] chunkId = currChunk.getChunkId().getBytes(Charset.forName("US-ASCII"));
		// Only the first two ID bytes are written; the ID must be at least two ASCII characters,
		// and a first byte that already has bit 0x20 set would be read back as a long chunk.
		if (islong) chunkId[0] |= 0x20;
		
		output.write(chunkId,0,2);
		if (islong) output.writeInt(chunkBody.length);
		else output.writeUnsignedShort(chunkBody.length);
		output.write(chunkBody);
		output.flush();
		
		log.debug("Successfully wrote chunk of type [{}]",currChunk.getChunkId());
	}
}
