/*
 * Writes decoded logger sound blocks as PCM WAV files into a "WAV" folder under the app downloads
 * directory. exportSignal writes each block of one signal to a mono file named from the block's
 * start time, the logger index and the block number. correlateSignals follows a signal correlation
 * through the database to two sound signals, their measurements, deployments and loggers. For each
 * block pair it computes a sample shift and writes a stereo file with both channels aligned.
 * Missing rows are logged and yield null, while missing device ids, mismatched codecs or
 * mismatched sampling rates throw IllegalArgumentException.
 */
package eu.alvavan.common.android.io.wav;

import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.db.Measurement;
import eu.alvavan.common.android.model.db.SignalMeasBlock;
import eu.alvavan.common.android.model.db.SoundSignal;
import eu.alvavan.common.android.model.db.dao.impl.LoggerDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.LoggerDeploymentDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.LoggerMeasurementDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.SoundSignalDaoImpl;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.util.AppUtils;
import eu.alvavan.common.wave.WaveEncoding;
import eu.alvavan.common.wave.WaveFile;
import eu.alvavan.common.wave.WaveFormat;
import eu.alvavan.common.wave.SampleWriter;
import eu.alvavan.common.correlation2.CorrelationUtils;
import eu.alvavan.common.sensor.logger.Logger2;
import eu.alvavan.common.sensor.logger.deployment.SignalCorrelation;
import eu.alvavan.common.sensor.logger.signal.SignalBlock;
import eu.alvavan.common.sensor.logger.signal.SignalRecording;
import eu.alvavan.common.sound.SoundCodec;
import eu.alvavan.common.datetime.DateTimeType;
import eu.alvavan.common.spectrum.ArrayMath;
import eu.alvavan.common.units.UnitFormatter;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WavExporter {

	private static final Logger log = LoggerFactory.getLogger(WavExporter.class);

	/**
	 * Saves all signalBlocks of a SoundSignal into WAV files.
	 */
	public static void exportSignal(SoundSignal ss, int loggerIndex) {
		SignalMeasBlock[] sigBlocks = ss.getSignalBlocks();
		// PCM_24BIT and ADPCM_6BIT are written with 24 bits, every other codec with 16.
		int bps1 = (ss.getSoundSignalType() == SoundCodec.PCM_24BIT) ? 24 : 16;
		bps1 = (ss.getSoundSignalType() == SoundCodec.ADPCM_6BIT) ? 24 : bps1;
		int samplingRate = (int) Math.round(ss.getSamplingRate());
		// Only HIGH_COMPR passes a scale factor of 1000 to the writer; all other codecs pass 1.
		int scalefactor = (ss.getSoundSignalType() == SoundCodec.HIGH_COMPR) ? 1000 : 1;
		// Starts as null so the first saveBlock resolves the directory; each call returns it for
		// reuse by the next block, named "_B0", "_B1" and so on.
		File path = null;
		for (int i = 0; i < sigBlocks.length; i++) {
			SignalMeasBlock smb = sigBlocks[i];
			path = saveBlock(smb.decodeValues(), samplingRate, bps1, scalefactor, path, smb.getMeasStartTime(),
					loggerIndex, "_B" + i);
		}
	}

	/**
	 * Returns the directory, not the file, so callers can pass it back in; if the directory does
	 * not exist, the block is skipped without notice.
	 */
	public static File saveBlock(final int[] samples, int samplingRate, int bps1, int scaleFactor, File path,
			Date date, int loggerIndex, String appendix) {
		if (path == null) {
			path = getWavDirectory();
		}
		// Colons become dots and every ".000" is removed, so a time part 12:30:05.000 turns into
		// 12.30.05, then "_Logger3_B0" is appended.
		String fileName = UnitFormatter.getInstance().formatTimestamp(date).replace(':', '.').replace(".000", "")
				+ "_Logger" + loggerIndex + appendix;
		File file = resolveWavFile(fileName, path);
		if (file != null) {
			writeWav(samples, file, samplingRate, bps1, scaleFactor);
		}
		return path;
	}

	private static void writeWav(final int[] samples, File file, int samplingRate, int bitsPerSample,
			int scaleFactor) {
		try (WaveFile wave = new WaveFile(file, new WaveFormat(WaveEncoding.PCM, samplingRate, bitsPerSample, 1));
				SampleWriter writer = wave.openWriter()) {
			// The writer is closed before the wave file; an IOException is only logged, and the
			// caller is not told.
			writer.writeMono(samples, scaleFactor);
			final String message = file.getName() + " is saved in " + file.getParent();
			if (file.exists()) {
				log.info(message);
			}
		} catch (IOException e) {
			log.error("Error saving file" + e.getMessage());
		}
	}

	private static File getWavDirectory() {
		File file = new File(AppUtils.getDownloadsDirectory(), "WAV");
		// A failed mkdirs is only logged; the missing directory then makes resolveWavFile return
		// null.
		if (!file.exists() && !file.mkdirs()) {
			log.error("could not create {}", file);
		}
		return file;
	}

	private static File resolveWavFile(String fileName, File path) {
		File file = null;
		if (path.exists()) {
			file = new File(path, fileName + ".wav");
			// WaveFile appends to an existing file, so an earlier export of that name goes first.
			file.delete();
		}
		return file;
	}

	/**
	 * Saves all signalBlocks of a signal correlation into stereo WAV files.
	 */
	public static String correlateSignals(SignalCorrelation sc, boolean meanVar) {
		SoundSignalDaoImpl ssDao = SelectionModel.getDatabaseManager().getDb().getSoundSignalDao();
		int ssid1 = sc.getSoundSignalId1();
		int ssid2 = sc.getSoundSignalId2();
		SoundSignal ss1 = ssDao.queryForId(ssid1);
		SoundSignal ss2 = ssDao.queryForId(ssid2);

		if (ss1 == null) {
			log.error("Id not found {}", ssid1);
			return null;
		} else if (ss2 == null) {
			log.error("Id not found {}", ssid2);
			return null;
		}

		int mid1 = ss1.getMeasurementId();
		int mid2 = ss2.getMeasurementId();
		LoggerMeasurementDaoImpl mDao = SelectionModel.getDatabaseManager().getDb().getMeasurementDao();
		Measurement m1 = mDao.queryForId(mid1);
		Measurement m2 = mDao.queryForId(mid2);
		if (m1 == null) {
			log.error("Id not found {}", mid1);
			return null;
		} else if (m2 == null) {
			log.error("Id not found {}", mid2);
			return null;
		}

		LoggerDeploymentDaoImpl ldDao = SelectionModel.getDatabaseManager().getDb().getLoggerDeploymentDao();
		int mdid1 = m1.getDeploymentId();
		int mdid2 = m2.getDeploymentId();
		LoggerDeployment ld1 = ldDao.queryForId(mdid1);
		LoggerDeployment ld2 = ldDao.queryForId(mdid2);
		if (ld1 == null) {
			log.error("Id not found {}", mdid1);
			return null;
		} else if (ld2 == null) {
			log.error("Id not found {}", mdid2);
			return null;
		}

		LoggerDaoImpl lDao = SelectionModel.getDatabaseManager().getDb().getLoggerDao();
		Integer lid1 = ld1.getDeviceId();
		Integer lid2 = ld2.getDeviceId();
		// Unlike the other lookups, a deployment without a device id throws instead of returning
		// null.
		if (lid1 == null || lid2 == null) {
			throw new IllegalArgumentException();
		}

		@SuppressWarnings("unchecked")
		Logger2<Date, Date> l1 = lDao.queryForId(lid1);
		@SuppressWarnings("unchecked")
		Logger2<Date, Date> l2 = lDao.queryForId(lid2);

		if (l1 == null) {
			log.error("Id not found {}", lid1);
			return null;
		} else if (l2 == null) {
			log.error("Id not found {}", lid2);
			return null;
		}

		// Determine the time difference
		DateTimeType dtt = SelectionModel.getInstance().getDataRepository().getDateTimeType();
		// The result is passed unchanged to the shift computation of every block.
		boolean absTime = CorrelationUtils.isSynchronized(ss1, ss2, dtt);
		String path = null;
		SignalMeasBlock[] sigBlocks1 = ss1.getSignalBlocks();
		SignalMeasBlock[] sigBlocks2 = ss2.getSignalBlocks();
		// Only as many block pairs as the shorter signal has are written; the extra blocks of the
		// longer signal are dropped.
		int numBlocks = Math.min(sigBlocks1.length, sigBlocks2.length);
		for (int i = 0; i <= numBlocks - 1; i++) {
			int sampleShift = CorrelationUtils.computeSampleShift(ss1, ss2, sigBlocks1, sigBlocks2, i, absTime, dtt);
			// Each block overwrites path, so after the loop it holds the last block's file, or
			// null if that block was skipped.
			path = saveCorrelatedBlock(sigBlocks1[i], sigBlocks2[i], sampleShift, l1, l2, ss1.getMeasStartTime(), i,
					ss1, ss2, meanVar);
		}

		// For example, "…_B2.wav" loses its last five characters "2.wav" and becomes "…_B*.wav".
		if ((numBlocks > 1) && path != null && path.length() > 5) { // wildcard over the block files
			path = path.substring(0, path.length() - 5) + "*.wav";
		}
		return path;
	}

	private static String saveCorrelatedBlock(SignalBlock sb1, SignalBlock sb2, int sampleShift,
			Logger2<?, ?> logger1, Logger2<?, ?> logger2, Date startTime, int index, SignalRecording ss1,
			SignalRecording ss2, boolean meanVar) {

		// create array and fill
		int[] arr1 = sb1.decodeValues();
		int[] arr2 = sb2.decodeValues();
		int[] w1;
		int[] w2;
		// Pads instead of cutting: both channels get length maxNA + |shift|, and the delayed
		// channel's leading gap and the other channel's tail are filled with its rounded mean.
		if (meanVar) {
			final int mean1 = (int) Math.round(ArrayMath.meanInts(arr1, 0, arr1.length));
			final int mean2 = (int) Math.round(ArrayMath.meanInts(arr2, 0, arr2.length));
			final int maxNA = Math.max(arr1.length, arr2.length);
			w1 = new int[maxNA + Math.abs(sampleShift)];
			w2 = new int[maxNA + Math.abs(sampleShift)];
			// A negative shift delays channel 2; e.g. with 100 samples each and shift -3, w2[0..2]
			// hold mean2 and arr2 fills w2[3..102].
			if (sampleShift < 0) {
				// shift f2 by sampleshift
				System.arraycopy(arr1, 0, w1, 0, arr1.length);
				for (int i = arr1.length; i < w1.length; i++) {
					w1[i] = mean1;
				}
				System.arraycopy(arr2, 0, w2, -sampleShift, arr2.length);
				for (int i = 0; i < -sampleShift; i++) {
					w2[i] = mean2;
				}
			} else {
				// shift f1 by sampleshift
				System.arraycopy(arr1, 0, w1, sampleShift, arr1.length);
				for (int i = 0; i < sampleShift; i++) {
					w1[i] = mean1;
				}
				System.arraycopy(arr2, 0, w2, 0, arr2.length);
				for (int i = arr2.length; i < w2.length; i++) {
					w2[i] = mean2;
				}
			}
		} else {
			// drop the first 25 samples and align both channels by the shift
			final int maxNA = Math.max(arr1.length, arr2.length);
			// With 1000 samples each and shift 10, both channels get 965 samples: arr1[25..989]
			// and arr2[35..999]. Both arrays need more than |shift| + 25 samples for these copies.
			w1 = new int[maxNA - Math.abs(sampleShift) - 25];
			w2 = new int[maxNA - Math.abs(sampleShift) - 25];
			if (sampleShift < 0) {
				System.arraycopy(arr1, -sampleShift + 25, w1, 0, arr1.length + sampleShift - 25);
				System.arraycopy(arr2, 25, w2, 0, arr2.length + sampleShift - 25);
			} else {
				System.arraycopy(arr1, 25, w1, 0, arr1.length - sampleShift - 25);
				System.arraycopy(arr2, sampleShift + 25, w2, 0, arr2.length - sampleShift - 25);
			}
		}

		// Correlated files always go to the WAV directory.
		File path = getWavDirectory();
		String fileName = UnitFormatter.getInstance().formatTimestamp(startTime).replace(':', '.').replace(".000", "")
				+ "_" + logger1.getSerialNo() + "-" + logger2.getSerialNo() + "_B" + index;
		File file = resolveWavFile(fileName, path);
		// A null file means the directory does not exist; the block is then skipped and null
		// returned.
		if (file == null) {
			log.error("could not resolve {} in {}", fileName, path);
			return null;
		}

		int bps1;
		// These checks run after resolveWavFile has already deleted any earlier file of that name.
		if (ss1.getSoundSignalType() != ss2.getSoundSignalType()) {
			log.error("soundfiles have different signal types");
			throw new IllegalArgumentException();
		}
		bps1 = (ss1.getSoundSignalType() == SoundCodec.PCM_24BIT) ? 24 : 16;
		bps1 = (ss1.getSoundSignalType() == SoundCodec.ADPCM_6BIT) ? 24 : bps1;
		// Sampling rates must be exactly equal before rounding.
		if (ss1.getSamplingRate() != ss2.getSamplingRate()) {
			throw new IllegalArgumentException();
		}
		final int samplingRate = (int) Math.round(ss1.getSamplingRate());
		// construct a PCM wave file
		try (WaveFile wave = new WaveFile(file, new WaveFormat(WaveEncoding.PCM, samplingRate, bps1, 2));
				SampleWriter writer = wave.openWriter()) {
			// Channel 1 holds the first signal and channel 2 the second, after alignment.
			writer.writeStereo(w1, w2);
			final String message = file.getName() + " is saved in " + file.getParent() + " delay=" + sampleShift
					+ " samples";
			if (file.exists()) {
				log.info(message);
			}
		} catch (IOException e) {
			log.error("Error saving file" + e.getMessage());
		}
		// The path is returned even if writing failed with an IOException.
		return file.getPath();
	}

}
