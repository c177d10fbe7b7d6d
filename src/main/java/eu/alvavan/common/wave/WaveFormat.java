package eu.alvavan.common.wave;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Represents a Wave file format information.
 */
public class WaveFormat {
    private WaveEncoding encoding;

    private int sampleRate;

    private int bitsPerSample;

    private int channels;

    public WaveFormat() {
        this(WaveEncoding.PCM, 44100, 16, 2);
    }

    /**
     * Constructs a new wave format
     * 
     * @param waveEncoding
     *            Encoding of the audio stream.
     * @param extSampleRate
     *            Samples per second for playback.
     * @param extBitsPerSample
     *            Number of bits in each sample.
     * @param extChannels
     *            Number of channels.
     */
    public WaveFormat(WaveEncoding waveEncoding, int extSampleRate, int extBitsPerSample, int extChannels) {
        encoding = waveEncoding;
        setSampleRate(extSampleRate);
        setBitsPerSample(extBitsPerSample);
        setChannels(extChannels);
    }

    /**
     * Gets the number of bits per sample.
     * 
     * @return Bits per sample.
     */
    public int getBitsPerSample() {
        return bitsPerSample;
    }

    /**
     * Gets the block align in bytes.
     * 
     * @return Block align.
     */
    public int getBlockAlign() {
        // Example: 2 channels at 16 bits gives 4 bytes per frame.
        return channels * (bitsPerSample / 8);
    }

    /**
     * Gets the byte rate of the wave.
     * 
     * @return Byte rate.
     */
    public int getByteRate() {
        return getBlockAlign() * sampleRate;
    }

    /**
     * Gets the number of channels in the wave.
     * 
     * @return Number of channels.
     */
    public int getChannels() {
        return channels;
    }

    /**
     * Gets the sampling rate.
     * 
     * @return The sampling rate.
     */
    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * Reads the wave format form an input stream.
     * 
     * @param in
     *            Input stream containing the wave format data.
     * @throws IOException
     *             When an IO error occurs.
     */
    public void read(InputStream in) throws IOException {
        DataInputStream input = new DataInputStream(in);
        // The format tag is read as a 16-bit value; any value other than 1 is kept as UNKNOWN, and
        // write refuses to write that.
        if (Endian.convert(input.readChar()) != 1) {
            encoding = WaveEncoding.UNKNOWN;
        } else {
            encoding = WaveEncoding.PCM;
        }
        setChannels(Endian.convert(input.readChar()));
        setSampleRate(Endian.convert(input.readInt()));
        // Byte rate and block align are recomputed from the fields, not taken from the file.
        input.skipBytes(6); // Skip bytes rate and block align.
        setBitsPerSample(Endian.convert(input.readChar()));
    }

    /**
     * Sets the number of bits per sample. Must be a multiple of 8.
     * 
     * @param extBitsPerSample
     *            Number of bits per sample.
     */
    public void setBitsPerSample(int extBitsPerSample) {
        // Values that are not multiples of 8 would break the byte-per-sample arithmetic in the
        // reader and writer.
        if (extBitsPerSample < 8 || (extBitsPerSample % 8 != 0)) {
            throw new IllegalArgumentException("Bits per sample must be > 0 and a multiple of 8");
        }
        bitsPerSample = extBitsPerSample;
    }

    /**
     * Sets the number of channels in the wave.
     * 
     * @param extChannels
     *            Number of channels.
     */
    public void setChannels(int extChannels) {
        if (extChannels <= 0) {
            throw new IllegalArgumentException("Channels must be >= 1");
        }
        channels = extChannels;
    }

    /**
     * Sets the sampling rate.
     * 
     * @param extSampleRate
     *            Sampling rate in samples per second.
     */
    public void setSampleRate(int extSampleRate) {
        if (extSampleRate <= 0) {
            throw new IllegalArgumentException("Sample rate must be >= 1");
        }
        sampleRate = extSampleRate;
    }

    public String toString() {
        return String.format("Wave format: %s %d Hz, %d channel(s), %d bits per sample", encoding.toString(),
                sampleRate, channels, bitsPerSample);
    }

    /**
     * Writes the wave format to an output stream.
     * 
     * @param out
     *            Output stream to write to.
     * @throws IOException
     *             When an IO error occurs.
     */
    public void write(OutputStream out) throws IOException {
        DataOutputStream output = new DataOutputStream(out);
        // Writes the 16-byte PCM body in little-endian order, via Endian.convert on each field.
        switch (encoding) {
            case PCM:
                output.writeChar(Endian.convert((char) 1));
                output.writeChar(Endian.convert((char) channels));
                output.writeInt(Endian.convert(sampleRate));
                output.writeInt(Endian.convert(getByteRate()));
                output.writeChar(Endian.convert((char) getBlockAlign()));
                output.writeChar(Endian.convert((char) bitsPerSample));
                break;

            default:
                throw new IOException("Only headers for PCM formats can be written!");
        }
    }

}
