/*
 * Appends bytes to the end of a DataChunk's data portion. Each write seeks to offset plus header
 * size plus current data size, writes, then calls setDataSize, which rewrites the chunk's stored
 * size and every parent container's size up to the root.
 */
package eu.alvavan.common.wave;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stream for writing into the data portion of the chunk.
 */
public class DataChunkOutputStream extends OutputStream {
    private boolean closed;

    private DataChunk chunk;

    /**
     * Creates the output stream.
     * 
     * @param parent
     *            The chunk into which the stream should write.
     */
    public DataChunkOutputStream(DataChunk parent) {
        chunk = parent;
    }

    public void close() {
        closed = true;
        chunk.clearOutputStream(this);
    }

    public void flush() throws IOException {
        // Forces file content and metadata through the file's channel to the storage device.
        chunk.getFile().getChannel().force(true);
    }

    public void write(int b) throws IOException {
        if (closed) {
            throw new IOException("Attempt to write to a closed stream");
        }
        synchronized (chunk.getFile()) {
            chunk.getFile().seek(chunk.getOffset() + chunk.getHeaderSize() + chunk.getDataSize());
            chunk.getFile().write(b);
            // Growing the size by one, e.g. 3 to 4, rewrites all headers immediately, so the file
            // stays consistent after each byte.
            chunk.setDataSize(chunk.getDataSize() + 1);
        }
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if (closed) {
            throw new IOException("Attempt to write to a closed stream");
        }
        synchronized (chunk.getFile()) {
            chunk.getFile().seek(chunk.getOffset() + chunk.getHeaderSize() + chunk.getDataSize());
            chunk.getFile().write(b, off, len);
            chunk.setDataSize(chunk.getDataSize() + len);
        }
    }
}
