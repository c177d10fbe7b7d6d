package eu.alvavan.common.correlation2;

import eu.alvavan.common.curve.ArraySeries;
import eu.alvavan.common.curve.ComplexCurve;
import eu.alvavan.common.curve.Curve;
import eu.alvavan.common.curve.DataCurve;
import eu.alvavan.common.datetime.DateTimeType;
import eu.alvavan.common.spectrum.ArrayMath;
import eu.alvavan.common.spectrum.SpectrumUtils;
import eu.alvavan.common.util.ArrayConverter;
import eu.alvavan.common.sound.SoundCodec;
import eu.alvavan.common.f.error.DetailedException;
import eu.alvavan.common.sensor.logger.signal.SignalBlock;
import eu.alvavan.common.sensor.logger.signal.SignalRecording;

/**
 * A {@link WaveletCorrelator} can be used to correlate a set of sound signals using the
 * {@link WaveletCorrelator#correlate(SignalRecording, boolean, double[], double[], int[][], DateTimeType)} method.
 * The result of this correlation is already stored within the class and can be fetched accordingly.
 *
 */
public class WaveletCorrelator {

    // number of samples for the short-term Fourier transform
    private static final int FRAME_LENGTH = 1024;
    /**
     * Frames overlap by half: a 1024 sample frame starts every 512 samples.
     */
    private static final int FRAME_STEP = FRAME_LENGTH / 2;
    // 2^15, scale of the time delay values
    private static final double TWO_POWER_15 = 32768.0;


    /*
     * Fields
     * ------------------------------------------------------------- */

    // reference curve passed to the spectrum transform
    private final DataCurve signal;
    // stores the spectrum of the correlation for the different blocks
    private ComplexCurve[][] spectra;
    // stores the delay of each block
    private double[] delays;
    // stores the block shift of each block
    private int[] blockIndices;

    private final CorrelationRunnable2.IndexMapper indexMapper;


    /**
     * Create the correlator. A {@link WaveletCorrelator} can be used to correlate a set of sound signals.
     * @param signal the reference curve used for the transform
     * @param indexMapper a {@link CorrelationRunnable2.IndexMapper} or {@code null}
     */
    public WaveletCorrelator(DataCurve signal, CorrelationRunnable2.IndexMapper indexMapper) {
        this.signal = signal;
        this.indexMapper = indexMapper;
    }


    /*
     * Correlation
     * ===================================================================================== */

    /**
     * Computes the spectra of the frames of the given sound signal. The spectra can be
     * retrieved afterwards, using {@link WaveletCorrelator#getSpectra()}.
     *
     * @param soundSignal       the sound signal to correlate
     * @param useTimeDelay          whether to compute and use a time delay
     * @param timeDelay        optional offsets added to the time delay of each block
     * @param block             optional sound data to use instead of the blocks of the sound signal
     * @param blocks            optional blocks to use instead of the blocks of the sound signal
     * @param dateTimeStrategy day time information strategy used for computing the time delay
     * @param <DT>             the type of the extra information in the sound signals
     * @throws DetailedException if the sound signal is too short
     */
    public <DT> void correlate(SignalRecording<DT> soundSignal, boolean useTimeDelay, double[] timeDelay,
                               double[] block,
                               int[][] blocks,
                               DateTimeType<?, DT, ?> dateTimeStrategy) throws DetailedException {

        // Make reciprocal value of sampling rate
        double samplingRateReciprocal = 1.0 / soundSignal.getSamplingRate();

        // use list of blocks
        // if given, otherwise from sound recording
        int[][] signalBlockData;
        if (blocks != null) {
            signalBlockData = blocks;
        } else {
            signalBlockData = soundSignal.getSignalBlockData();
        }

        this.spectra = new ComplexCurve[signalBlockData.length][]; // result
        this.delays = new double[signalBlockData.length];
        this.blockIndices = new int[signalBlockData.length];

        // loop over the blocks
        SignalBlock<DT>[] signalBlocks = soundSignal.getSignalBlocksOrEmpty();
        SoundCodec codec = soundSignal.getSoundSignalType();

        // For 16 bit: positive samples divide by 32767 and negative ones by 32768, so both ends
        // map to exactly +/-1.
        final double positiveFullScale = (1 << (codec.getBitDepth() - 1)) - 1; // e.g. 2^15 - 1 = 32767 (positive full scale)
        final double negativeFullScale = 1 << (codec.getBitDepth() - 1); // e.g. 2^15 = 32768 (magnitude of negative full scale)

        for (int i = 0; i < signalBlockData.length; i++) {
            // extract (mono) sound signal - a data array
            double[] soundData; // normalized to +/- 1 full scale
            if (block == null) {
                int[] samples = signalBlockData[i];
                // remove the mean value
                if (codec != SoundCodec.HIGH_COMPR) {
                    centerBlock(samples);
                }
                if (indexMapper != null) {
                    samples = indexMapper.mapIndices(samples, soundSignal.getSamplingRate());
                }
                soundData = ArrayConverter.intsToDoubles(samples);
                // scale down to max value
                if (codec != SoundCodec.HIGH_COMPR) {
                    double val;
                    for (int s = 0; s < soundData.length; s++) {
                        val = soundData[s];
                        if (val < 0) {
                            val /= negativeFullScale;
                        } else {
                            val /= positiveFullScale;
                        }
                        soundData[s] = val;
                    }
                }
            } else {
                soundData = block;
            }
            // A block shorter than one frame would give no spectra, so it is rejected.
            if (soundData == null || soundData.length < FRAME_LENGTH) {
                throw new DetailedException("sound signal too short", "sound signal too short");
            }

            // Delays are only computed for blocks of the recording itself; with given data they
            // stay 0.
            if (block == null && blocks == null) {
                // a) compute time delay
                if (useTimeDelay) {
                    this.delays[i] = CorrelationUtils.computeTimeOffset(soundSignal, signalBlocks[i], dateTimeStrategy);
                } else { // use back up
                    this.delays[i] = (-soundSignal.getPrepareTimeDiff()) / TWO_POWER_15;
                }

                // The measured delay is stored in units of 1/32768 of the delay unit, like the
                // prepare time difference.
                this.delays[i] += signalBlocks[i].getMeasDelay() / TWO_POWER_15;

                // add offset for concatenated sound signal
                if (timeDelay != null) {
                    this.delays[i] += timeDelay[i];
                }
            }

            // b) compute shift by block
            int shiftSamples = (int) Math.round(delays[i] * soundSignal.getSamplingRate());
            // The delay is split into whole 512 sample blocks and a remainder; e.g. a delay of
            // 1300 samples gives block index 2.
            double blockDelay = delays[i] * soundSignal.getSamplingRate() / 512.0; // back to 512-sample blocks
            blockIndices[i] = (int) Math.floor(blockDelay);
            final int spectraLength = countFrames(soundData.length);
            this.spectra[i] = new ComplexCurve[spectraLength];
            final boolean isDivisibleByTwo = spectraLength % 2 == 0;
            // transform the frames pairwise
            for (int n = 0; n < spectraLength; n += 2) {
                int idx1 = n;
                DataCurve firstCurve = extractFrame(shiftSamples, soundData, idx1, blockIndices[i],
                        samplingRateReciprocal);
                DataCurve secondCurve;

                int idx2 = n + 1;
                // Frames are transformed in pairs; for an odd count the last frame is paired with
                // itself and its second result dropped.
                if (isDivisibleByTwo || idx2 < spectraLength - 1) {
                    secondCurve = extractFrame(shiftSamples, soundData, idx2, blockIndices[i], samplingRateReciprocal);
                } else {
                    // the last frame of an odd count is paired with itself
                    secondCurve = firstCurve;
                }

                // calculate both
                Curve[] result = SpectrumUtils.transformPair(FRAME_LENGTH, firstCurve, secondCurve, signal);

                this.spectra[i][idx1] = (ComplexCurve) result[0];
                if (idx2 < spectraLength) {
                    this.spectra[i][idx2] = (ComplexCurve) result[1];
                }
            }
        }    // next block

    }

    private static void centerBlock(int[] samples) {
        // The mean is truncated to an int, so a small residual offset may remain.
        int mean = (int) ArrayMath.meanInts(samples, 0, samples.length);
        for (int j = 0; j < samples.length; ++j) {
            samples[j] -= mean;
        }
    }

    /**
     * Extracts part of a block as frame.
     *
     * @param soundData        array with full resolution sound data (all blocks successive)
     * @param sampleDelay      delay in samples
     * @param frameIndex       index of the frame to extract
     * @param blockIndex       the index of the current block
     * @param sampleRateInvert the time distance between two samples
     * @return a {@link DataCurve} containing the frame
     */
    private DataCurve extractFrame(int sampleDelay, double[] soundData, int frameIndex, int blockIndex,
                                   double sampleRateInvert) {
        // in order to be able to apply Fourier transform, we need FRAME_LENGTH samples
        // that includes e.g. offsets and portions of next block
        double[] frame = new double[FRAME_LENGTH];
        // Frame start subtracts only the part of the delay below a whole block, e.g. delay 1300,
        // block index 2, frame 3: 1536 - 276 = 1260.
        final int offset = frameIndex * FRAME_STEP - (sampleDelay - blockIndex * FRAME_STEP);
        int soundIndex = offset; // start with this index
        // pick frame samples
        for (int i = 0; i < frame.length; ++i) {
            // Samples outside the data are zero padded, so shifted frames at the edges stay
            // FRAME_LENGTH long.
            if (soundIndex >= 0 && soundIndex < soundData.length) {
                frame[i] = soundData[soundIndex];
            } else { // use zeros, if no data is available
                frame[i] = 0.0;
            }
            // next unit
            ++soundIndex;
        }

        // make curve out of it
        return new ArraySeries(frame, (blockIndex + frameIndex) * FRAME_STEP, sampleRateInvert);
    }


    /*
     * Getters
     * ===================================================================================== */

    public DataCurve averageCorrelation() {
        // Returns null when correlate has not produced any spectra.
        if (spectra == null || spectra.length == 0 || spectra[0].length == 0) {
            return null;
        }

        // use the first half of each spectrum
        final int mean = spectra[0][0].getLength() / 2;
        final DataCurve curve = new ArraySeries(new double[mean],
                spectra[0][0].getOffset(), spectra[0][0].getDelta());

        int counter = 0;
        for (int i = 0; i < spectra.length; i++) {
            for (int j = 0; j < spectra[i].length; j++) {
                curve.addCurve(spectra[i][j].shiftedCopy(0, mean, 0).getAmplitudeCurve());
                counter++;
            }
        }
        // Every frame of every block has equal weight in the average.
        curve.multiplyScalar(1.0 / counter);
        return curve;
    }

    public ComplexCurve[][] getSpectra() {
        return spectra;
    }

    public double[] getDelays() {
        return delays;
    }

    public int[] getBlockIndices() {
        return blockIndices;
    }


    /*
     * Helper Methods
     * ===================================================================================== */

    /**
     * Returns the number of frames with {@link #FRAME_STEP} step size
     *
     * @param soundDataLength the length of the sound signal
     * @return the number of frames
     */
    private int countFrames(int soundDataLength) {
        int numFrames = 0;
        // For n >= 1024 samples this gives floor((n - 1024) / 512) + 1 frames, e.g. 2048 gives 3.
        while (soundDataLength >= FRAME_LENGTH) {
            soundDataLength -= FRAME_STEP;
            ++numFrames;
        }
        return numFrames;
    }

}
