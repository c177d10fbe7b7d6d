package eu.alvavan.common.correlation2;

import java.nio.file.Path;
import java.util.Map;

import eu.alvavan.common.sensor.logger.signal.SignalRecording;

/**
 * Defines an environment in which the correlation can be done.
 *
 * @param <DT> the type parameter of the sound signals
 */
public interface CorrelationEnvironment<DT> extends AutoCloseable {

    /**
     * Provides the files for the given pair of signals
     *
     * @param mainSignal       one of the two signals that should be correlated
     * @param comparisonSignal another one of the two signals that should be correlated
     * @return an object containing the two files containing the respective information
     */
    CorrelationFiles correlatePair(SignalRecording<DT> mainSignal, SignalRecording<DT> comparisonSignal);

    /**
     * Get the directory to put all temporary files into.
     *
     * @return a {@link Path} pointing to the temporary directory
     */
    Path getTempDir();

    /**
     * The path to the script
     *
     * @return a {@link Path} pointing to a script
     */
    Path getScriptPath();

    /**
     * Get the configuration to use for the tool
     *
     * @return a mapping of strings to strings
     */
    Map<String, String> getConfig();

    /**
     * Returns the flag that decides whether the temporary output file is deleted after it was read
     *
     * @return a boolean
     */
    boolean isKeepTempFiles();
}
