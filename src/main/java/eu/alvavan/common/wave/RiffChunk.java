package eu.alvavan.common.wave;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A representation of a RIFF chunk with list type identifier.
 */
public class RiffChunk extends ContainerChunk {

    /**
     * Creates a RIFF chunk from a file to be created.
     * 
     * @param openFile
     *            RIFF file, must be open for input/output.
     * @param listTypeId
     *            List type identifier for the RIFF chunk, must be 4 characters long.
     */
    protected RiffChunk(RandomAccessFile openFile, String listTypeId) {
        // The root is always at offset 0 and has no parent.
        super(null, openFile, 0, "RIFF", listTypeId);
    }

    /**
     * Reads a RIFF chunk from an opened RIFF file.
     * 
     * @param openFile
     *            RIFF File to read from (the file must be positioned right behind the 'RIFF' identifier!)
     * @throws IOException
     *             When an IO error occurred.
     */
    protected RiffChunk(RandomAccessFile openFile) throws IOException {
        super(openFile, "RIFF");
    }

    /**
     * Updates the size of the chunk.
     */
    @Override
    protected void updateSize() throws IOException {
        int oldSize = getTotalSize();
        super.updateSize();
        // If the file is now smaller than before, it has to be cut off as the chunks cannot be found otherwise!
        if (getTotalSize() < oldSize) {
            getFile().setLength(getTotalSize());
        }
    }
}
