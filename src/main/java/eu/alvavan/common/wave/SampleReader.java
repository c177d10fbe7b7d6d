package eu.alvavan.common.wave;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads samples from a WAVE file into a set of buffers where each buffer contains the samples of a single audio
 * channel. The values are scaled to the range -1.0..1.0.
 */
public class SampleReader {

    private byte[] buffer;

    private InputStream input;

    private WaveFormat format;

    /**
     * Constructs a new wave sample reader.
     * 
     * @param inputStream
     *            The input stream to read from.
     * @param waveFormat
     *            The format of the wave data within the input stream.
     */
    public SampleReader(InputStream inputStream, WaveFormat waveFormat) {
        if (inputStream == null || waveFormat == null) {
            throw new NullPointerException();
        }
        input = inputStream;
        format = waveFormat;
    }

    /**
     * Fills a given number of buffers with audio samples. Samples in the buffers are scaled to the range -1.0..1.0.
     * 
     * <p>
     * The number of channels returned is determined by the number of buffers passed into this method and the number of
     * samples in each channel is determined by the length of the smallest buffer. Passed buffers are filled in linear
     * with the samples from the input stream. If the input stream contains less channels than passed via buffers, only
     * the available channels are filled and the remaining buffers are cleared!
     * 
     * <p>
     * The speed of this method can be increased by passing all requested channels in a single call into the
     * <code>samples</code> array.
     * 
     * @param samples
     *            Buffers to fill.
     * @return Number of samples read per channel, <code>0</code> if the smallest buffer is empty or
     *         <code>-1</code> if the end of the stream is reached.
     * @throws IOException
     *             If there is an error while reading from the input stream.
     */
    public int read(double[][] samples) throws IOException {
        int numSamples = -1;

        // Check passed buffers.
        if (samples == null) {
            throw new NullPointerException();
        }
        for (int i = 0; i < samples.length; i++) {
            if (samples[i] == null) {
                throw new IllegalArgumentException();
            }
            // numSamples becomes the length of the shortest buffer; with no buffers it stays -1
            // and 0 is returned.
            if (numSamples < 0 || samples[i].length < numSamples) {
                numSamples = samples[i].length;
            }
        }
        if (numSamples < 1) {
            return 0;
        }

        int bytesNeeded = numSamples * format.getBlockAlign();
        // The buffer is reused between calls and grows only when needed.
        if (buffer == null || buffer.length < bytesNeeded) {
            buffer = new byte[bytesNeeded];
        }
        // The input may return a partial block; only whole blocks are decoded.
        int bytesRead = input.read(buffer, 0, bytesNeeded);
        if (bytesRead < 0) {
            return -1;
        }
        while (bytesRead % format.getBlockAlign() != 0) {
            int more = input.read(buffer, bytesRead, bytesNeeded - bytesRead);
            if (more < 0) {
                break;
            }
            bytesRead += more;
        }
        return decodeSamples(samples, bytesRead);
    }

    private int decodeSamples(double[][] samples, int bytesRead) {
        int numSamples = bytesRead / format.getBlockAlign();
        int channelsTotal = format.getChannels();
        int channelsFilled = Math.min(samples.length, channelsTotal);

        // Example: 16-bit stereo has blockAlign 4, giving 2 bytes per sample.
        int bytesPerSample = format.getBlockAlign() / channelsTotal;
        // Samples of a single byte are unsigned.
        boolean isSigned = (bytesPerSample != 1);
        int msbPos = (8 * bytesPerSample) - 1;

        // For 2 bytes, msbPos is 15 and the mask sets bits 16 to 31 for sign extension. For 4
        // bytes the mask is 0, as no extension is needed.
        int maskBitMin = (int) (0xffffffffL << (msbPos + 1));

        // For 16-bit, negative values are divided by 32768 and positive ones by 32767, so both
        // ends map to -1.0 and 1.0.
        double signedDivisor = 1L << (msbPos);
        double unsignedDivisor = signedDivisor - 1.0;

        for (int i = 0; i < numSamples; i++) {
            for (int j = 0; j < channelsFilled; j++) {
                int offset = i * format.getBlockAlign() + j * bytesPerSample;
                // Samples are little-endian: the lowest byte comes first.
                int val = buffer[offset] & 0x00ff;
                for (int k = 1; k < bytesPerSample; k++) {
                    int dataPart = (buffer[offset + k] & 0x00ff);
                    val |= (dataPart << (8 * k));
                }

                if (isSigned && (buffer[offset + bytesPerSample - 1] & 0x80) != 0) {
                    // Negative value, needs to be sign extended...
                    val = val | maskBitMin;
                }
                if (!isSigned) {
                    val -= 1 << msbPos;
                }

                samples[j][i] = val < 0 ? val / signedDivisor : val / unsignedDivisor;
            }
            // Clear remaining channels in the buffers.
            for (int j = channelsFilled; j < samples.length; j++) {
                samples[j][i] = 0.0;
            }
        }
        return numSamples;
    }
}
