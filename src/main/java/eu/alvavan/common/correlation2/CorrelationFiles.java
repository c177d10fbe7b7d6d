package eu.alvavan.common.correlation2;

/**
 * Contains the two files currently being correlated.
 *
 */
public class CorrelationFiles {

    /**
     * Both paths are kept as strings; the second may be null, in which case the script gets a
     * single file.
     */
    private String firstFile;
    private String secondFile;

    /**
     * Get the first of the two files currently being correlated.
     *
     * @return the path of the first file
     */
    public String getFirstFile() {
        return firstFile;
    }

    /**
     * Get the second of the two files currently being correlated
     *
     * @return the path of the second file
     */
    public String getSecondFile() {
        return secondFile;
    }

}
