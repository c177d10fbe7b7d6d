/*
 * Holds five int counters that start at zero, and a listener raises each by one per imported item.
 * The loader reads them once, after all chunks are handled, and logs the toString summary.
 */
package eu.alvavan.common.chunkloader;

/**
 * Counts what was imported while loading chunks.
 *
 */
public class ImportStatistics {
    private int noiseLevelCount;

    private int histogramCount;

    private int soundSignalCount;

    private int loggerDeploymentCount;

    private int loggerCount;

    public void incrementNoiseLevels() {
        this.noiseLevelCount += 1;
    }


    public void incrementHistograms() {
        this.histogramCount += 1;
    }

    public void incrementSoundSignals() {
        this.soundSignalCount += 1;
    }

    public void incrementLoggerDeployments() {
        this.loggerDeploymentCount += 1;
    }

    public void incrementLoggers() {
        this.loggerCount += 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // The text lists loggers, deployments, noise levels, histograms and sound signals, in that
        // order rather than the field order.
        return "loggersImported [" + loggerCount + "], loggerDeploymentsCreated [" + loggerDeploymentCount
                + "], noiseLevelsImported [" + noiseLevelCount + "], histogramsImported [" + histogramCount
                + "], soundSignalsImported [" + soundSignalCount + "]";
    }
}
