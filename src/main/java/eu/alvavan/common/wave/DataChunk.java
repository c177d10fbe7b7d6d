package eu.alvavan.common.wave;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Representation of a RIFF data chunk, allowing to get streams for reading and writing.
 * <p>
 * The flow for creating and writing a RIFF data chunk is like this:
 * <ul>
 * <li>Create a sub-chunk of a RIFF or LIST chunk with the chunk ID using {@link ContainerChunk#addChunk(String)}</li>
 * <li>Open an output stream on the returned chunk using {@link #getOutputStream()}.</li>
 * <li>Write your data to the stream. The parent chunk's size will automatically be updated with each write operation.
 * </li>
 * <li>Close your stream once finished <b>while the containing chunk still is the last in the file</b>.</li>
 * <li>You may now open another chunk with {@link ContainerChunk#addChunk(String)} on the parent chunk.</li>
 * </ul>
 */
public class DataChunk extends Chunk {
    /**
     * Length of the data portion only, without the 8-byte header and without any pad byte.
     */
    private int size;

    /**
     * Once set, no output stream can be opened again; nothing here clears it.
     */
    private boolean finalized;

    private DataChunkInputStream inputStream;

    private DataChunkOutputStream outputStream;

    /**
     * Create a new instance to represent a chunk as part of a RIFF file.
     * 
     * @param parentChunk
     *            Parent container chunk.
     * @param openFile
     *            RIFF file, must be opened for input/output.
     * @param chunkOffset
     *            Offset of the chunk within the file.
     * @param chunkId
     *            Chunk ID, must be 4 characters long.
     */
    public DataChunk(ContainerChunk parentChunk, RandomAccessFile openFile, int chunkOffset, String chunkId) {
        super(parentChunk, openFile, chunkOffset, chunkId);
    }

    /**
     * Constructs a chunk from a file - the file must be positioned right behind the FourCC of the chunk!
     * 
     * @param openFile
     *            File from which the chunk should be created, must be opened for input/output.
     * @param newId
     *            Four CC of the chunk.
     * @throws IOException
     */
    protected DataChunk(RandomAccessFile openFile, String newId) throws IOException {
        super(openFile, newId);
    }

    @Override
    public void finish() throws IOException {
        // Closing the stream here means later writes through a reference that is still held will
        // fail.
        finalized = true;
        if (outputStream != null) {
            outputStream.close();
            outputStream = null;
        }
        // Write padding byte if necessary to achieve even byte alignment.
        if ((size % 2) > 0) {
            // The pad byte follows the data and is not counted in size. A later sibling starts
            // after it at an even offset.
            getFile().seek(getOffset() + getHeaderSize() + size);
            getFile().write(0);
        }
    }

    @Override
    public int getTotalSize() {
        return getHeaderSize() + getDataSize();
    }

    /**
     * Gets the size of the chunk without the header size.
     * 
     * @return Size of data portion in bytes.
     */
    public int getDataSize() {
        return size;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        synchronized (getFile()) {
            if (!isValid()) {
                throw new IOException("Trying to get an input stream for a data chunk that's invalid");
            }
            if (inputStream == null) {
                inputStream = new DataChunkInputStream(this);
            }
            return inputStream;
        }
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        synchronized (getFile()) {
            // Only the very last chunk in the file may grow, because growing shifts nothing that
            // comes after it.
            if (finalized || !isValid() || !isLast()) {
                throw new IOException(
                        "Trying to get an output stream for a data chunk that's invalid, finalized or not the last chunk in the file");
            }
            if (outputStream == null) {
                outputStream = new DataChunkOutputStream(this);
            }
            return outputStream;
        }
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public Chunk getChild(int index) {
        throw new IndexOutOfBoundsException();
    }

    protected void clearInputStream(DataChunkInputStream oldStream) {
        synchronized (getFile()) {
            // The identity check keeps a closed stale stream from clearing a newer stream that
            // replaced it.
            if (oldStream == inputStream) {
                inputStream = null;
            }
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
        synchronized (getFile()) {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
        }
    }

    protected void clearOutputStream(DataChunkOutputStream oldStream) {
        synchronized (getFile()) {
            if (oldStream == outputStream) {
                outputStream = null;
            }
        }
    }

    @Override
    protected void readContents() throws IOException {
        // Read size from header and skip the data portion!
        getFile().seek(getOffset() + 4);
        size = Endian.convert(getFile().readInt());
        // Only the header is parsed; data is read later and on demand through the input stream.
        getFile().skipBytes(size);
        // Skip padding byte to achieve even byte alignment.
        if (size % 2 != 0) {
            getFile().skipBytes(1);
        }
    }

    protected void setDataSize(int dataSize) throws IOException {
        if (dataSize == size) {
            return;
        }
        // Sizes only grow, since all writes append at the end of the data.
        if (dataSize < size) {
            throw new IOException("Size of a data chunk can only be increased");
        }
        size = dataSize;
        updateSize();
    }

    @Override
    protected void updateSize() throws IOException {
        synchronized (getFile()) {
            getFile().seek(getOffset() + 4);
            // The data chunk's size field holds only the data length, without the header.
            getFile().writeInt(Endian.convert(getDataSize()));
            if (getParent() != null) {
                getParent().updateSize();
            }
        }
    }

    public void writeHeader() throws IOException {
        synchronized (getFile()) {
            getFile().seek(getOffset());
            getFile().write(getIdBytes());
            // writeHeader is only called on empty chunks here, and this value excludes the 8-byte
            // header.
            getFile().writeInt(Endian.convert(getDataSize()));
        }
    }

    public int getHeaderSize() {
        return 8;
    }
}
