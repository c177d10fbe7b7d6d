/*
 * Reads the data portion of a DataChunk through the chunk's shared RandomAccessFile, keeping its
 * own position counted from the first data byte. Each read seeks to the chunk offset plus header
 * size plus position while holding the file lock, because the file pointer is shared with writers
 * and other streams. Closing marks the stream closed and asks the chunk to drop its cached
 * reference, so the next getInputStream call builds a fresh stream.
 */
package eu.alvavan.common.wave;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stream for reading the data portion of the chunk.
 */
public class DataChunkInputStream extends InputStream {
    private boolean closed;

    private int position;

    private DataChunk chunk;

    /**
     * Creates the input stream.
     * 
     * @param parent
     *            The parent chunk to read from.
     */
    public DataChunkInputStream(DataChunk parent) {
        chunk = parent;
    }

    public int available() throws IOException {
        if (closed) {
            throw new IOException("Attempt to query a closed stream");
        }
        // Remaining bytes are data size minus position, clamped at zero; the data size can still
        // grow while an output stream appends.
        return Math.max(0, chunk.getDataSize() - position);
    }

    public void close() {
        closed = true;
        chunk.clearInputStream(this);
    }

    public int read() throws IOException {
        if (closed) {
            throw new IOException("Attempt to read from a closed stream");
        }
        synchronized (chunk.getFile()) {
            // End of stream is reached at the data size, so the padding byte after an odd-sized
            // chunk is never returned.
            if (position >= chunk.getDataSize()) {
                return -1;
            }
            chunk.getFile().seek(chunk.getOffset() + chunk.getHeaderSize() + position);
            int result = chunk.getFile().read();
            if (result >= 0) {
                position++;
            }
            return result;
        }
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (closed) {
            throw new IOException("Attempt to read from a closed stream");
        }
        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }
        synchronized (chunk.getFile()) {
            // Clamps the request to the remaining data, e.g. data size 10, position 8 and len 5
            // give adjustedLen 2.
            int adjustedLen = Math.min(len, chunk.getDataSize() - position);
            if (adjustedLen <= 0) {
                return -1;
            }
            // Like read(), this path seeks and reads under the file lock.
            chunk.getFile().seek(chunk.getOffset() + chunk.getHeaderSize() + position);
            int result = chunk.getFile().read(b, off, adjustedLen);
            if (result >= 0) {
                position += adjustedLen;
            }
            return result;
        }
    }

    public long skip(long n) throws IOException {
        if (closed) {
            throw new IOException("Attempt to skip in a closed stream");
        }
        // Skipping only moves the position without touching the file, so no lock is taken; zero or
        // negative n returns 0.
        long adjustedN = Math.min(n, chunk.getDataSize() - position);
        if (adjustedN <= 0) {
            return 0;
        }
        position += adjustedN;
        return adjustedN;
    }
}
