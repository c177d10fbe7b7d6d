package eu.alvavan.common.leak.spectrum;

import eu.alvavan.common.curve.DataCurve;
import eu.alvavan.common.spectrum.PiecewiseLinear;
import eu.alvavan.common.spectrum.ValueFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Combines the level series score, spectrum indicator score and correlation confidence into one
 * leak score.
 */
public class LeakScoreCalculator {
    /** Diagnostics logging */
    private static final Logger log = LoggerFactory.getLogger(LeakScoreCalculator.class);

    /** Score table for candidate selection */
    static double[][] thresholdTable = { { 40, 0 }, { 50, 20 }, { 60, 45 }, { 85, 70 }, { 100, 95 } };

    /** Score curve for candidate selection */
    private ValueFunction confidenceCurve = new PiecewiseLinear(thresholdTable);

    /** Result fields */
    private double spectrumScore;
    private double levelScore;
    private double combinedScore;

    /** Scoring components */
    private SeriesScorer seriesScorer = new SeriesScorer();
    private LeakSpectrumEstimator spectrumAnalyzer = new LeakSpectrumEstimator();
    private SpectrumScorer spectrumScorer = new SpectrumScorer();

    /**
     * Returns the base threshold used for leak scoring
     * 
     * @return
     */
    public static double getBaseThreshold() {
        // The first table x-value (40) is also the minimum correlation quality accepted by
        // LeakScoreTask.
        return thresholdTable[0][0];
    }

    /**
     * Calculate overall leak score
     * 
     * @param levels
     * @param spectrum
     * @param spectrumIndicator
     * @param confidence
     * @param loggerNo
     * @return
     */
    public double calculate(double[] levels, DataCurve spectrum, DataCurve spectrumIndicator, double confidence, int loggerNo) {
        // Score the level series
        levelScore = seriesScorer.score(levels);

        // Score the spectrum indicator
        spectrumScore = spectrumScorer.score(spectrumIndicator);
        double spectrumFactors = spectrumScore;

        // Without a spectrum, only the indicator score is used as the spectrum factor.
        if (spectrum != null) {
            try {
                spectrumAnalyzer.estimate(spectrum);
                double baseFactor = spectrumAnalyzer.getBaseFactor();
                spectrumFactors = Math.min(spectrumScore, spectrumAnalyzer.getWeightedFactor() * spectrumAnalyzer.getRatioFactor()) * baseFactor;
            }
            catch (LeakSpectrumEstimator.SpectrumException ex) {
                // An estimation failure only drops the spectrum contribution; the score is still
                // computed.
                log.info("For logger #[{}]: Not taking spectrum into account for leak score, reason: {}", loggerNo, ex.getMessage());
            }
        }

        double result = levelScore * spectrumFactors;
        // With a positive minimum, the correlation-based combination is skipped entirely.
        if (seriesScorer.getMinimum() > 0) {
            return result;
        }

        // Determine combined score
        combinedScore = confidenceCurve.valueAt(confidence) * spectrumScore * 0.7 + 0.30000000000000004 * result;
        result = Math.max(result, combinedScore);

        return result;
    }

    public SeriesScorer getSeriesScorer() {
        return seriesScorer;
    }

    public LeakSpectrumEstimator getSpectrumAnalyzer() {
        return spectrumAnalyzer;
    }
}
