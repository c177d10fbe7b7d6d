package eu.alvavan.common.wave;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Representation of a RIFF list chunk.
 */
public class ListChunk extends ContainerChunk {

    /**
     * Reads a list chunk from an underlying RIFF file.
     * 
     * @param openFile
     *            RIFF File to read from (the file must be positioned right behind the 'LIST' identifier!)
     * @throws IOException
     *             When an IO error occurred.
     */
    protected ListChunk(RandomAccessFile openFile) throws IOException {
        // The list type is read later by readContents.
        super(openFile, "LIST");
    }
}
