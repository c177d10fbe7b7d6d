package eu.alvavan.common.chunk.io;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.List;

import eu.alvavan.common.chunk.Chunk;
import eu.alvavan.common.chunk.ChunkFactory;
import eu.alvavan.common.chunk.ChunkRegistry;
import eu.alvavan.common.chunk.exception.ChunkImportException;
import eu.alvavan.common.chunk.exception.ChunkStreamException;
import eu.alvavan.common.datetime.DateTimeType;
import eu.alvavan.common.util.io.stream.LittleEndianInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONObject;

/**
 * Reads {@link Chunk}s from an {@link InputStream}.
 * <br><br>Note that the ChunkReader does not close the InputStream. This must
 * be done by the user of this ChunkReader class.
 */
public class ChunkReader <DT,TI> {
	final static Logger log = LoggerFactory.getLogger(ChunkReader.class);
	private Charset charset;
	private DateTimeType<?,DT,TI> context;
	
	/**
	 * Constructs a ChunkReader object.
	 * @param charset Charset to use for string decoding.
	 * @param context context that is handed to the chunks when they are read.
	 */
	public ChunkReader(final Charset charset, final DateTimeType<?,DT,TI> context) {
		this.charset = charset;
		this.context = context;
	}
	
	/**
	 * Reads all {@link Chunk}s from the stream and appends them to the passed
	 * list. Unrecognized chunks are skipped; reading stops at the end of the
	 * stream or at a malformed chunk.
	 * 
	 * @return the list with the chunks that were read from the stream, or
	 * {@code null} if no list was passed.
	 * 
	 * @throws IOException if an I/O error occurs during reading. Note that an
	 * {@link java.io.EOFException} is <em>not</em> thrown.<br><br>
	 */
	public List<Chunk<DT,TI>> readChunks(final List<Chunk<DT,TI>> chunks, final InputStream stream, final JSONObject enabledChunkList) throws IOException {
		// A null list is logged and returned as null instead of throwing, so callers must check
		// the result.
		if (chunks == null) {
			log.error("Invalid chunk list param");
			return null;
		}

		try {
			/* Read chunks until no more are available from the stream. */
			while (true) {
				// The inner catch keeps the loop going after a skipped unknown chunk; only EOF or
				// a malformed chunk ends it.
				try {
					Chunk<DT,TI> chunk = this.readChunk(stream, enabledChunkList);
					// A null return only happens if a factory yields null; it is treated as end of
					// input.
					if (chunk == null) break;
					chunks.add(chunk);
				} catch (ChunkStreamException e) {
					log.info(e.getMessage());
				}
			}
		} catch (EOFException e) {
			// do not do anything (just return list)
		} catch	(ChunkImportException e) {
			log.warn("Found malformed chunk: [{}]",e.getMessage());
		}

		return chunks;
	}
	
	/**
	 * Reads all {@link Chunk}s from the stream and returns them as a list.
	 * 
	 * @return a list with all chunks that were read from the stream. (Never
	 * {@code null}.)
	 * 
	 * @throws IOException if an I/O error occurs during reading. Note that an
	 * {@link java.io.EOFException} is <em>not</em> thrown.<br><br>
	 */
	public List<Chunk<DT,TI>> readChunks(final InputStream stream, JSONObject enabledChunkList) throws IOException {
		return this.readChunks(new ArrayList<Chunk<DT,TI>>(), stream,enabledChunkList);
	}
	
	/**
	 * Reads one single {@link Chunk} of any type from the stream handed over.
	 * 
	 * @return the chunk read from the stream.
	 * 
	 * @throws IOException if there is a problem reading from the input stream.
	 * This exception is also thrown if an {@link java.io.EOFException} occurs
	 * because such a condition is considered being a problem when trying to
	 * read one individual chunk. An unrecognized chunk is skipped and reported
	 * with a {@link ChunkStreamException}.<br><br>
	 */
	private Chunk<DT,TI> readChunk(final InputStream strm, JSONObject enabledChunkList) throws IOException {
		// The wrapper is created per chunk and not closed, so the caller's stream stays open and
		// positioned after this chunk.
		LittleEndianInputStream stream = new LittleEndianInputStream(strm);
		
		/* Read the chunk ID in 2 steps for finding out if we have to expect a
		 * "long" or "short" chunk. */
		byte[] chbuf = new byte[2];
		chbuf[0] = stream.readByte();
		chbuf[1] = stream.readByte();
		
		/* Bit 0x20 of the first ID byte marks a long chunk; it is cleared to
		 * get the chunk ID. */
		final boolean islong = ((chbuf[0] & 0x20) > 0);
		
		// Clearing the flag restores the plain ID letter, so the registry lookup is the same for
		// short and long chunks.
		if (islong) chbuf[0] &= (byte)~0x20;
		
		String chunkId = new String(chbuf,Charset.forName("US-ASCII"));
		log.debug("Found chunk with ID [{}], isLongChunk=[{}]",chunkId,islong);
		
		int chunkSize = 0;
		Chunk<DT,TI> chunk;
		try {
			try {
				// Long chunks carry a 4-byte signed length, short ones a 2-byte unsigned length (0
				// to 65535).
				if (islong) chunkSize = stream.readInt();
				else chunkSize = stream.readUnsignedShort();
			} catch (EOFException e) {
				throw new ChunkImportException(
						"Found chunk with ID [" + chunkId +
						"] that has no chunk length field.");
			}
			// Only a long chunk can give a negative size, when its top bit is set; it cannot be
			// skipped or read, so reading stops.
			if (chunkSize < 0) {
				throw new ChunkImportException(
						"Found chunk with ID [" + chunkId +
						"] that has an invalid chunk length [" + chunkSize + "]");
			}

			ChunkFactory factory = ChunkRegistry.getChunkFactory(chunkId);
			if (factory == null) {
				/* Unknown chunk type. But this is not fatal: We can read the
				 * chunk by just skipping the amount of bytes that are specified
				 * by the chunk's size.
				 */
				throw new ChunkStreamException("Found unrecognized chunk with ID [" + chunkId + "]");
			}
			/* Read the chunk body */
			chunk = factory.newInstance();
			log.debug("Found chunk class for ID [{}]: {}; Reading chunk body...",chunkId,chunk.getClass().getSimpleName());
			byte[] chunkBody;
			try {
				// Reading the whole body before parsing keeps the outer stream aligned on the next
				// chunk header, whatever the chunk reads itself.
				chunkBody = readBody(stream, chunkSize);
			} catch (IOException e) {
				throw new ChunkImportException(
						"Found incomplete chunk with ID [" + chunkId +
						"]");
			}
	
			/* Process the chunk */
			// Hand the JSON configuration to the chunk before its body is read
			chunk.fromJson(enabledChunkList);
			try {
				CharsetDecoder decoder = charset.newDecoder();
				decoder.onUnmappableCharacter(CodingErrorAction.IGNORE);
				// The chunk reads from its own copy of the body, so reading too little or too much
				// cannot shift the outer stream.
				chunk.read(new ChunkBodyReader(decoder,chunkBody),context);
			} catch (EOFException e) {
				// a truncated chunk body is accepted as read so far
			} catch (RuntimeException e) {
				/* Mark the chunk as invalid and log the fields that were read
				 * before the exception occurred.
				 */
				log.warn("RuntimeException problem decoding a chunk. Setting invalid flag for chunk ID [" + chunk.getChunkId() + "]: " + e.getMessage());
				// Runtime errors while parsing do not drop the chunk; it is returned, but
				// disabled.
				chunk.setEnabled(false);
				log.debug("Partial chunk content (import interrupted following exception): " + chunk.describeFields(context));
			}
		} catch (ChunkStreamException e) {
			/* We have to skip that chunk */
			log.warn(e.getMessage() + ". Skipping current chunk of [" + chunkSize + "] bytes");
			// A size of zero needs no skip; the chunk ID and length have already been consumed.
			if (chunkSize > 0) {
				try {
					long bytes = stream.skipFully(chunkSize);
					// A short skip means the stream ended inside the body, which counts as
					// malformed and ends reading.
					if (bytes < chunkSize) {
						throw new ChunkImportException(
								"Found incomplete chunk with ID [" + chunkId +
								"]");
					}
				} catch (EOFException e2) {
					throw new ChunkImportException(
							"Found incomplete chunk with ID [" + chunkId +
							"]");
				}
			}
			/* Re-throw the original ChunkStreamException */
			throw e;
		}
		
		return chunk;
	}
	
	/**
	 * Reads a chunk body of the given size in blocks, so that memory grows
	 * only with the bytes actually available from the stream.
	 */
	private static byte[] readBody(final LittleEndianInputStream stream, final int size) throws IOException {
		// The buffer starts at no more than 64 KiB, so a large declared length does not allocate
		// up front; e.g. size 200000 is read as blocks of 65536, 65536, 65536 and 3392.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 0x10000));
		int remaining = size;
		while (remaining > 0) {
			int n = Math.min(remaining, 0x10000);
			// Each block must be fully available; a short stream throws, which the caller reports
			// as an incomplete chunk.
			out.write(stream.readFully(n));
			remaining -= n;
		}
		return out.toByteArray();
	}
}
