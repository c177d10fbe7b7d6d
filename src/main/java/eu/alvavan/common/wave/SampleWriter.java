package eu.alvavan.common.wave;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Allows the programmer to write samples into a wave file.
 */
public class SampleWriter implements Closeable {
    private OutputStream output;

    private WaveFormat format;

    private File file;

    private int written;

    private int index = 0;

    /**
     * Allows the programmer to write samples into a wave file.
     * 
     * @param destinationFile
     *            The file to write into.
     * @param outputStream
     *            The stream ready to write samples to.
     * @param waveFormat
     *            The format in which the samples are written into the stream.
     */
    public SampleWriter(File destinationFile, OutputStream outputStream, WaveFormat waveFormat) {
        if (outputStream == null || waveFormat == null) {
            throw new NullPointerException();
        }
        output = outputStream;
        format = waveFormat;
        file = destinationFile;
        written = 0;
    }

    @Override
    public void close() throws IOException {
        output.close();
    }

    /**
     * Writes a given number of stereo samples into the wave file. Sample values are written into the file in the order
     * they appear in the <code>left</code> and <code>right</code> arrays, which means <code>left[0]</code> is written
     * before <code>right[0]</code> and then <code>left[1]</code> etc.
     * <p>
     * The <code>left</code> and <code>right</code> arrays must contain the same number of samples.
     * Otherwise, only the number of samples in the smallest buffer are written.
     * 
     * @param left
     *            Buffer with left samples.
     * @param right
     *            Buffer with right samples.
     * @return Number of bytes written into the stream.
     * @throws IOException
     *             When writing into the file fails.
     */
    public int writeStereo(int[] left, int[] right) throws IOException {
        return writeStereoScaled(left, right, 1);
    }

    /**
     * Writes a given number of stereo samples into the wave file. Sample values are written into the file in the order
     * they appear in the <code>left</code> and <code>right</code> arrays, which means <code>left[0]</code> is written
     * before <code>right[0]</code> and then <code>left[1]</code> etc.
     * <p>
     * The <code>left</code> and <code>right</code> arrays must contain the same number of samples.
     * Otherwise, only the number of samples in the smallest buffer are written.
     * 
     * @param left
     *            Buffer with left samples.
     * @param right
     *            Buffer with right samples.
     * @param scalingFactor
     *            Factor by which all samples should be scaled.
     * @return Number of bytes written into the wave file.
     * @throws IOException
     *             When writing into the wave file fails.
     */
    public int writeStereoScaled(int[] left, int[] right, int scalingFactor) throws IOException {
        if (left == null || right == null) {
            return 0;
        }
        // index is instance state shared with writeSampleToBuffer; it is reset per call, so one
        // writer must not be used from two threads at once.
        written = 0;
        index = 0;
        // Example: 16 bits gives 2 bytes, so each stereo frame takes 4 bytes.
        int bytesPerSample = (format.getBitsPerSample() / 8);

        int totalSamples = Math.min(left.length, right.length);
        byte[] buffer = new byte[totalSamples * bytesPerSample * 2]; // 2 for 2 channels!

        for (int i = 0; i < totalSamples; i++) {
            // The product can overflow int silently; only the low bytes are kept.
            int val = left[i] * scalingFactor;
            writeSampleToBuffer(bytesPerSample, buffer, val);
            // Write right sample.
            val = right[i] * scalingFactor;
            writeSampleToBuffer(bytesPerSample, buffer, val);
        }
        // A single write per call, so the data chunk's headers are updated once for the whole
        // buffer.
        output.write(buffer);
        written = buffer.length;
        return written;
    }
    
    /**
     * Write a single sample into a buffer. This method must be called consecutively.
     * 
     * @param bytesPerSample
     *            Number of bytes per sample.
     * @param buffer
     *            Buffer to store sample.
     * @param value
     *            Sample value.
     */
    private void writeSampleToBuffer(int bytesPerSample, byte[] buffer, int value) {
        if (bytesPerSample < 2) {
            // Eight-bit samples are stored shifted by 128. Example: an input of 0 becomes the byte
            // 0x80.
            buffer[index++] = (byte) ((value & 0x00ff) - 128);
        } else {
            // Little-endian output; at most four bytes are written per sample.
            buffer[index++] = (byte) (value & 0xff);
            buffer[index++] = (byte) (value >> 8 & 0xff);
            if (bytesPerSample >= 3) {
                buffer[index++] = (byte) (value >> 16 & 0xff);
            }
            if (bytesPerSample >= 4) {
                buffer[index++] = (byte) (value >> 24 & 0xff);
            }
        }
    }

    /**
     * Writes mono samples.
     * 
     * @param samples
     *            Samples to write.
     * @param scaleFactor
     *            Factor by which all samples are scaled.
     * @return Number of bytes written into the passed output stream.
     * @throws IOException
     *             When writing into output stream fails.
     */
    public int writeMono(int[] samples, int scaleFactor) throws IOException {
        if (samples == null) {
            return 0;
        }

        written = 0;
        index = 0;
        int bytesPerSample = (format.getBitsPerSample() / 8);
        byte[] buffer = new byte[samples.length * bytesPerSample];

        for (int i = 0; i < samples.length; i++) {
            int val = samples[i] * scaleFactor;
            writeSampleToBuffer(bytesPerSample, buffer, val);
        }
        output.write(buffer);
        written = buffer.length;
        return written;
    }
}
