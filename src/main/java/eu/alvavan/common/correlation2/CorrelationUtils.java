package eu.alvavan.common.correlation2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import eu.alvavan.common.datetime.DateTimeType;
import eu.alvavan.common.sensor.logger.signal.SignalBlock;
import eu.alvavan.common.sensor.logger.signal.SignalRecording;

/**
 * Static helpers for the clock synchronisation and sample delay between two sound recordings.
 */
public final class CorrelationUtils {
	
	static final Logger LOG = LoggerFactory.getLogger(CorrelationUtils.class);
	
	/**
	 * Tells if two sound signals belong to the same synchronous measurement, i.e. their
	 * prepare and read clock sync times are all less than one unit apart.
	 * @param s1 first signal
	 * @param s2 second signal
	 * @param clockSyncDateTimeType date time type used to compare the times
	 * @return true, if the two sound signals were measured synchronously
	 */
	public static <DT> boolean isSynchronized(SignalRecording<DT> s1, SignalRecording<DT> s2,
			DateTimeType<?, DT, ?> clockSyncDateTimeType) {
		DT pTime1 = s1.getPrepareClockSyncTime();
		DT pTime2 = s2.getPrepareClockSyncTime();
		DT rTime1 = s1.getReadClockSyncTime();
		DT rTime2 = s2.getReadClockSyncTime();
		// Every prepare and read sync time must be present and within 1 second of every other one;
		// any null gives false.
		return pTime1 != null && pTime2 != null && rTime1 != null && rTime2 != null
				&& Math.abs(clockSyncDateTimeType.secondsBetween(pTime2, pTime1)) < 1 
				&& Math.abs(clockSyncDateTimeType.secondsBetween(rTime1, pTime1)) < 1
				&& Math.abs(clockSyncDateTimeType.secondsBetween(rTime2, pTime1)) < 1
				&& Math.abs(clockSyncDateTimeType.secondsBetween(rTime1, pTime2)) < 1
				&& Math.abs(clockSyncDateTimeType.secondsBetween(rTime2, pTime2)) < 1
				&& Math.abs(clockSyncDateTimeType.secondsBetween(rTime2, rTime1)) < 1;
	}

	/**
	 * Interpolates the time difference of the sound signal at the measurement start of the
	 * given block between the time differences recorded when preparing and when reading.
	 */
	public static <DT> double computeTimeOffset(SignalRecording<DT> soundSignal,
			SignalBlock<DT> block, DateTimeType<?, DT, ?> clockSyncDateTimeType) {
		// Time differences are counted in units of 1/32768 s, which is 3.0517578125e-05 s each;
		// the sign is inverted. For example, 32768 units gives -1.0 s.
		double timeDiffPrepareSec = -soundSignal.getPrepareTimeDiff() *
				3.0517578125e-05;
		double timeDiffReadSec = -soundSignal.getReadTimeDiff() *
				3.0517578125e-05;
		double measStartRelPrepareSec = clockSyncDateTimeType.secondsBetween(
				soundSignal.getPrepareTime(), block.getMeasStartTime());
		double prepReadDiffSec = clockSyncDateTimeType.secondsBetween(
				soundSignal.getPrepareTime(), soundSignal.getReadTime());
		double timeLagDiffSec = timeDiffReadSec - timeDiffPrepareSec;
		// Linear interpolation between the prepare and read offsets; a prepare time equal to the
		// read time divides by zero.
		double timeLagSec = timeDiffPrepareSec + timeLagDiffSec * measStartRelPrepareSec /
				prepReadDiffSec;
		return timeLagSec;
	}

	/**
	 * Calculates the deltas between block starts of two synchronous signal sources.
	 * Unless {@code synced} is set, the deltas are corrected by the drift
	 * of the time differences between preparing and reading.
	 * This method assumes the signal blocks are on both signal sources of equal size.
	 * @param synced if true, no drift correction is applied
	 * @return the delays between blocks of the two signal sources, or null if the block
	 * counts differ or the average reference timing is 0
	 */
	public static <DT> double[] computeDelays(SignalRecording<DT> soundSignal1,
			SignalRecording<DT> soundSignal2, boolean synced,
			DateTimeType<?, DT, ?> clockSyncDateTimeType) {
		SignalBlock<DT>[] soundSignalBlocks1 = soundSignal1.getSignalBlocksOrEmpty();
		SignalBlock<DT>[] soundSignalBlocks2 = soundSignal2.getSignalBlocksOrEmpty();
		// Different block counts give null, because blocks are paired by index.
		if (soundSignalBlocks1.length != soundSignalBlocks2.length) return null;
		double[] delays = new double[soundSignalBlocks1.length];
		for (int i = 0; i < soundSignalBlocks1.length; i++) {
			delays[i] = clockSyncDateTimeType.secondsBetween(soundSignalBlocks2[i].getMeasStartTime(),
					soundSignalBlocks1[i].getMeasStartTime());
		}
		if (!synced) {
			// average reference timing
			double refTiming = (clockSyncDateTimeType.secondsBetween(soundSignal2.getPrepareTime(),
					soundSignal2.getReadTime()) +
					clockSyncDateTimeType.secondsBetween(soundSignal1.getPrepareTime(),
					soundSignal1.getReadTime())) / 2;
			// A zero interval would divide by zero in the drift scaling.
			if (refTiming == 0) return null;
			double driftDiff = (soundSignal2.getReadTimeDiff() -
					soundSignal2.getPrepareTimeDiff() -
					(soundSignal1.getReadTimeDiff() -
					soundSignal1.getPrepareTimeDiff()))*
					3.0517578125e-05;
			for (int i = 0; i < soundSignalBlocks1.length; i++) {
				double relTime = (clockSyncDateTimeType.secondsBetween(soundSignal2.getPrepareTime(),
						soundSignalBlocks2[i].getMeasStartTime()) +
						clockSyncDateTimeType.secondsBetween(soundSignal1.getPrepareTime(),
						soundSignalBlocks1[i].getMeasStartTime()))/2;
				// Drift is scaled linearly by the block's mean time since prepare over the mean
				// prepare-to-read interval.
				delays[i] += relTime*driftDiff/refTiming;
			}
		}
		return delays;
	}

	/**
	 * Computes the sample delay between the signal blocks at the given index of two sound
	 * signals.
	 * @deprecated use {@link #computeSampleShiftAt(SignalRecording, SignalRecording, SignalBlock, SignalBlock, boolean, DateTimeType)}
	 */
	@Deprecated
	public static <DT> int computeSampleShift(SignalRecording<DT> soundSignal1,
			SignalRecording<DT> soundSignal2, SignalBlock<DT>[] soundSignalBlocks1,
			SignalBlock<DT>[] soundSignalBlocks2, int sigBlockIndex, boolean useTimeDiffs,
			DateTimeType<?, DT, ?> clockSyncDateTimeType) {
		return computeSampleShiftAt(soundSignal1, soundSignal2, soundSignalBlocks1[sigBlockIndex],
				soundSignalBlocks2[sigBlockIndex], useTimeDiffs, clockSyncDateTimeType);
	}

	/**
	 * Computes the sample delay between two signal blocks (i.e. represents the delay between
	 * the two signal sources) taking into account any time lag differences.
	 * @param useTimeDiffs if true, the time differences of each signal are interpolated
	 * separately, otherwise their averages are used
	 * @return the sample delay
	 */
	public static <DT> int computeSampleShiftAt(SignalRecording<DT> soundSignal1,
			SignalRecording<DT> soundSignal2, SignalBlock<DT> soundSignalBlock1,
			SignalBlock<DT> soundSignalBlock2, boolean useTimeDiffs,
			DateTimeType<?, DT, ?> clockSyncDateTimeType) {
		double compResTDiff1 = soundSignalBlock1.getMeasDelay();
		double compResTDiff2 = soundSignalBlock2.getMeasDelay();
		double tDiffPrepare1 = soundSignal1.getPrepareTimeDiff();
		double tDiffPrepare2 = soundSignal2.getPrepareTimeDiff();
		double tDiffRead1 = soundSignal1.getReadTimeDiff();
		double tDiffRead2 = soundSignal2.getReadTimeDiff();
		double ss1ss2_measTimeDiff = clockSyncDateTimeType.secondsBetween(soundSignalBlock1.getMeasStartTime(),
				soundSignalBlock2.getMeasStartTime());
		double measPrepDiff1 = clockSyncDateTimeType.secondsBetween(soundSignal1.getPrepareTime(),
				soundSignalBlock1.getMeasStartTime());
		double measPrepDiff2 = clockSyncDateTimeType.secondsBetween(soundSignal2.getPrepareTime(),
				soundSignalBlock2.getMeasStartTime());
		double prepReadTimeDiff1 =
				clockSyncDateTimeType.secondsBetween(soundSignal1.getPrepareTime(), soundSignal1.getReadTime());
		double prepReadTimeDiff2 =
				clockSyncDateTimeType.secondsBetween(soundSignal2.getPrepareTime(), soundSignal2.getReadTime());
		double samplingRate = soundSignal1.getSamplingRate();
		
		// difference of the block start times including the measurement delays
		double compResTDiffDiff = ss1ss2_measTimeDiff * 32768.0 + (compResTDiff2-compResTDiff1);
		double tDiffPrepareDiff = tDiffPrepare2 - tDiffPrepare1;
		double shift;
		if (useTimeDiffs) {
			// the time diff change of each signal interpolated at its measurement start
			double timeDiffPrepM1 = tDiffRead1 - tDiffPrepare1;
			// Interpolates each signal's time difference change at its own block start; a zero
			// prepare-to-read interval gives infinity or NaN.
			double timeLagExt1 = timeDiffPrepM1 * measPrepDiff1 / prepReadTimeDiff1;
			double timeDiffPrepM2 = tDiffRead2 - tDiffPrepare2;
			double timeLagExt2 = timeDiffPrepM2 * measPrepDiff2 / prepReadTimeDiff2;
			shift = compResTDiffDiff - tDiffPrepareDiff - timeLagExt2 + timeLagExt1;
		} else {
			double mPrepTimeDiffDiff = tDiffRead2 - tDiffPrepare2 - (tDiffRead1 - tDiffPrepare1);
			// average measurement time
			double meanMeasPrepDiff   = (measPrepDiff1 + measPrepDiff2) / 2;
			double meanPrepReadTimeDiff = (prepReadTimeDiff1 + prepReadTimeDiff2) / 2;
			// Uses averaged times, so one drift term is applied to the difference of both signals.
			shift = compResTDiffDiff - tDiffPrepareDiff - mPrepTimeDiffDiff * meanMeasPrepDiff / meanPrepReadTimeDiff;
		}
		double sign = -1;
		// Converts the shift from 1/32768 s units to samples at signal 1's rate and negates it.
		// For example, a shift of 16384 at 4000 Hz gives -2000.
		return (int) Math.round(sign * shift / 32768.0 * samplingRate);
	}
}
