package eu.alvavan.common.wave;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Representation of a RIFF file, allowing to add chunks and get streams for reading and writing.
 * <p>
 * The flow for creating and writing a RIFF file is like this:
 * <ul>
 * <li>Create sub-chunks of the root chunk with a defined chunk ID using {@link ContainerChunk#addChunk(String)}.</li>
 * <li>Open an output stream on the newly created chunk using {@link Chunk#getOutputStream()}.</li>
 * <li>Write your data to the stream. The root's and any parent chunk's size will be updated with each write operation.</li>
 * <li>Close your stream once finished <b>while the containing chunk still is the last in the file</b>.</li>
 * <li>You may now open another chunk with {@link ContainerChunk#addChunk(String)}.</li>
 * <li>After your file is finished, you <b>must</b> close the {@link RiffFile}.</li>
 * </ul>
 * <p>
 * Opening a file that already exists can be done like this:
 * <ul>
 * <li>To open a RIFF file, use {@link #open(File, boolean)}.</li>
 * <li>To get a chunk in the file, use {@link ContainerChunk#findChild(String)}.</li>
 * <li>To read the binary contents of a chunk, use {@link Chunk#getInputStream()}.</li>
 * <li>You can grab a stream for reading on any existing data chunk in the file, regardless of the position of the
 * chunk in the file.</li>
 * </ul>
 */
public class RiffFile {
    private RandomAccessFile file;

    private boolean readOnly;

    private RiffChunk root;

    private RiffFile() {
        // Don't allow instantiation except from the static factory methods.
    }

    /**
     * Closes the RIFF file and invalidates all of its chunks.
     */
    public void close() {
        // Invalidating first closes any open chunk streams before the file handle goes away.
        synchronized (file) {
            root.invalidate();
            try {
                file.close();
            } catch (IOException e) {
                // Ignore, if closing fails, well, just can't do more...
            }
        }
    }

    /**
     * Creates a new RIFF file with the given file type identifier.
     * 
     * @param newFile
     *            File to create.
     * @param riffType
     *            Type identifier for the root, must be 4 characters long.
     * @return The newly created RIFF file.
     * @throws IOException
     *             If the RIFF file cannot be created.
     */
    public static RiffFile create(File newFile, String riffType) throws IOException {
        RiffFile riff = new RiffFile();
        riff.file = new RandomAccessFile(newFile, "rw");
        // Truncates an existing file so that no stale bytes remain after the new chunks.
        riff.file.setLength(0);
        riff.root = new RiffChunk(riff.file, riffType);
        // Writes a 12-byte header with size 4; later addChunk calls update the size.
        riff.root.writeHeader();
        riff.readOnly = false;
        return riff;
    }

    /**
     * Gets the root chunk of the RIFF file.
     * 
     * @return Root chunk.
     */
    public RiffChunk getRoot() {
        return root;
    }

    /**
     * Opens an existing RIFF file.
     * 
     * @param openFile
     *            RIFF file to open.
     * @param openReadOnly
     *            <code>true</code> to open the chunk only for reading.
     * @return The opened file.
     * @throws IOException
     *             If the file cannot be read or doesn't represent a RIFF file.
     */
    public static RiffFile open(File openFile, boolean openReadOnly) throws IOException {
        RiffFile riff = new RiffFile();
        riff.file = new RandomAccessFile(openFile, openReadOnly ? "r" : "rw");
        riff.readOnly = openReadOnly;
        // Reads the whole tree in one pass starting at offset 0.
        Chunk chunk = Chunk.readChunk(riff.file);
        if (chunk instanceof RiffChunk) {
            riff.root = (RiffChunk) chunk;
        } else {
            throw new IOException("First chunk in RIFF file is not a 'RIFF' chunk");
        }
        return riff;
    }

}
