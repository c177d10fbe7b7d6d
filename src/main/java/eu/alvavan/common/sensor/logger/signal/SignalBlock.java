/*
 * Describes one block of a sound recording (encoded bytes, codec, start time and delay) and turns
 * the bytes into integer samples. decodeValues and getValueCount pass getData and
 * getSoundSignalType to the static helpers. decodeSamples sizes the output with countSamples, then
 * switches on the codec to a per-format decoder that fills that array in place.
 */
package eu.alvavan.common.sensor.logger.signal;

import eu.alvavan.common.data.codec.AdpcmCodec;
import eu.alvavan.common.sound.SoundCodec;

/**
 * A single block of a specific sound signal type.
 */
public interface SignalBlock<DateTime> {

    /**
     * Returns the delay of the measurement.
     *
     * @return Delay
     */
    int getMeasDelay();

    void setMeasDelay(int delay);

    /**
     * Returns the starting time of the measurement.
     *
     * @return Starting time
     */
    DateTime getMeasStartTime();

    void setMeasStartTime(DateTime startTime);

    /**
     * Returns the block data, encoded.
     *
     * @return Block data, encoded
     */
    byte[] getData();

    void setData(byte[] data);

    /**
     * Returns the sound signal typ.
     *
     * @return The sound signal typ.
     */
    SoundCodec getSoundSignalType();

    /**
     * Decodes with the block's own codec; a run-length Huffman block, or null data, makes this
     * throw.
     */
    default int[] decodeValues() {
        byte[] data = getData();

        return decodeSamples(getSoundSignalType(), data);
    }

    default int getValueCount() {
        return countSamples(getSoundSignalType(), getData());
    }

    default long[][] getRunLengths() {
        throw new UnsupportedOperationException();
    }

    /**
     * countSamples runs before the switch, so RUN_LEN_HUFFMAN and unlisted codecs already throw
     * there.
     */
    static int[] decodeSamples(SoundCodec codec, byte... bytes) {
        int[] samples = new int[countSamples(codec, bytes)];

        switch (codec) {
            case HIGH_COMPR:
                decodeHighCompr(bytes, samples);
                break;
            case PCM_16BIT:
                decodePcm16(bytes, samples);
                break;
            case PCM_24BIT:
                decodePcm24(bytes, samples);
                break;
            case ADPCM_4BIT:
                decodeAdpcm4(bytes, samples);
                break;
            case ADPCM_6BIT:
                decodeAdpcm6(bytes, samples);
                break;
            default:
                throw new IllegalStateException("Unsupported sound signal type: " + codec.name());
        }

        return samples;
    }

    /**
     * Counts follow each codec's bits per sample, and integer division drops a partial trailing
     * sample: 7 bytes give 3 PCM16, 2 PCM24, 14 ADPCM4 or 56 high-compression samples.
     */
    static int countSamples(SoundCodec codec, byte[] data) {
        switch (codec) {
            case HIGH_COMPR:
                return data.length * 8;
            case PCM_16BIT:
                return data.length / 2;
            case PCM_24BIT:
                return data.length / 3;
            case ADPCM_4BIT:
                return data.length * 2;
            case ADPCM_6BIT:
                // Multiplying before dividing counts bits first: 3 bytes give 24 bits and 4
                // samples, 10 bytes give 13.
                return data.length * 8 / 6;
            case RUN_LEN_HUFFMAN:
                throw new IllegalStateException("Unable to calculate number of values for sound signal type [RUN_LEN_HUFFMAN]");
            default:
                throw new IllegalStateException("Invalid sound signal type [" + codec + "]");
        }
    }

    static void decodeHighCompr(byte[] data, int[] samples) {
        // High compression: 1 bit per sample
        for (int i = 0, t = 0; i < data.length; i++) {
            // Eight samples per byte, most significant bit first; a set bit becomes +10 and a
            // clear bit -10.
            samples[t++] = -10 + (20 * ((data[i] >>> 7) & 1));
            samples[t++] = -10 + (20 * ((data[i] >>> 6) & 1));
            samples[t++] = -10 + (20 * ((data[i] >>> 5) & 1));
            samples[t++] = -10 + (20 * ((data[i] >>> 4) & 1));
            samples[t++] = -10 + (20 * ((data[i] >>> 3) & 1));
            samples[t++] = -10 + (20 * ((data[i] >>> 2) & 1));
            samples[t++] = -10 + (20 * ((data[i] >>> 1) & 1));
            samples[t++] = -10 + (20 * ((data[i]) & 1));
        }

    }

    static void decodePcm16(byte[] data, int[] samples) {
        //16 bit per sample, LSB first
        for (int i = 0; i < samples.length; i++) {
            // Only the high byte keeps its sign, and the low byte is masked to 0..255, so bytes
            // 0xFF, 0xFF give -256 + 255 = -1.
            samples[i] = data[i * 2 + 1] * 256 + (data[i * 2] & 255);
        }
    }

    static void decodePcm24(byte[] data, int[] samples) {
        //24 bit per sample, LSB first
        for (int i = 0; i < samples.length; i++) {
            // Same scheme over three bytes: low-to-high bytes 0x01, 0x00, 0xFF give -65536 + 1 =
            // -65535.
            samples[i] = data[i * 3 + 2] * 65536 +(data[i * 3 + 1] & 255 ) * 256 + (data[i * 3] & 255);
        }
    }

    static void decodeAdpcm4(byte[] data, int[] samples) {
        // Low compression: 4 bit per sample, LSB first
        AdpcmCodec decoder = new AdpcmCodec();
        // One decoder is reset once, then fed every nibble in order, the low nibble before the
        // high nibble.
        decoder.reset();

        for (int i = 0; i < data.length; i++) {
            samples[i * 2] = decoder.decode(data[i] & 15);
            samples[i * 2 + 1] = decoder.decode(data[i] >> 4 & 15);
        }
    }

    static void decodeAdpcm6(byte[] data, int[] samples) {
        // Low compression: 6 bit per sample, MSB first
        AdpcmCodec decoder = new AdpcmCodec();

        // Four six-bit codes are packed into three bytes, most significant bit first. i % 4 picks
        // the code's position, and t moves to the next byte only when a code crosses or ends at a
        // byte boundary. The t bound stops the loop early if the bytes run out.
        for (int i = 0, t = 0; i < samples.length && t < data.length; i++) {
            byte sample;
            switch (i % 4) {
                case 0:
                    sample = (byte) (data[t] >> 2);
                    break;
                case 1:
                    sample = (byte) ((data[t] << 4) & 48);
                    sample |= (byte) ((data[++t] >> 4) & 15);

                    break;
                case 2:
                    sample = (byte) ((data[t] << 2) & 60);
                    sample |= (byte) ((data[++t] >> 6) & 3);

                    break;
                case 3:
                    sample = (byte) (data[t] & 63);
                    t++;
                    break;
                default:
                    sample = (byte) 0;
            }
            // The single decoder receives the codes in stream order through decodeWide.
            samples[i] = decoder.decodeWide(sample);
        }
    
    }
}
