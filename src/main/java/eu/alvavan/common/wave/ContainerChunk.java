package eu.alvavan.common.wave;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 * Abstract base class of all RIFF container chunks like the 'LIST' chunks of the RIFF file itself.
 */
public abstract class ContainerChunk extends Chunk {
    /**
     * Payload size of the children with padding, without the four list type bytes that the
     * header's stored size also counts. The in-memory value is rebuilt by updateSize.
     */
    private int size;

    private Vector<Chunk> children;

    private byte[] listType;

    private String type;

    /**
     * Creates a chunk as part of a container.
     * 
     * @param parentChunk
     *            Parent chunk.
     * @param openFile
     *            Underlying file of the RIFF file, must be open for input/output.
     * @param chunkOffset
     *            Offset of the chunk within the file.
     * @param chunkId
     *            Four ID of the chunk, must be 4 characters long.
     * @param listTypeId
     *            The type information of the 'LIST' chunk, must be 4 characters long.
     */
    public ContainerChunk(ContainerChunk parentChunk, RandomAccessFile openFile, int chunkOffset, String chunkId,
            String listTypeId) {
        super(parentChunk, openFile, chunkOffset, chunkId);
        children = new Vector<Chunk>();
        listType = idToBytes(listTypeId);
        type = toAscii(listType);
    }

    /**
     * Reads the chunk from an underlying RIFF file - the file must be positioned right behind the FourCC of the chunk!
     * 
     * @param openFile
     *            File from which the chunk should be created, must be opened for input/output.
     * @param chunkId
     *            Four CC of the chunk.
     * @throws IOException
     */
    protected ContainerChunk(RandomAccessFile openFile, String chunkId) throws IOException {
        super(openFile, chunkId);
        children = new Vector<Chunk>();
    }

    /**
     * Calculates the offset of where a new child would start.
     * 
     * @return Offset of the next free slot.
     */
    private int nextChildOffset() {
        // An empty container's first child follows the 12-byte header: ID, size and list type.
        if (children.isEmpty()) {
            return getOffset() + getHeaderSize();
        }
        // Example: a last child at offset 12 with a 9-byte total ends at 21, so the next child
        // goes at 22.
        int nextOffset = children.lastElement().getOffset() + children.lastElement().getTotalSize();

        // chunks have to start at an even offset within the file!
        if ((nextOffset % 2) > 0) {
            return nextOffset + 1;
        }

        return nextOffset;
    }

    /**
     * Adds a data chunk with the given ID as the last child of the container. The previously last child is finished
     * first. If the chunk with the given ID already exists, an additional chunk with the given ID is added.
     * 
     * @param chunkId
     *            ID of the chunk to add.
     * @return The added chunk.
     * @throws IOException
     *             When this chunk is not the last container in the file or is invalid.
     */
    public DataChunk addChunk(String chunkId) throws IOException {
        // All structural writes lock on the shared RandomAccessFile, because the seek and the
        // following write must not interleave.
        synchronized (getFile()) {
            ensureWritable();

            // The offset is taken after ensureWritable has finished the previous last child, which
            // may have written its pad byte.
            DataChunk chunk = new DataChunk(this, getFile(), nextChildOffset(), chunkId);
            // Write header for the empty chunk - the size has to be known right away.
            chunk.writeHeader();
            children.add(chunk);
            // The header written above already holds the empty size; this rewrites this
            // container's size and each ancestor's.
            updateSize();
            return chunk;
        }
    }

    @Override
    public void finish() throws IOException {
        // Only the last child can be unfinished... the other ones are finished when another child is added.
        if (!children.isEmpty()) {
            children.lastElement().finish();
        }
    }

    public int getTotalSize() {
        // Adds the 12-byte header. Before updateSize runs on a new container, size is 0, so the
        // header written by create records 4, the list type bytes.
        return size + getHeaderSize();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        throw new IOException("An input stream cannot be acquired from a container chunk");
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        throw new IOException("An output stream cannot be acquired from a container chunk");
    }

    public int getChildCount() {
        return children.size();
    }

    public Chunk getChild(int index) {
        return children.get(index);
    }

    protected boolean isLastChild(Chunk chunk) {
        // An empty container has no last child, so nothing counts as last within it.
        if (children.isEmpty()) {
            return false;
        }
        return chunk == children.lastElement();
    }

    @Override
    public void invalidate() {
        super.invalidate();
        synchronized (getFile()) {
            for (int i = 0; i < children.size(); i++) {
                children.get(i).invalidate();
            }
        }
    }

    private void ensureWritable() throws IOException {
        if (!isLast() || !isValid()) {
            throw new IOException(
                    "Chunks can only be added to the last container in the RIFF file (and only if that one is valid)");
        }
        finish();
    }

    @Override
    protected void readContents() throws IOException {
        // Skips the four ID bytes to reach the size field; reading the size and type leaves the
        // pointer at the first child.
        getFile().seek(getOffset() + 4);
        size = Endian.convert(getFile().readInt());
        type = readId(getFile());
        listType = idToBytes(type);

        // Counts the four list type bytes, which the stored size includes.
        int readSize = 4;
        while (readSize < size) {
            Chunk chunk;
            try {
                chunk = readChunk(getFile());
            } catch (FourCcReadException e) {
                log.warn(e.getMessage() + " - readContentsSize=" + readSize);
                break;
            }
            
            chunk.setParent(this);
            children.add(chunk);

            // Pads to an even count before adding the next child, matching the layout used by
            // nextChildOffset and updateSize.
            if ((readSize % 2) != 0) {
                readSize++;
            }
            readSize += chunk.getTotalSize();
        }
        // The stored size counts the list type bytes, which the in-memory size excludes.
        size -= 4;
    }

    @Override
    protected void updateSize() throws IOException {
        synchronized (getFile()) {
            // Starts at 0 and pads between children only; a trailing pad after the last child is
            // not counted.
            size = 0;
            for (Chunk child : children) {
                if ((size % 2) != 0) {
                    size++;
                }
                size += child.getTotalSize();
            }

            getFile().seek(getOffset() + 4);
            // The extra 4 is for the list type bytes, which the stored size includes.
            getFile().writeInt(Endian.convert(size + 4));

            if (getParent() != null) {
                // The size change goes up to every ancestor, up to the root.
                getParent().updateSize();
            }
        }
    }

    public void writeHeader() throws IOException {
        synchronized (getFile()) {
            getFile().seek(getOffset());
            getFile().write(getIdBytes());
            // Like updateSize, the stored size counts the list type bytes, not the 8-byte header.
            getFile().writeInt(Endian.convert(size + 4));
            getFile().write(listType);
        }
    }

    public int getHeaderSize() {
        return 12;
    }
}
