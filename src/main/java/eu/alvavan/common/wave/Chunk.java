package eu.alvavan.common.wave;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base class of all RIFF chunks.
 */
public abstract class Chunk {
    /**
     * Null only for the root chunk, or for a chunk just read from the file until its container
     * calls setParent.
     */
    private ContainerChunk parent;

    private RandomAccessFile file;

    /**
     * Byte position of the chunk's four character ID within the file; all header and data
     * positions are computed from it.
     */
    private int offset;

    private byte[] idBytes;

    private String id;

    /**
     * Cleared by invalidate, which also runs when the owning RiffFile is closed.
     */
    private boolean valid;

    protected final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Creates a new chunk as part of an existing RIFF file.
     * 
     * @param parentChunk
     *            Parent container chunk.
     * @param openFile
     *            File that contains the RIFF file, must be opened for input/output.
     * @param chunkOffset
     *            Offset of the chunk within the file.
     * @param chunkId
     *            Four CC of the chunk.
     */
    protected Chunk(ContainerChunk parentChunk, RandomAccessFile openFile, int chunkOffset, String chunkId) {
        parent = parentChunk;
        file = openFile;
        offset = chunkOffset;
        idBytes = idToBytes(chunkId);
        id = toAscii(idBytes);
        valid = true;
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
    protected Chunk(RandomAccessFile openFile, String newId) throws IOException {
        // The file pointer sits just past the four ID bytes here, so the chunk itself starts four
        // bytes earlier. The cast limits offsets to the int range.
        this(null, openFile, (int) openFile.getFilePointer() - 4, newId);

    }

    /**
     * Finds a child of this chunk.
     * 
     * @param chunkId
     *            Four CC of the child to find.
     * @return The chunk or <code>null</code> if not found.
     */
    public Chunk findChild(String chunkId) {
        // Linear scan in file order, so with duplicate IDs the first match wins.
        for (int i = 0; i < getChildCount(); i++) {
            Chunk chunk = getChild(i);
            if (chunk.getId().equals(chunkId)) {
                return chunk;
            }
        }
        return null;
    }

    /**
     * Gets the chunk at the given index.
     * 
     * @param index
     *            The index of the child.
     * @return The chunk.
     * @throws IndexOutOfBoundsException
     *             when the given index is invalid.
     */
    public abstract Chunk getChild(int index);

    /**
     * Gets the total number of (direct) children.
     * 
     * @return Number of children.
     */
    public abstract int getChildCount();

    /**
     * Converts an array of ASCII characters to string.
     * 
     * @param bytes
     *            Array of bytes to convert.
     * @return The string represented by the bytes.
     */
    protected static String toAscii(byte[] bytes) {
        // Bytes outside the ASCII range decode to the replacement character rather than raising an
        // error.
        return new String(bytes, Charset.forName("US-ASCII"));
    }

    protected RandomAccessFile getFile() {
        return file;
    }

    protected int getOffset() {
        return offset;
    }

    /**
     * Gets the four character ID of the chunk.
     * 
     * @return The four character ID.
     */
    public String getId() {
        return id;
    }

    /**
     * Gets the four character ID of the chunk as bytes.
     * 
     * @return The four character ID.
     */
    protected byte[] getIdBytes() {
        return idBytes;
    }

    /**
     * Finalizes the chunk in the RIFF structure. This method MUST be called right before any following chunks are
     * accessed with {@link ContainerChunk#addChunk} or {@link #getInputStream}/{@link #getOutputStream} for sub-chunks
     * are called.
     * 
     * @throws IOException
     */
    public abstract void finish() throws IOException;

    /**
     * Gets the file input stream to read the contents of the chunk if possible. The same stream will be returned for
     * this chunk as long as it is not closed.
     * 
     * @return The input stream for this chunk.
     * @throws IOException
     *             When the chunk cannot be opened for reading.
     */
    public abstract InputStream getInputStream() throws IOException;

    /**
     * Gets the file output stream to write into chunk if possible. The same stream will be returned for this chunk as
     * long as it is not closed. Streams MUST be closed as soon as possible.
     * 
     * @return The output stream for this chunk.
     * @throws IOException
     *             When the chunk cannot be opened for writing.
     */
    public abstract OutputStream getOutputStream() throws IOException;

    /**
     * The parent container for the chunk or <code>null</code> if the chunk is the root chunk.
     * 
     * @return The parent container.
     */
    public ContainerChunk getParent() {
        return parent;
    }

    /**
     * Gets the total chunk size from the header.
     * 
     * @return Chunk size including header size.
     */
    public abstract int getTotalSize();

    /**
     * Makes the chunk invalid. After an instance is invalidated, any read/write yields an error.
     */
    public void invalidate() {
        valid = false;
    }

    /**
     * Gets if the chunk is the last chunk of the file. This simply means that all parent chunk must be the last child
     * of their respective parent and the root chunk has no parent.
     * 
     * @return <code>true</code> when the chunk is the last chunk.
     */
    public boolean isLast() {
        // Walks up to the root: a chunk is last only if every ancestor is the last child of its
        // own parent.
        ContainerChunk parent = getParent();
        if (parent == null) {
            return true;
        }
        return getParent().isLast() && getParent().isLastChild(this);
    }

    /**
     * Checks if the chunk is still valid.
     * 
     * @return <code>true</code> if the chunk is still valid.
     * @see #invalidate
     */
    public boolean isValid() {
        return valid;
    }

    protected abstract void readContents() throws IOException;

    /**
     * Reads a chunk identifier from a file.
     * 
     * @param openFile
     *            The file to read from.
     * @return The chunk identifier.
     * @throws IOException
     *             When the end of file is hit or any other IO error occurred.
     */
    protected static String readId(RandomAccessFile openFile) throws IOException {
        byte[] bytes = new byte[4];
        // A short read (end of file inside the ID) and a read of -1 both end up here.
        if (openFile.read(bytes) != 4) {
            throw new FourCcReadException();
        }
        return toAscii(bytes);
    }

    /**
     * Reads a chunk from a file.
     * 
     * @param openFile
     *            The file to read from.
     * @return The chunk.
     * @throws IOException
     *             When the chunk cannot be read.
     */
    protected static Chunk readChunk(RandomAccessFile openFile) throws IOException {
        // Dispatches on the ID just read; readContents then parses from the chunk's offset, and
        // the file pointer is left after the chunk (and any padding), ready for the next sibling.
        Chunk chunk;
        String id = readId(openFile);
        if (id.equals("RIFF")) {
            chunk = new RiffChunk(openFile);
        } else if (id.equals("LIST")) {
            chunk = new ListChunk(openFile);
        } else {
            chunk = new DataChunk(openFile, id);
        }
        chunk.readContents();
        return chunk;
    }

    /**
     * Sets a new parent for this chunk.
     * 
     * @param newParent
     *            The new parent.
     */
    protected void setParent(ContainerChunk newParent) {
        parent = newParent;
    }

    protected abstract void updateSize() throws IOException;

    /**
     * IDs longer than four characters are cut to four bytes by copyOf; shorter ones are padded, so
     * "fmt" becomes "fmt ".
     */
    protected static byte[] idToBytes(String chunkId) {
        byte[] buffer = chunkId.getBytes(Charset.forName("US-ASCII"));
        // Pad IDs shorter than four characters with spaces.
        byte[] id = Arrays.copyOf(buffer, 4);
        for (int i = buffer.length; i < 4; i++) {
            id[i] = (byte) ' ';
        }
        return id;
    }

    /**
     * Exception thrown by {@link #readId} when it read the end of the file before it could read all four characters of
     * the four CC.
     */
    public static class FourCcReadException extends IOException {
        FourCcReadException() {
            super("Unexpected end of file while trying to read a FourCC");
        }
    }
}
