/*
 * Subclasses pick the chunk type C. importSoundSignal takes the measurement from the context's
 * sound signal slot and the recording settings from the context's Ls values, which earlier chunks
 * must have set. A list is dropped when no measurement is present, when its first time is missing
 * or lies more than two days after now, or, for ALPHA and AMI projects, when the prepare time is
 * over twelve hours before the measurement start. An accepted list replaces all blocks of the
 * recording, which is created when the measurement has none, and increments the context's sound
 * signal counter.
 */
package eu.alvavan.common.importer;

import eu.alvavan.common.data.repository.StreamAccess;
import eu.alvavan.common.chunk.importer.ImportContext;
import eu.alvavan.common.data.chunk.records.BinaryRecord;
import eu.alvavan.common.sensor.logger.signal.SignalBlock;
import eu.alvavan.common.sensor.logger.signal.SignalRecording;
import eu.alvavan.common.sensor.logger.signal.SoundSignal2;
import eu.alvavan.common.sound.SoundCodec;
import eu.alvavan.common.sound.SoundPurpose;
import eu.alvavan.common.datetime.DateTimeType;
import eu.alvavan.common.datetime.DateTimeType.ExtendedArithmetic;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imports a list of binary sound chunks as one signal recording attached to the current
 * measurement in the import context. The first chunk's start time decides whether the whole list
 * is accepted.
 */
public abstract class SoundSignalChunkImporter<DT, TI, C extends BinaryRecord<DT, TI>> {

	private final static Logger log = LoggerFactory.getLogger(SoundSignalChunkImporter.class);

	private ImportContext<?, DT, TI> context;
	private DateTimeType<?, DT, TI> timeHelper;
	private SoundPurpose purpose;

	public SoundSignalChunkImporter(ImportContext<?, DT, TI> context, SoundPurpose purpose) {
		this.context = context;
		this.purpose = purpose;
		this.timeHelper = context.getTimeSource();
	}

	public void importSoundSignal(List<C> chunkList) {
		StreamAccess<?, DT, TI> dataAccess = context.getSource().getStreamAccess();
		ExtendedArithmetic<DT> extendedArithmetic = timeHelper.getExtendedArithmetic();
		DT firstChunkTime = null;
		SoundSignal2<DT, TI> signal = context.getSoundSignal();

		if (!chunkList.isEmpty()) {
			firstChunkTime = chunkList.get(0).measStartTime;
		}

		// Without a measurement there is nothing to attach the recording to, so the list is
		// dropped even if it is otherwise valid.
		if (signal == null) {

			if (firstChunkTime != null) {
				log.warn("No measurement found for sound signal for logger# [" + context.getLogger().getSerialNo() + "]. Aborting import of this chunk!",
						firstChunkTime);
			} else {
				log.warn("No measurement found for sound signal for logger# [" + context.getLogger().getSerialNo()
						+ "] and sound signal time is NULL. Aborting import!");
			}

			return;
		}

		// prevent big time offsets
		DT cutoffTime = extendedArithmetic.addDays(timeHelper.now(), 2);

		// An empty list skips these checks. It still reaches the recording setup below but is only
		// logged, never saved.
		if (chunkList.size() > 0) {

			if (firstChunkTime == null) {
				log.warn("Sound signal time is NULL for logger# [{}]. Aborting import of chunk!", context.getLogger().getSerialNo());
				return;
			}

			if (extendedArithmetic.isAfter(firstChunkTime, cutoffTime)) {
				int serialNo = context.getLogger().getSerialNo();
				context.getChunkConsumer().logSoundSignalSkipped(serialNo, firstChunkTime);
				log.warn("Sound signal time [{}] is in the future. Ignoring import of this "
						+ "sound signal for logger # [{}]. Aborting import of chunk!", firstChunkTime, serialNo);
				return;
			}
		}

		// check if a signal recording is already attached to the measurement
		SignalRecording<DT> existingSignal = signal.getSoundSignal();
		// Keeping the original reference shows later whether the recording is new and needs
		// linking to the measurement.
		SignalRecording<DT> soundSignal = existingSignal;
		if (soundSignal == null) {
			soundSignal = dataAccess.createSoundSignal();
		}

		soundSignal.setSoundSignalPurpose(purpose);
		applySoundSignalSettings(soundSignal);

		// Filter 12+ old signals
		switch (context.getProjectOrNull().getOperatingType()) {

			case ALPHA:
			case AMI:
				// Example: a prepare time of 01:00 gives a limit of 13:00. A measurement starting
				// at 14:00 is after that limit, so the list is dropped.
				DT maxOldTime = extendedArithmetic.addHours(soundSignal.getPrepareTime(), 12);
				DT measTime = signal.getMeasStartTime();
				if (extendedArithmetic.isBefore(maxOldTime, measTime)) {
					log.warn("For logger [{}], the sound signal's prepare time [{}] is more than twelve"
							+ " hours before the measurement start time [{}] - ignoring this sound signal "
							+ "as it is assumed to belong to a previous day's measurement", context.getLogger().getSerialNo(), soundSignal.getPrepareTime(),
							measTime);
					return;
				}
			break;

			default:
			break;
		}

		if (existingSignal == null) {
			soundSignal.setMeasurement(signal);
		}

		if (chunkList.size() > 0) {
			List<SignalBlock<DT>> blockList = new ArrayList<>();
			// Existing blocks are cleared so that a re-import replaces the recording instead of
			// appending to it.
			soundSignal.clearSignalBlocks();

			for (int i = 0; i < chunkList.size(); i++) {
				C rec = chunkList.get(i);
				// Blocks are created for this recording in chunk order, so block i mirrors chunk
				// i.
				blockList.add(i, dataAccess.createSignalMeasBlock(soundSignal));
				copyChunkRecord(rec, blockList.get(i));
			}

			// The recording's start is the first block's time, which is also reported to the
			// context.
			DT measStartTime = blockList.get(0).getMeasStartTime();
			context.recordMeasStartTime(measStartTime);
			soundSignal.setMeasStartTime(measStartTime);

			int totalSamples = 0;

			for (int i = 0; i < blockList.size(); i++) {
				SignalBlock<DT> dataBlock = blockList.get(i);
				totalSamples += dataBlock.getValueCount();
			}

			// The duration in whole seconds is total samples divided by the sampling rate,
			// truncated: 44,100 samples at 8,000 per second give 5. By Java's double-to-int
			// conversion, a rate of zero gives Integer.MAX_VALUE when there are samples and 0 when
			// there are none.
			soundSignal.setMeasDuration((int) ((double) totalSamples / soundSignal.getSamplingRate()));

			context.getSource().getStreamAccess().saveSoundSignal(soundSignal, blockList);
			// The counter only grows when a recording was actually saved.
			context.incrementSoundSignals();

		} else {
			log.warn("Imported sound signal ID [{}] for [{}] contains no recording data... skipping import.", soundSignal.getId(), soundSignal.getMeasStartTime());
		}
	}

	/**
	 * Copies the recording settings held in the context, so they must be current for this logger
	 * before the list is imported.
	 */
	private void applySoundSignalSettings(SignalRecording<DT> signal) {
		signal.setPrepareClockSyncTime(context.getLsPrepareClockSyncTime());
		signal.setPrepareTime(context.getLsPrepareTime());
		signal.setPrepareTimeDiff(context.getLsPrepareTimeDiff());
		signal.setReadClockSyncTime(context.getLsReadClockSyncTime());
		signal.setReadTime(context.getLsReadTime());
		signal.setReadTimeDiff(context.getLsReadTimeDiff());
		signal.setSamplingRate(context.getLsSamplingRate());
		signal.setSoundSignalType(SoundCodec.fromCode(context.getLsSignalTypeCode()));
		signal.setSoundSignalPurpose(SoundPurpose.fromCode(context.getLsPurposeCode()));
		signal.setMinAmpLvl(context.getLsMinAmpLevel());
	}

	/**
	 * Copies the time, measurement delay and payload of one chunk into its signal block. A chunk
	 * with no time aborts the whole import with an exception.
	 */
	private void copyChunkRecord(C chunk, SignalBlock<DT> signalBlock) {
		DT recordTime = chunk.measStartTime;

		if (recordTime == null) {
			throw new NullPointerException("Found null measTime in sound recording chunk (LB)");
		}

		signalBlock.setMeasStartTime(recordTime);
		signalBlock.setMeasDelay(chunk.measDelay);
		signalBlock.setData(chunk.payload);
	}
}
