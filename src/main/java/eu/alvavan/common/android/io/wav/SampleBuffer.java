package eu.alvavan.common.android.io.wav;

/**
 * Provides read access to input samples and write access for resampled output samples.
 */
public interface SampleBuffer {

    /**
     * @return number of remaining samples to be filled in the output buffer.
     */
    public int remaining();

    /**
     * @return number of samples to be read from the input sample buffer.
     */
    public int available();

    /**
     * @param buffer array to store the input samples to
     * @param offset index of the buffer array to store the first audio sample to
     * @param numSamples number of samples to read
     */
    public void read(float[] buffer, int offset, int numSamples);

    /**
     * @param buffer array holding the output samples to write
     * @param offset index of the first sample in the buffer array
     * @param numSamples number of samples to write
     */
    public void write(float[] buffer, int offset, int numSamples);

}
