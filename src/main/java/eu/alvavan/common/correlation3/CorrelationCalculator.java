package eu.alvavan.common.correlation3;

import eu.alvavan.common.sound.SoundCodec;
import eu.alvavan.common.f.error.DetailedException;
import eu.alvavan.common.correlation2.CorrelationUtils;
import eu.alvavan.common.correlation2.CorrelationRunnable2.IndexMapper;
import eu.alvavan.common.fingerprint.SimilarityScorer;
import eu.alvavan.common.fingerprint.WindowedFft;
import eu.alvavan.common.sensor.logger.signal.SignalBlock;
import eu.alvavan.common.sensor.logger.signal.SignalRecording;
import eu.alvavan.common.util.ArrayConverter;
import eu.alvavan.common.curve.ArraySeries;
import eu.alvavan.common.curve.DataCurve;
import eu.alvavan.common.datetime.DateTimeType;
import eu.alvavan.common.util.function.Mapper;
import eu.alvavan.common.spectrum.Geometry;
import eu.alvavan.common.spectrum.Range;
import eu.alvavan.common.filter.window.KaiserWindow;
import eu.alvavan.common.filter.window.WindowedSincFilter;
import eu.alvavan.common.timing.StopWatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CorrelationCalculator<DT> {
    private static final Logger LOG = LoggerFactory.getLogger(CorrelationCalculator.class);
    private static final Logger DETAIL_LOG = LoggerFactory.getLogger(CorrelationCalculator.class);
    private int[] delayPoints;
    private final DateTimeType<?, DT, ?> signalSource;
    private double[] curve;
    long totalCalcTime;
    long lastCalcTime;

    public CorrelationCalculator(DateTimeType<?, DT, ?> signalSource) {
        super();
        this.curve = new double[256];
        this.totalCalcTime = 0;
        this.lastCalcTime = 0;
        this.signalSource = signalSource;
    }

    /**
     * High-level calculation of the correlation curve.
     *
     * @param recording1            Recording with signals S1
     * @param recording2            Recording with signals S2
     * @param customRange           custom frequency range; the correlation buffer is filtered if not null
     * @param customBeta            Kaiser beta value for the frequency filter
     * @param customFilter          filter coefficients; created from customRange and customBeta if null
     * @param correlationLength     Estimated correlation length to determine appropriate range for the calculated curve
     * @param offset                Number of points added to the calculated curve length
     * @param calcShift             Passed on to {@link CorrelationUtils#computeSampleShiftAt(SignalRecording, SignalRecording, SignalBlock, SignalBlock, boolean, DateTimeType)}.
     * @param skipDelay             If true, skips S2 delay and handles the signals independently.
     * @param maxNumCorrProd        upper limit for the number of correlation products
     * @param useHighComprOptimized If true and both recordings are HIGH_COMPR, uses the bit scorer
     * @param indexMapper           maps the signal values of each block before correlating if not null
     * @return calculated correlation curve, with one value per curve point (positive + negative shift)
     * @throws DetailedException thrown in case of invalid record times (see {@link #checkMeasTimes(SignalBlock, SignalBlock)})
     */
    public DataCurve correlate(SignalRecording<DT> recording1,
                               SignalRecording<DT> recording2,
                               Range customRange,
                               double customBeta,
                               float[] customFilter,
                               double correlationLength,
                               int offset,
                               boolean calcShift,
                               boolean skipDelay,
                               int maxNumCorrProd,
                               boolean useHighComprOptimized,
                               IndexMapper indexMapper) throws DetailedException {
        StopWatch sw = new StopWatch();
        sw.start();

        int numOfFrequencies = recording1.getMeasDuration();
        double samplingFreq = recording1.getSamplingRate();

        boolean doFiltering = customRange != null;
        float[] filter = customFilter;
        if (doFiltering && filter == null)
            filter = CorrelationCalculator.createFilterCoefficients(customRange, samplingFreq, customBeta);

        // this is the length needed for the delay calculation; calculated from delay; for the correlation curve, we cut some starting elements
        final int numOfSignalValues = (int) Math.round(numOfFrequencies * samplingFreq);
        LOG.debug("Number of signal values [{}]", numOfSignalValues);
        final int numOfCurveValues = CorrelationCalculator.calcCorrelationLength(correlationLength, samplingFreq, numOfSignalValues) + offset;
        LOG.debug("Number of curve values [{}]", numOfCurveValues);
        // The 241 extra values match the 241 filter coefficients, so filtering the buffer by
        // sliding the filter over it leaves exactly numOfCurveValues outputs; e.g. 401 curve
        // values need 641 correlation values.
        final int numOfCorrValues = doFiltering ? numOfCurveValues + 241 - 1 : numOfCurveValues;
        LOG.debug("Number of correlation values [{}]", numOfCorrValues);

        SignalBlock[] signal1Blocks = recording1.getSignalBlocksOrEmpty();
        SignalBlock[] signal2Blocks = recording2.getSignalBlocksOrEmpty();

        if (indexMapper != null) {
            Mapper<int[], int[]> mapper = (indices) -> mapIndices(indexMapper, samplingFreq, indices);
            signal1Blocks = DelayedSignal.wrapAll(signal1Blocks, mapper);
            signal2Blocks = DelayedSignal.wrapAll(signal2Blocks, mapper);
        }

        // One less than the shorter block count, so the loops below use inclusive bounds and only
        // pair blocks present in both recordings; with no blocks at all this is -1 and the first
        // loop does nothing.
        final int numOfCorrelations = Math.min(signal1Blocks.length, signal2Blocks.length) - 1;
        delayPoints = new int[numOfCorrelations + 1];
        int maxDelayPointCorrelation = 0;
        for (int blockNum = 0; blockNum <= numOfCorrelations; blockNum++) {
            checkMeasTimes(signal1Blocks[blockNum], signal2Blocks[blockNum]);
            delayPoints[blockNum] = skipDelay ? 0 :
                    CorrelationUtils.computeSampleShiftAt(recording1, recording2, signal1Blocks[blockNum], signal2Blocks[blockNum], calcShift, signalSource);
            if (Math.abs(delayPoints[blockNum]) > maxDelayPointCorrelation)
                maxDelayPointCorrelation = Math.abs(delayPoints[blockNum]);
        }
        // Only the first block's length is used, so later blocks are assumed to be at least this
        // long; the largest delay over all blocks is taken off so every pair can be shifted by its
        // own delay.
        int usableSignal1Length = signal1Blocks[0].getValueCount() - maxDelayPointCorrelation;
        int numOfUsablePoints = usableSignal1Length - numOfCorrValues / 2;
        // The count of products stays between 511 and maxNumCorrProd even when the usable length
        // is smaller.
        int numberOfCorrProducts = Geometry.clampInt(numOfUsablePoints, 511, maxNumCorrProd);
        // make odd
        if (numberOfCorrProducts % 2 == 0) {
            numberOfCorrProducts--;
        }
        LOG.debug("Number of correlation products [{}]", numberOfCorrProducts);

        LOG.debug("Sampling frequency [{}]", samplingFreq);
        LOG.debug("Correlation length [{}]", correlationLength);
        LOG.debug("PrepareTime     - Signal 1: [{}] - Signal 2: [{}]", recording1.getPrepareTime(), recording2.getPrepareTime());
        LOG.debug("PrepareTimeDiff - Signal 1: [{}] - Signal 2: [{}]", recording1.getPrepareTimeDiff(), recording2.getPrepareTimeDiff());
        LOG.debug("ReadTime        - Signal 1: [{}] - Signal 2: [{}]", recording1.getReadTime(), recording2.getReadTime());
        LOG.debug("ReadTimeDiff    - Signal 1: [{}] - Signal 2: [{}]", recording1.getReadTimeDiff(), recording2.getReadTimeDiff());

        float[] rawCurve = new float[numOfCurveValues];
        WindowedFft fft = new WindowedFft();
        int resultCount = 0;
        for (int i = 0; i <= numOfCorrelations; i++) {
            LOG.debug("Processing signal block #{}", i);
            SignalBlock<DT> signal1Block = signal1Blocks[i];
            SignalBlock<DT> signal2Block = signal2Blocks[i];
            int signal1BlockValueCount = signal1Block.getValueCount();

            DETAIL_LOG.debug("MeasTime        - Signal 1: [{}] - Signal 2: [{}] (signal block {})", signal1Block.getMeasStartTime(), signal2Block.getMeasStartTime(), i);
            DETAIL_LOG.debug("MeasDelay       - Signal 1: [{}] - Signal 2: [{}] (signal block {})", signal1Block.getMeasDelay(), signal2Block.getMeasDelay(), i);
            // Both starts center the compared windows in block 1, moved apart by the block's delay
            // and by half the correlation span; e.g. 8000 values, delay 10, 2001 products and 641
            // correlation values give startA 2834 and startB 3165.
            int startA = (signal1BlockValueCount - delayPoints[i] - numberOfCorrProducts - numOfCorrValues / 2) / 2;
            int startB = (signal1BlockValueCount + delayPoints[i] - numberOfCorrProducts + numOfCorrValues / 2) / 2;
            DETAIL_LOG.debug("DelayPoints:    [{}] (signal block {})", delayPoints, i);
            DETAIL_LOG.debug("startA:     [{}] (signal block {})", startA, i);
            DETAIL_LOG.debug("startB:     [{}] (signal block {})", startB, i);

            // calc delay and set positions, make sure that the signals are compatible for correlation
            try {
                LOG.debug("Filling correlation buffer", i);
                StopWatch stopWatch = new StopWatch();
                stopWatch.start();
                float[] buffer = new float[numOfCorrValues];

                (useHighComprOptimized && recording1.getSoundSignalType() == SoundCodec.HIGH_COMPR && recording2.getSoundSignalType() == SoundCodec.HIGH_COMPR ?
                        SimilarityScorer.bitScorer : SimilarityScorer.floatScorer)
                        .compareBlocks(signal1Block, signal2Block, startA, startB,
                                buffer, numOfCorrValues, numberOfCorrProducts,
                                true);

                lastCalcTime = stopWatch.lap();
                // filter correlation buffer
                if (doFiltering) {
                    float[] filteredBuffer = new float[numOfCurveValues];
                    LOG.debug("Filter on: applying filter values");
                    // The filter is applied as a correlation of the buffer with the 241
                    // coefficients, so filteredBuffer[k] combines buffer[k] through buffer[k+240].
                    SimilarityScorer.floatScorer.compareBlocks(buffer, filter,
                            0, 0, filteredBuffer, numOfCurveValues,
                            241, false);

                    for (int ii = 0; ii < numOfCurveValues; ii++) {
                        // Multiplying by 241 undoes an averaging over the 241 products that this
                        // call appears to apply, so filtered and unfiltered curves come out on a
                        // similar scale.
                        rawCurve[ii] += filteredBuffer[ii] * 241.0F;
                    }
                } else {
                    for (int ii = 0; ii < numOfCurveValues; ii++) {
                        rawCurve[ii] += buffer[ii];
                    }
                }

                // Counted only when no ScoringException was thrown, so the blocks that were
                // skipped do not lower the average computed below.
                resultCount++;

            } catch (SimilarityScorer.ScoringException e) {
                LOG.warn("Time delay between signals NOT OK for block #{}: not using this block for correlation", i);
            }
        }

        // Every block failed scoring, so no average can be formed.
        if (resultCount == 0) {
            throw new DetailedException("incompatibleMeasTimeError", "incompatible correlation recording times");
        }

        // need to perform the final curve in blocks of 256 data entries
        double[] blockA = new double[256];
        double[] blockB = new double[256];
        // At least one block once there are curve values; with fewer than 256 values the modulo
        // below repeats the curve to fill the block.
        int numberOfBlocks = Math.max(numOfCurveValues / 256, (numOfCurveValues > 0) ? 1 : 0);
        // Blocks are taken in pairs for transformPair; an odd count leaves a last pair whose
        // second half is only wrap-around filler.
        for (int blockNum = 0; blockNum < (numberOfBlocks + 1) / 2; blockNum++) {
            for (int i = 0; i < 256; i++) {
                int base = blockNum * 256 * 2;
                // The modulo wraps past the end of rawCurve, so the part beyond the last whole
                // block is never read directly; e.g. 401 values give one block built from indices
                // 0 to 255 only.
                blockA[i] = rawCurve[(base + i) % numOfCurveValues];
                blockB[i] = rawCurve[(base + 256 + i) % numOfCurveValues];
            }
            fft.transformPair(256, blockA, blockB);
            // The second transform is added only when it holds a real block; otherwise only blockA
            // counts.
            if ((blockNum + 1) * 2 <= numberOfBlocks) {
                for (int i = 0; i < 256; i++) {
                    // curve is a field and is never reset, so spectra add up across calls on the
                    // same instance.
                    curve[i] += blockA[i] + blockB[i];
                }
            } else {
                for (int i = 0; i < 256; i++) {
                    curve[i] += blockA[i];
                }
            }
        }

        DETAIL_LOG.debug("calcTime_ms [{}]; NumSignalValues [{}]; NumCorrProducts [{}]; NumCorrValues [{}]; NumCurveValues [{}]",
                lastCalcTime, numOfSignalValues, numberOfCorrProducts, numOfCorrValues, numOfCurveValues);

        // Adds this call's time to the running total kept over all calls.
        totalCalcTime += sw.lap();

        // divide by multiplication count
        double[] results = new double[numOfCurveValues];
        for (int i = 0; i < numOfCurveValues; i++) {
            // correlation curve plotted considering negative shift (the left side of plot at the screen)
            results[i] = rawCurve[i] / resultCount;
        }
        // The first index is minus half the length, so index 0 of the curve lies at zero shift for
        // an odd length; e.g. 401 values span -200 to +200 samples, one sample period apart.
        return new ArraySeries(results, -results.length / 2, 1 / samplingFreq);
    }

    private static int[] mapIndices(IndexMapper indexMapper, double samplingFreq, int[] indices) {
        // Process delayed signal
        return indexMapper.mapIndices(indices, samplingFreq);
    }


    /**
     * Creates the time domain filter coefficients from a Kaiser window.
     * <p>
     * The window coefficients' length = 241
     *
     * @param samplFreq Hz
     */
    public static float[] createFilterCoefficients(Range range, double samplFreq, double beta) {
        double rangeFrom = range.getStart();
        double rangeTo = range.getEnd();
        double nyquist = samplFreq / 2;
        // Both edges are capped at the Nyquist frequency, half the sampling rate; a range fully
        // above it shrinks to a single point at Nyquist.
        if (rangeFrom > nyquist) rangeFrom = nyquist;
        if (rangeTo > nyquist) rangeTo = nyquist;

        // The length 241 has to stay the same as the 241 used in correlate for the extra
        // correlation values and the scaling.
        double[] coeffs = new KaiserWindow(beta).coefficients(241);
        coeffs = WindowedSincFilter.applyWindow(coeffs, rangeFrom, rangeTo, samplFreq);

        LOG.debug("TD filter window coefficients params: kaiser beta [{}]; from [{}]; to [{}] Hz; samplFreq [{}] Hz", beta, rangeFrom, rangeTo, samplFreq);
        return ArrayConverter.doublesToFloats(coeffs);
    }

    /**
     * Calculates the number of correlation points for a {@link #correlate} call.
     * The estimated correlation length in points is at least 401 and, if {@code maxValueCount} is given,
     * at most {@code maxValueCount - 511}; the result is made odd.
     *
     * @param estimatedLength the correlation length estimated by the user
     * @param samplFreq       the sampling frequency of the signals measured by the equipment
     * @param maxValueCount   the number of values of the documentSignal to use
     * @return number of correlation points
     */
    public static int calcCorrelationLength(double estimatedLength, double samplFreq, Integer maxValueCount) {
        // E.g. 0.5 s at 4000 Hz gives 2000 points, made odd to 1999 below.
        int num = (int) Math.round(estimatedLength * samplFreq);
        int length = (maxValueCount == null) ?
                Math.max(num, 401) :
                Geometry.clampInt(num, 401, maxValueCount - 511);
        // make odd
        return length % 2 == 0 ? length - 1 : length;
    }

    private void checkMeasTimes(SignalBlock<DT> block1, SignalBlock<DT> block2) throws DetailedException {
        // make sure all recordings were recorded at the same time and that
        // the delay between the recordings is less or equals three seconds
        if (Math.abs(signalSource.secondsBetween(block2.getMeasStartTime(), block1.getMeasStartTime())) > 3) {
            LOG.warn("Cannot correlate signal blocks {} and {}: signals have been recorded at different times",
                    block1, block2);
            throw new DetailedException("incompatibleMeasTimeError", "correlation signal recorded at different times");
        }
    }

    public int getDelayPoint(int i) {
        if (delayPoints == null)
            throw new IllegalStateException("delay points not calculated");
        // Holds the delays of the last correlate call; an index past the block count of that call
        // throws.
        return delayPoints[i];
    }

    public double[] getCurve() {
        return curve;
    }
}
