package eu.alvavan.common.wave;

/**
 * Encoding of sample data stored in a wave file.
 */
public enum WaveEncoding {
    /**
     * UNKNOWN marks any format tag other than PCM read from a file.
     */
    PCM, UNKNOWN
}
