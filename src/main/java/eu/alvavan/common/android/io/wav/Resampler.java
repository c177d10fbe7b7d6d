package eu.alvavan.common.android.io.wav;

/**
 * A real-time audio resampler (suitable for increasing the sampling rate).
 */
public class Resampler {

    private final float[] inputBuffer;

    /** Current number of input samples that have been consumed */
    private int readPos;

    /** Position up to which input samples have been written */
    private int writePos;
    /** Buffer for resampled output samples not yet written. */
    private final float[] outputBuffer;

    /**
     * Resampled samples still held at the start of outputBuffer because the SampleBuffer had no
     * room.
     */
    private int pendingCount;

    /** Minimal upsampling ratio (when down-resampling) */
    private final double minFactor;

    /** Maximal upsampling ratio (when up-resampling) */
    private final double maxFactor;

    /** Length of the interpolation filter */
    private final int filterLength;

    /** Additional gain factor */
    private final float scale;

    /** Number of coefficients in the interpolation filter */
    private final int coefCount;

    /** Underlying upsampling filter coefficients */
    private final float[] coefs;

    /** Differences of consecutive filter coefficients. The last one is as follows:
     * <code>coeffDiffs[coeffs.length-1] = -coeffs[coeffs.length-1]</code>
     */
    private final float[] coefDeltas;

    /**
     * Input sample array margin for storing past and future filter coefficients.
     */
    private final int margin;

    private final int blockSize;

    /**
     * Time offset in the processed input sample array for the next output sample.
     */
    private double timeOffset;

    /**
     * Creates a new instance of <code>Resampler</code>.
     * @param highQuality if true use high quality (i.e. larger filter size) interpolation filter
     * @param minFactor the minimal possible upsampling factor for this upsampler instance; 
     * 		must be greater than zero
     * @param maxFactor the maximal possible upsampling factor for this upsampler instance;
     * 		must be greater than or equal to {@link #minFactor}.
     */
    public Resampler(boolean highQuality, double minFactor, double maxFactor) {
    	if (minFactor <= 0 || maxFactor <= 0) {
    		throw new IllegalArgumentException("minFactor and maxFactor must be positive");
    	}
    	if (maxFactor < minFactor) {
    		throw new IllegalArgumentException("minFactor must be <= maxFactor");
    	}
        this.minFactor = minFactor;
        this.maxFactor = maxFactor;
        this.filterLength = highQuality ? 35 : 11;
        this.scale = 1.0f;
        final int OVER_SAMP = 4096;
        double cutoff = 0.45; // window cutoff frequency (0.0 - 1.0)
        // Half the kernel at 4096 coefficients per input sample, e.g. 4096 × 34 / 2 = 69632 for 35
        // taps.
        coefCount = OVER_SAMP * (filterLength - 1) / 2;
        double[] h1 = new double[coefCount];
        SincMath.fillSincKernel(h1, coefCount, cutoff, 6, OVER_SAMP);
        coefs = new float[coefCount];
        coefDeltas = new float[coefCount];
        for (int i = 0; i < coefCount; ++i) {
            coefs[i] = (float) h1[i];
        }
        for (int i = 0; i < coefCount-1; ++i) {
            coefDeltas[i] = coefs[i+1] - coefs[i];
        }
        // Lets interpolation between the last coefficient and the end fall to zero.
        coefDeltas[coefCount-1] = -coefs[coefCount-1];

        // Margin is 10 plus the input samples one kernel side spans, widened when downsampling,
        // e.g. 35 taps give 28 at factor 1 or more and 46 at 0.5.
        int inputBufferCapacityReq1 = 10 + (int) ((filterLength + 1) / 2.0 * Math.max(1, 1 / minFactor));
        int inputBufferCapacityReq2 = 10 + (int) ((filterLength + 1) / 2.0 * Math.max(1, 1 / maxFactor));
        margin = Math.max(inputBufferCapacityReq1, inputBufferCapacityReq2);
        // The block leaves room for a margin on both sides plus 10 samples, and is never below
        // 4096.
        blockSize = Math.max(10 + 2*margin, 4096);
        inputBuffer = new float[blockSize + margin];
        // Both start after the margin, so the first samples see zeros as history.
        readPos = margin;
        writePos = margin;
        /* Remember the space for storing the result from past samples */
        outputBuffer = new float[(int)(blockSize * maxFactor + 2)];
        pendingCount = 0;
        // The first output sample sits on the first real input sample.
        timeOffset = margin;
    }

    /**
     * Reads input samples from the {@link SampleBuffer} and writes the resampled samples to it.
     * @param factor upsampling ratio for this resampling round; must be between 
     * 		{@link #minFactor} and {@link #maxFactor}
     * @param buffer audio data buffer to read and write resampled audio samples
     * @param flush if true, the last input block is padded with zeros and processed completely
     * @return true if no input audio data was read and no output data was written
     */
    public boolean resample(double factor, SampleBuffer buffer, boolean flush) {
    	if (factor < minFactor || factor > maxFactor) {
    		throw new IllegalArgumentException("factor " + factor + " is not between minFactor=" + minFactor + " and maxFactor=" + maxFactor);
    	}
    	int outputRemaining = buffer.remaining();
    	int macroBlockSize = buffer.available();
        int produced = 0;
        float[] c = coefs, coefDeltas2 = coefDeltas;
        float scale = this.scale;
        int coefCount = this.coefCount;
        // previously unwritten outputs available
        if (pendingCount != 0) {
        	final int limit = outputRemaining + produced;
			if (limit > 0) {
				final int written = Math.min(limit, pendingCount);
				buffer.write(outputBuffer, 0, written);
				produced += written;
				for (int i = 0; i < pendingCount - written; ++i) {
					outputBuffer[i] = outputBuffer[i + written];
				}
				pendingCount -= written;
			}
        }
        if (pendingCount != 0) {
            return (produced == 0);
        }
        int readSoFar = 0;
        if (factor < 1) {
            // The antialias path uses about 1/factor times as many taps, so the gain is cut by
            // factor.
            scale *= factor;
        }
        while (true) {
            // Reads no more than fits in the block or the source holds.
            final int toRead = Math.min(blockSize - writePos, macroBlockSize - readSoFar);
            buffer.read(inputBuffer, writePos, toRead);
            readSoFar += toRead;
            writePos += toRead;
            
            int outputBufferCapacityNeeded;
            // On flush the zeros after writePos stand in for future input, so every read sample is
            // processed; otherwise a margin of look-ahead is held back as well.
            if (flush && readSoFar == macroBlockSize) {
            	outputBufferCapacityNeeded = writePos - margin;
            	// pad with zeros to flush out last block
            	for (int i = 0; i < margin; ++i) {
            		inputBuffer[writePos + i] = 0;
            	}
            } else {
            	outputBufferCapacityNeeded = writePos - 2*margin;
            }
           
            if (outputBufferCapacityNeeded > 0) {
                int generated;
                if (factor >= 1) {
                	generated = resampleDirect(inputBuffer, outputBuffer, factor, outputBufferCapacityNeeded, coefCount, scale, c, coefDeltas2, false);
                } else {
                	generated = resampleAntialias(inputBuffer, outputBuffer, factor, outputBufferCapacityNeeded, coefCount, scale, c, coefDeltas2, false);
                }
                // Rebases time onto the processed samples; any whole-sample overshoot is moved
                // into readPos so timeOffset stays below margin + 1.
                timeOffset -= outputBufferCapacityNeeded;
                readPos += outputBufferCapacityNeeded;
                int inputUsed = (int)timeOffset - margin;
                if (inputUsed != 0) {
                	timeOffset -= inputUsed;
                	readPos += inputUsed;
                }
                // Keeps margin samples of history before readPos and moves the unprocessed rest to
                // the front.
                if (writePos - (readPos - margin) > 0) {
                    for (int i = 0; i < writePos - (readPos - margin); ++i) {
                        inputBuffer[i] = inputBuffer[i + readPos - margin];
                    }
                }
                writePos = writePos - (readPos - margin);
                readPos = margin;
                pendingCount = generated;
                if (pendingCount != 0) {
                    int toWrite = outputRemaining - produced;
                    if (toWrite > 0) {
                        int written = Math.min(toWrite, pendingCount);
                        buffer.write(outputBuffer, 0, written);
                        produced += written;
                        for (int i = 0; i < pendingCount - written; ++i) {
                            outputBuffer[i] = outputBuffer[i + written];
                        }
                        pendingCount -= written;
                    }
                }
                // Output could not all be delivered: stop reading and leave the rest of the input
                // in the SampleBuffer.
                if (pendingCount != 0) {
                    break;
                }
            } else {
                // Fewer than two margins of input: wait for more.
                break;
            }
        }
        // true only when nothing was read and nothing was written; AudioStreamer loops on this.
        if (readSoFar == 0 && produced == 0) {
        	return true;
        }
        return false;
    }

    /**
     * One output per 1/resampleRatio input samples, e.g. 4096 inputs at ratio 1.95 yield about
     * 8000 outputs. The left side is taken from x0 backward, the right side from x0 + 1 forward.
     */
    private int resampleDirect(float[] inputBuffer, float[] outputBuffer, double resampleRatio, int inputCount, int coefCount, float scale, float[] coefs, float[] coefDeltas, boolean interpolate) {
    	double time = this.timeOffset;
        double tstep = 1.0 / resampleRatio;
        double endTime = time + inputCount;
        int i = 0;
        while (time < endTime) {
            int x0 = (int) time;
            double frac = time - x0;
            float v1 = SincMath.convolve(coefs, coefDeltas, coefCount, interpolate, inputBuffer, x0, frac, -1);
            float v2 = SincMath.convolve(coefs, coefDeltas, coefCount, interpolate, inputBuffer, x0 + 1, 1 - frac, 1);
            float a = (v1 + v2) * scale;
            outputBuffer[i++] = a;
            time += tstep;
        }
        this.timeOffset = time;
        return i;
    }

    private int resampleAntialias(float[] inputBuffer, float[] outputBuffer, double resampleRatio, int inputCount, int coefCount, float scale, float[] coefs, float[] coefDeltas, boolean interpolate) {
    	double time = this.timeOffset;
        double tstep = 1.0 / resampleRatio;
        double fullFreq = 4096.0;
        // Below ratio 1 the coefficient step shrinks to 4096 × ratio, lowering the cutoff to suit
        // the output rate.
        double fullStepDelta = Math.min(fullFreq, fullFreq * resampleRatio);
        double endTime = time + inputCount;
        int outputCount = 0;
        while (time < endTime) {
            int x0 = (int) time;
            double frac = time - x0;
            float v1 = SincMath.convolveFractional(coefs, coefDeltas, coefCount, interpolate, inputBuffer, x0, frac, -1, fullStepDelta);
            float v2 = SincMath.convolveFractional(coefs, coefDeltas, coefCount, interpolate, inputBuffer, x0 + 1, 1 - frac, 1, fullStepDelta);
            float z = (v1 + v2) * scale;
            outputBuffer[outputCount++] = z;
            time += tstep;
        }
        this.timeOffset = time;
        return outputCount;
    }


}
