package eu.alvavan.common.wave;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * Represents a wave file on disk and allows to read and write the audio data. The wave file must be opened using the
 * constructor and closed when the data is no longer needed using the {@link #close()} method.
 */
public class WaveFile implements Closeable {
    private WaveFormat format;

    private Chunk dataChunk;

    private RiffFile riffFile;

    private File file;

    /**
     * Opens or creates a wave file. If the given file exists, it is opened, otherwise it is created. If the wave file
     * is created, the format of the audio stored in the file has to be supplied in order to know how to correctly
     * decode stored samples.
     * 
     * @param waveFile
     *            Wave file to open or create.
     * @param format
     *            Audio data format stored within the wave file.
     * @throws IOException
     *             If wave file cannot be read.
     */
    public WaveFile(File waveFile, WaveFormat format) throws IOException {
        // An empty existing file is created anew rather than parsed, and the format given here is
        // used.
        if (waveFile.exists() && waveFile.length() > 0) {
            file = waveFile;
            // Always opened read-write, so a read-only file fails here.
            open(file, false);
        } else {
            create(waveFile, format);
            file = waveFile;
        }

    }

    /**
     * Opens an existing wave file for reading and writing. An existing wave file must have a WAVE format chunk, so the
     * format of the audio data stored in file doesn't have to be provided.
     * 
     * @param waveFile
     *            Wave file to open.
     * @throws IOException
     *             If wave file cannot be read or doesn't exist.
     */
    public WaveFile(File waveFile) throws IOException {
        open(waveFile, false);
        file = waveFile;
    }

    /**
     * Closes the wave file.
     */
    @Override
    public void close() {
        riffFile.close();
    }
    
    /**
     * Opens a sample reader for reading samples from the wave file.
     * 
     * @return Sample reader to read samples from the wave file.
     * @throws IOException
     *             When the wave file is closed or cannot be read.
     */
    public SampleReader openReader() throws IOException {
        return new SampleReader(getDataChunk().getInputStream(), format);
    }

    /**
     * Opens a sample writer for writing samples into the wave file.
     * 
     * @return Sample writer to write samples to the wave file.
     * @throws IOException
     *             When the wave file is closed or cannot be written into.
     */
    public SampleWriter openWriter() throws IOException {
        return new SampleWriter(file, getDataChunk().getOutputStream(), format);
    }

    /**
     * Creates a wave file. The opened wave file file will have the internal chunks initialized.
     * 
     * @param waveFile
     *            File to create.
     * @param format
     *            The format of the wave data stored within the file.
     * @throws IOException
     *             If the wave file cannot be created.
     */
    private void create(File waveFile, WaveFormat format) throws IOException {
        riffFile = RiffFile.create(waveFile, "WAVE");
        // The fmt chunk is finished when addChunk("data") runs, which closes its stream and pads
        // it.
        format.write(riffFile.getRoot().addChunk("fmt ").getOutputStream());
        this.format = format;
        // data must be the last chunk so that its output stream can grow the file.
        dataChunk = riffFile.getRoot().addChunk("data");
    }

    /**
     * Gets the <code>data</code> chunk of the wave file.
     * 
     * @return The <code>data</code> chunk.
     */
    public Chunk getDataChunk() {
        return dataChunk;
    }

    /**
     * Gets the format of the data stored in the wave file.
     * 
     * @return The format.
     */
    public WaveFormat getFormat() {
        return format;
    }

    /**
     * Opens a wave file.
     * 
     * @param waveFile
     *            Wave file to open.
     * @param readOnly
     *            <code>true</code> to open the wave file read-only and <code>false</code> to open the wave file with
     *            read/write permissions.
     * @throws IOException
     *             If the wave file cannot be opened.
     */
    private void open(File waveFile, boolean readOnly) throws IOException {
        riffFile = RiffFile.open(waveFile, readOnly);
        Chunk chunk = riffFile.getRoot().findChild("fmt ");
        if (chunk == null) {
            throw new IOException("Wave file is missing the 'fmt ' chunk");
        }

        format = new WaveFormat();
        // The stream is not closed here, so later calls to getInputStream on this chunk return the
        // same stream at its advanced position.
        format.read(chunk.getInputStream());

        // The first data chunk wins. If it is not last in the file, openWriter fails.
        dataChunk = riffFile.getRoot().findChild("data");
        if (dataChunk == null) {
            throw new IOException("Wave file is missing the 'data' chunk");
        }

    }

}
