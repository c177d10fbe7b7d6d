/*
 * Correlates the sound recordings of two loggers to estimate the delay of a common signal between
 * them, working in the time domain or the frequency domain. The constructor puts the loggers in
 * order, looks up both recordings and picks the domain. run then optionally loads samples from a
 * two-channel WAV file, validates the pair, and derives the pipe path, distance and delay search
 * window with computeDelays. It then decides whether the loggers are synchronised and runs the
 * chosen correlation. Results stay in instance fields for the getters. Failures become listener
 * abort messages, and three static counters track runs across all instances.
 */
package eu.alvavan.common.correlation2;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import eu.alvavan.common.collect.SynchronizedList;
import eu.alvavan.common.curve.ArraySeries;
import eu.alvavan.common.curve.ComplexCurve;
import eu.alvavan.common.curve.Curve;
import eu.alvavan.common.curve.DataCurve;
import eu.alvavan.common.data.repository.ChartAccess;
import eu.alvavan.common.data.repository.MeasurementAccess;
import eu.alvavan.common.data.repository.StreamAccess;
import eu.alvavan.common.datetime.DateTimeType;
import eu.alvavan.common.f.error.DetailedException;
import eu.alvavan.common.data.access.DataFactory;
import eu.alvavan.common.data.access.PartitionSource;
import eu.alvavan.common.geo.GeoCoord;
import eu.alvavan.common.geo.util.GeoCalculator;
import eu.alvavan.common.roi.FrameCorrelationBank;
import eu.alvavan.common.signal.ArrayAligner;
import eu.alvavan.common.signal.filter.AdaptiveFilter;
import eu.alvavan.common.wave.SampleReader;
import eu.alvavan.common.wave.WaveFile;
import eu.alvavan.common.spectrum.Range;
import eu.alvavan.common.correlation.CorrelationMode;
import eu.alvavan.common.data.entity.OperatingType;
import eu.alvavan.common.pipenetwork.Pipe;
import eu.alvavan.common.sound2.PipeInfo;
import eu.alvavan.common.leak.pipe.PipeSegmentUtils;
import eu.alvavan.common.sensor.logger.deployment.SignalCorrelation;
import eu.alvavan.common.sensor.logger.signal.SignalBlock;
import eu.alvavan.common.sensor.logger.signal.SignalRecording;
import eu.alvavan.common.data.project.filter.SpectrumFilter;
import eu.alvavan.common.timing.StopWatch;
import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Correlate the two supplied signals.
 *
 * <p>All settings have to be provided to the constructor. After this class has executed, the results
 * can be acquired through getters such as
 * {@link #getCorrelationSpectrum()}.</p>
 *
 * <p>
 * Depending on {@link AlignmentMode} the correlation is done in time or frequency domain.
 * If the name of the {@link CorrelationSettings} is not null it is the path of a WAV file with two channels
 * that is read before correlating.
 * </p>
 */
public class CorrelationRunnable2<DA, DT> implements Runnable {
	private static final Logger log = LoggerFactory.getLogger(CorrelationRunnable2.class);
	/**
	 * Process-wide counters shared by every instance and thread: run increments the started count,
	 * notifyAborted and notifyCompleted increment the other two, and the values appear only in
	 * debug logs.
	 */
	private static final AtomicInteger runnablesStartedCount = new AtomicInteger(0);
	private static final AtomicInteger runnablesAbortedCount = new AtomicInteger(0);
	private static final AtomicInteger runnablesCompletedCount = new AtomicInteger(0);

	/**
	 * Created lazily on first use: MANUAL mode for the time domain, BEST mode for the frequency
	 * domain, NONE mode in calcFullSpectrum; once set, every later call reuses it.
	 */
	private CorrelationCalculator<DT> filterBank;
	protected final DataFactory<DA, DT, ?> dataFactory;
	/**
	 * Handed to the time-domain correlation and used as the shape argument when updateFilterCache
	 * rebuilds the band filter window.
	 */
	private double kaiserBeta;
	private final DateTimeType<DA, DT, ?> dateTimeType;
	private MeasurementAccess<?,?> measurementAccess;
	private final DataCurve timeSeriesTemplate;
	/**
	 * The constructor tolerates null here, but run, computeDelays and both correlation paths
	 * dereference it, so it must be non-null before run executes.
	 */
	private CorrelationSettings settings;
	private final SignalRecording<DT> firstSignal;
	private final SignalRecording<DT> secondSignal;

	private final LoggerInfo<DT> firstLogger;
	private final LoggerInfo<DT> secondLogger;
	/**
	 * Returned by getResult and passed into the frequency-domain correlation.
	 */
	private CorrelationEnvironment<DT> resultHolder;

	/** Calculated delay value in seconds */
	private double delayResult;
	/**
	 * Delta of the cross spectrum at the correlation peak; set only by the frequency-domain path.
	 */
	private double peakDelay;
	/**
	 * Total length of the pipe segments when a path is known, otherwise the straight-line distance
	 * between the two logger coordinates.
	 */
	private double loggerDistance;
	private PipeInfo loggerConnection;
	/**
	 * After computeDelays this holds either the pipe path between the deployments or one synthetic
	 * segment built from the settings pipe.
	 */
	private List<? extends Pipe<?>> pipeSegments = null;
	/**
	 * True when both recordings share one time base; forced true for the ALPHA operating type and
	 * otherwise decided from the recordings.
	 */
	private boolean isOneSync;
	/**
	 * When set, computeDelays takes the path from this source, overriding any segments found
	 * earlier.
	 */
	private PartitionSource<? extends Pipe<?>> pipeSource;
	/**
	 * Largest delay in seconds searched by the correlation; computed in computeDelays and raised
	 * to minDelayRange in run when it is smaller.
	 */
	private double maxDelayRange;
	private double minDelayRange;
	/**
	 * Average sound velocity along the path, or the settings pipe velocity for a synthetic
	 * segment; passed to the frequency-domain correlation.
	 */
	private double soundVelocity;

	/**
	 * Notified from notifyAborted and notifyCompleted by iterating over the array that toArray
	 * returns at notification time.
	 */
	private SynchronizedList<CorrelationListener> listeners = new SynchronizedList<CorrelationListener>();
	/**
	 * Band filter reused across runs while it still matches the sampling rate and frequency band
	 * of the settings.
	 */
	private CorrelationFilter filterCache;

	/**
	 * Index of the largest absolute value in correlationSpectrum; both correlation paths set it,
	 * and run reads it for the result log.
	 */
	private int peakIndex;


	/**
	 * Decided once in the constructor from the alignment mode and never changed by run.
	 */
	private boolean useTimeDomain = true;
	/**
	 * Delays in seconds around which the time-domain correlation curve is zeroed, each over a half
	 * width of maskWidth.
	 */
	private final List<Double> blankedTimes = new ArrayList<Double>();
	/** Half width in seconds of the range blanked around each blanked time */
	private double maskWidth;
	/**
	 * When true, validateSignals also rejects recordings whose read times are a day or more apart.
	 */
	private boolean checkReadTime = true;
	private boolean alwaysFrequency = false;
	/**
	 * When false, run rejects two loggers whose straight-line distance is exactly zero.
	 */
	private boolean allowIdenticalPositions = false;
	/**
	 * Passed unchanged to the time-domain correlation and to both WaveletCorrelator instances.
	 */
	private IndexMapper indexMapper;
	/**
	 * Transform size handed only to the time-domain correlation.
	 */
	private int fftSize = 8192;
	private boolean useWindow = false;
	/**
	 * Selects alignArrays over padArrays when block samples are shifted in the frequency-domain
	 * path.
	 */
	private boolean alignmentEnabled = false;
	/**
	 * Built only by the frequency-domain path; calcFullSpectrum and getCrossSpectra read it
	 * afterwards.
	 */
	private FrameCorrelationBank crossSpectra = null;
	private DataCurve spectrum1;
	private DataCurve spectrum2;
	private DataCurve spectrum;
	private DataCurve correlationSpectrum;



	/**
	 * Holds a band filter window together with the rate and band it was built for, so
	 * updateFilterCache can tell whether it still fits.
	 */
	public static class CorrelationFilter {
		private final double lowBound;
		private final double highBound;
		private final double sampleRate;
		/**
		 * Package-visible so correlateTimeDomain can read the coefficients directly.
		 */
		float[] window;

		/**
		 * Create filter and copy minFrequency and maxFrequency frequency
		 * @see #CorrelationFilter(Range, double, double)
		 */
		public CorrelationFilter(Range range, double sampleRate) {
			this(range, sampleRate, 6.764);
		}

		/**
		 *
		 * Low pass filter getting maxFrequency Frequency and high pass filter getting
		 * minFrequency Frequency
		 *
		 * @param range Spectrum range requirements
		 * @param sampleRate The logger SampleRate
		 * @param bessel bessel variable
		 */
		public CorrelationFilter(Range range, double sampleRate, double bessel) {
			lowBound = range.getStart();
			highBound = range.getEnd();
			this.sampleRate = sampleRate;
			// The coefficients come from the correlation3 calculator for this exact range, rate
			// and shape parameter.
			window = eu.alvavan.common.correlation3.CorrelationCalculator.createFilterCoefficients(range, sampleRate, bessel);
		}

		/**
		 * Returns true at once when neither frequency limit is set and no window exists. Otherwise
		 * it rebuilds the range exactly as buildRange does, so a filter made for 0 to 4000 Hz at
		 * 8000 Hz matches settings without limits at that rate.
		 */
		public boolean matchesSettings(CorrelationSettings settings, double sampleRate) {
			if ((settings.getMinFrequency() == null)
					&& (settings.getMaxFrequency() == null)
					&& (window == null)) {
				return true;
			}
			Range range = buildRange(settings, sampleRate);
			// Doubles are compared exactly, so any change in the rate or either bound reports a
			// mismatch and forces a rebuild.
			return sampleRate != this.sampleRate || lowBound != range.getStart() || highBound != range.getEnd() ? false : true;
		}
	}


	/**
	 * Lets callers remap spectrum indices for a sample rate; an instance is passed through to both
	 * correlation paths.
	 */
	public static interface IndexMapper {
		/**
		 * Map spectrum indices for the given sample rate
		 * @param indices spectrum indices
		 * @param sampleRate sample rate
		 * @return mapped indices
		 */
		int[] mapIndices(int[] indices, double sampleRate);
	}

	/**
	 * Both recordings are looked up here, so a missing signal fails construction with
	 * NullPointerException before run is ever called.
	 */
	public CorrelationRunnable2(DataFactory<DA, DT, ?> dataFactory, double kaiserBeta,
			LoggerInfo<DT> logger1, LoggerInfo<DT> logger2, DataCurve timeSeriesTemplate,
			CorrelationSettings correlationSettings, boolean stableOrder) {
		this.dataFactory = dataFactory;
		this.kaiserBeta = kaiserBeta;
		this.dateTimeType = dataFactory.getDateTimeType();
		this.measurementAccess = dataFactory.getMeasurementAccess();

		// swap the loggers so that the one with the lower serial number comes first
		if (stableOrder && logger1.getSerialNo() > logger2.getSerialNo()) {
			LoggerInfo<DT> t = logger2;
			logger2 = logger1;
			logger1 = t;
		}

		this.firstLogger = logger1;
		this.secondLogger = logger2;
		this.timeSeriesTemplate = timeSeriesTemplate;
		this.settings = correlationSettings;

		final StreamAccess<DA, DT, ?> streamAccess = dataFactory.getStreamAccess();

		// The lookup uses the loggers after any swap, so firstSignal always belongs to
		// firstLogger.
		this.firstSignal = logger1.lookupIn(streamAccess);
		this.secondSignal = logger2.lookupIn(streamAccess);
		if (firstSignal == null) throw new NullPointerException("Sound signal with ID [" + logger1.getSoundSignalId() + "] not found!");
		if (secondSignal == null) throw new NullPointerException("Sound signal with ID [" + logger2.getSoundSignalId() + "] not found!");

		// Null settings select AUTO. AUTO picks the frequency domain only when isNeitherHighCompr
		// reports true for the pair, and the time domain otherwise.
		switch (correlationSettings == null ? AlignmentMode.AUTO : correlationSettings.getMode()) {
			case AUTO:
				useTimeDomain = !SignalCorrelation.isNeitherHighCompr(firstSignal, secondSignal);
				break;
			case FREQUENCY:
				useTimeDomain = false;
				break;
			case TIME:
				useTimeDomain = true;
				break;
		}
	}

	/**
	 * Swaps the loggers into the order of their serial numbers.
	 */
	public CorrelationRunnable2(DataFactory<DA, DT, ?> dataFactory,
			double kaiserBeta, LoggerInfo<DT> logger1, LoggerInfo<DT> logger2,
			DataCurve timeSeriesTemplate, CorrelationSettings correlationSettings) {
		// Passes stableOrder as true, so the pair is always ordered by serial number.
		this(dataFactory, kaiserBeta, logger1, logger2, timeSeriesTemplate, correlationSettings, true);
	}

	public static Range buildRange(CorrelationSettings settings, double sampleRate) {
		// A null result makes updateFilterCache keep its current filter.
		if (settings == null) {
			return null;
		}

		// A missing minimum frequency defaults to 0 Hz and a missing maximum to half the sample rate; at
		// 8000 Hz the range is 0 to 4000 Hz.
		double start = settings.getMinFrequency() != null ? settings.getMinFrequency() : 0.0;
		double end = settings.getMaxFrequency() != null ? settings.getMaxFrequency() : sampleRate / 2.0;

		return new Range(start, end);
	}

	/** Retains filter and apply it during spectrum filter stage, instead of creating new one */
	public void setFilter(CorrelationFilter filter) {
		// A filter set here is replaced by updateFilterCache whenever it no longer matches the
		// settings and the first signal's sampling rate.
		this.filterCache = filter;
	}

	public CorrelationEnvironment<DT> getResult() {
		return resultHolder;
	}

	@Override
	public void run() {
		try {
			int started = runnablesStartedCount.incrementAndGet();
			log.debug("runnablesStarted [{}]", started);

			StopWatch swatch = new StopWatch();
			swatch.start();

			// Both rows stay null unless a WAV file is named; the rows go to the WaveletCorrelator
			// of the matching signal.
			double samplesSw1[][] = new double[2][];

			if (settings.getName() != null) {
				samplesSw1 = readWavFiles(firstSignal, secondSignal, settings.getName(), 1);
			}

			validateSignals(firstSignal, secondSignal);

			// calculate the maximum range of delay from which the cross correlation will be done
			GeoCoord logger1LatLon = loadFirstLogger();
			GeoCoord logger2LatLon = loadSecondLogger();

			// Uses the straight-line distance, before any pipe path is considered, so identical
			// coordinates are rejected even when a pipe connection exists.
			if (!allowIdenticalPositions && GeoCalculator.distance(logger1LatLon, logger2LatLon) == 0) {
				throw new DetailedException("Loggers deployed one above the other (missing coordinates?)", "Loggers deployed one above the other (missing coordinates?)");
			}

			computeDelays(logger1LatLon, logger2LatLon);


			// minDelayRange acts as a floor on the search window.
			if (minDelayRange > maxDelayRange) {
				maxDelayRange = minDelayRange;
			}


			if ((settings.getOperatingType() != null) && (settings.getOperatingType() == OperatingType.ALPHA)) {
				isOneSync = true;
			} else {
				isOneSync = CorrelationUtils.isSynchronized(firstSignal, secondSignal, getDateTimeType());
			}

			if (useTimeDomain) {
				delayResult = correlateTimeDomain(this.maxDelayRange);
			} else {
				delayResult = correlateFrequencyDomain(samplesSw1, this.maxDelayRange);
			}

			swatch.lap();

			// The pattern prints values like 0.00125 as 1.25E-3 to keep the log line short.
			DecimalFormat fmt = new DecimalFormat("0.##E0");
			// Reads correlationSpectrum at peakIndex, so whichever correlation path ran must have
			// set both.
			log.debug("Correlated loggers ser# {}-{} in {}ms; max={} at dt={}s (index {}) dtRange={} isOneSync={} delay={}s",
					firstLogger.getSerialNo(), secondLogger.getSerialNo(), swatch.total(),
					fmt.format(Math.abs(correlationSpectrum.valueAt(peakIndex))),
					fmt.format(correlationSpectrum.positionAt(peakIndex)), peakIndex,
					fmt.format(this.maxDelayRange), isOneSync, fmt.format(delayResult));

		} catch (DetailedException e) {
			// Expected failures are logged at info level, and listeners receive the exception's
			// user-facing detail text.
			log.info("CalculationException when correlating loggers [" + firstLogger.getSerialNo() + "] and [" +
				secondLogger.getSerialNo() + "]: " + e.getClass().getName() + ": " + e.getMessage());

			notifyAborted(e.getDetail());
		} catch (RuntimeException e) {
			// Unexpected failures are logged with their full stack trace, and listeners get only a
			// generic message.
			StringWriter trace = new StringWriter();
			e.printStackTrace(new PrintWriter(trace));
			final String startTime = this.firstSignal == null ? "unknown" : ("" + this.firstSignal.getMeasStartTime());

			log.error("RuntimeException when correlating loggers " + firstLogger.getSerialNo() + " and " +
				secondLogger.getSerialNo() + " on " + startTime + ": " + e.getClass().getName() + ": " + e.getMessage() + ": " + trace.toString());

			notifyAborted("Internal error occurred while calculating correlation.");
		}
	}

	/**
	 * Location of the first logger; subclasses may override.
	 */
	protected GeoCoord loadFirstLogger() {
		return GeoCoord.fromGeoPoint(firstLogger);
	}

	/**
	 * Location of the second logger; subclasses may override.
	 */
	protected GeoCoord loadSecondLogger() {
		return GeoCoord.fromGeoPoint(secondLogger);
	}

	/**
	 * Uses the first signal's sampling rate for both matching and building, so the second signal's
	 * rate plays no part in the filter.
	 */
	private void updateFilterCache(Range range) {
		if (range == null) {
			return;
		}
		// The filter is rebuilt only when there is none cached or its rate or bounds differ.
		// kaiserBeta is passed as the third constructor argument.
		if (filterCache == null || !filterCache.matchesSettings(settings, firstSignal.getSamplingRate())) {
			filterCache = new CorrelationFilter(range, firstSignal.getSamplingRate(), kaiserBeta);
		}
	}

	/**
	 * Works out the path, distance, delay window and velocity. With no known path, distance 100,
	 * settings pipe length 500 and velocity 1000: extended = min(300, 500) = 300, window = 2 * 300
	 * / 1000 * 1.2 = 0.72 s. With a path whose travel time is 0.1 s, the window is 1.2 * 2 * 0.1 =
	 * 0.24 s.
	 */
	private void computeDelays(GeoCoord logger1LatLon, GeoCoord logger2LatLon) throws DetailedException {

		final ChartAccess<DT> chartAccess = dataFactory.getChartAccess();
		final int firstDeploymentId = firstLogger.getDeploymentId();
		final int secondDeploymentId = secondLogger.getDeploymentId();

		// The chart connection is queried only when neither segments nor a source were supplied
		// beforehand.
		if (this.pipeSegments == null && this.pipeSource == null) {
			this.loggerConnection = chartAccess.getLoggerConnection(firstDeploymentId, secondDeploymentId);

			if (this.loggerConnection != null) {
				// Copied into a new list so that later changes to this field do not touch the list
				// returned by chart access.
				this.pipeSegments = new ArrayList<Pipe<?>>(chartAccess.getSegmentsForConnection(loggerConnection.getId().intValue()));
			}
		}

		if (this.pipeSource != null) {
			this.pipeSegments = PipeSegmentUtils.findLastNonEmptyPath(this.pipeSource, firstDeploymentId, secondDeploymentId);
		}

		if (this.pipeSegments == null) {
			this.loggerDistance = GeoCalculator.distance(logger1LatLon, logger2LatLon);
		} else {
			this.loggerDistance = PipeSegmentUtils.getTotalLength(this.pipeSegments);
		}

		final Pipe<?> pipeSettings = settings.getPipe();
		double pipeLengthSettings = pipeSettings.getPipeLength();

		// Manual mode skips the distance limit, so a pair 600 apart on a 500 setting still
		// correlates.
		if ((this.loggerDistance > pipeLengthSettings) && !settings.isManualMode()) {
			throw new DetailedException("loggers too far to get a correlation because of sound damping",
				"Loggers too far apart");
		}

		if (this.pipeSegments == null) {
			// The synthetic segment joins new nodes at both logger positions and copies diameter,
			// material and velocity from the settings pipe, with its length set to the measured
			// distance.
			final Pipe<DT> e = chartAccess.createSegment(chartAccess.createNode(logger1LatLon, null),
					chartAccess.createNode(logger2LatLon, null), null);
			e.setDiameterMm(pipeSettings.getDiameterMm());
			e.setMaterial(pipeSettings.getMaterial());
			e.setSoundVelocity(pipeSettings.getSoundVelocity());

			e.setPipeLength(this.loggerDistance);
			pipeSegments = Collections.singletonList(e);

			double extended = Math.min(this.loggerDistance * 3.0, pipeLengthSettings);

			// This assumes SoundVelocity == {customSettings.getPipe().getSoundVelocity()}
			soundVelocity = pipeSettings.getSoundVelocity();
			maxDelayRange = 2.0 * extended / soundVelocity;
			maxDelayRange *= 1.2;  // adding a 20% margin

			// The floor is 50 sample periods; at 8000 Hz that is 50 / 8000 = 0.00625 s.
			double minimumFrameWindowLength = 1/firstSignal.getSamplingRate()*50;
			if (maxDelayRange < minimumFrameWindowLength) maxDelayRange = minimumFrameWindowLength;
		} else {
			final double totalTravelTime = PipeSegmentUtils.getTravelTime(pipeSegments);

			final double ENLARGE_TRAVEL_TIME = 1.2;
			maxDelayRange = ENLARGE_TRAVEL_TIME * 2.0 * totalTravelTime;

			soundVelocity = PipeSegmentUtils.getAverageSoundVelocity(pipeSegments);
		}
	}

	/**
	 * Correlates through the filter bank with the cached band window, zeroes the blanked delay
	 * ranges, and returns the delay point of the correlation3 calculator multiplied by the curve's
	 * delta.
	 */
	private double correlateTimeDomain(double maxDelayRange) throws DetailedException {
		double sampleRate = firstSignal.getSamplingRate();
		Range range = buildRange(settings, sampleRate);
		if (filterBank == null) {
			initFilter(CorrelationMode.MANUAL);
		}

		log.debug("Using [{}] filter to correlate [{}] signals ss1 ID [{}] and ss2 ID [{}]",
			filterBank.getConfig().getFilterType(), firstSignal.getSoundSignalType(), firstSignal.getId(), secondSignal.getId());

		// Optimised results are requested only for the AMI operating type.
		final boolean isOptResult = settings.getOperatingType() == OperatingType.AMI;
		updateFilterCache(range);
		final float[] filter = filterCache != null ? filterCache.window : null;

		correlationSpectrum = filterBank.correlateWithFilter(
				firstSignal,
				secondSignal,
				filter,
				this.kaiserBeta,
				maxDelayRange,
				settings.getSpectrumIndex(),
				isOneSync,
				isOptResult,
				fftSize,
				useWindow,
				indexMapper);

		for (Double t : blankedTimes) {
			double[] curve = correlationSpectrum.getValues();

			// The curve centre (length - 1) / 2 is zero delay. With 2001 points, rate 1000, t =
			// 0.5 and maskWidth 0.25, the fill covers indices 1250 through 1749. Both ends must
			// lie inside the curve, or Arrays.fill throws and run aborts.
			int t1 = (int) Math.floor((t - maskWidth) * sampleRate + (curve.length - 1) / 2.0);
			int t2 = (int) Math.ceil((t + maskWidth) * sampleRate + (curve.length - 1) / 2.0);

			Arrays.fill(curve, t1, t2, 0.0);
		}

		eu.alvavan.common.correlation3.CorrelationCalculator<DT> calc = filterBank.getFilter();
		if (calc == null) {
			throw new NullPointerException("Received null tdCalc from CorrelationCalc");
		}

		// Converts the sample index of delay point 0 to seconds: with delta 0.000125, point 40
		// gives 0.005 s.
		int delayPoint = calc.getDelayPoint(0);
		double delta = correlationSpectrum.getDelta();
		double actualDelay = delayPoint * delta;

		// keep the first part of the calculator's curve as spectrum
		this.peakIndex = correlationSpectrum.indexOfMaxAbs();
		// Truncates or zero-pads to 128 values; at 8000 Hz the spacing is 8000 / 2 / 128 = 31.25
		// Hz, so the points span 0 to 4000 Hz.
		double[] curve = Arrays.copyOf(calc.getCurve(), 128);
		double halfSampleSize = sampleRate / 2 / curve.length;
		this.spectrum = new ArraySeries(curve, 0, halfSampleSize);

		return actualDelay;
	}

	/**
	 * Aligns each block pair and computes averaged auto spectra and frame cross spectra, then
	 * correlates them in the filter bank. The value returned is the difference of the two
	 * correlators' first block delays, not a value read from the correlation peak.
	 */
	private double correlateFrequencyDomain(double[][] samplesSw1, double maxDelayRange) throws DetailedException {

		if (filterBank == null) {
			initFilter(CorrelationMode.BEST);
		}

		SpectrumFilter<?> filterRange = filterBank.getConfig();

		log.info("Using [{}] filter to correlate [{}] signals ss1 ID [{}] and ss2 ID [{}], band=[{}] - [{}] Hz",
				filterRange.getFilterType(), firstSignal.getSoundSignalType(), firstSignal.getId(), secondSignal.getId(), filterRange.getMinBoundary_Hz(), filterRange.getMaxBoundary_Hz());


		// Align the samples of each pair of blocks of both signals

		int indices[][][] = new int[2][][];
		SignalBlock blocks1[] = firstSignal.getSignalBlocksOrEmpty();
		SignalBlock blocks2[] = secondSignal.getSignalBlocksOrEmpty();

		int blocksCount = blocks1.length;
		// Uses the ...OrEmpty accessors, so a pair with no blocks gets through this check as zero
		// blocks.
		if (blocksCount != blocks2.length) {
			throw differentBlockCountException();
		}

		indices[0] = new int[blocksCount][];
		indices[1] = new int[blocksCount][];
		for (int blkIdx = 0; blkIdx < blocksCount; blkIdx++) {
			SignalBlock b1 = blocks1[blkIdx];
			SignalBlock b2 = blocks2[blkIdx];

			// Align or pad the block samples by the sample shift
			int sampleShift = CorrelationUtils.computeSampleShiftAt(firstSignal, secondSignal, b1, b2, isOneSync, getDateTimeType());
			ArrayAligner aligner = new ArrayAligner();
			int[][] result =
				alignmentEnabled
					? aligner.alignArrays(b1.decodeValues(), b2.decodeValues(), sampleShift)
					: aligner.padArrays(b1.decodeValues(), b2.decodeValues(), sampleShift);

			indices[0][blkIdx] = result[0];
			indices[1][blkIdx] = result[1];
		}

		double[] delays = CorrelationUtils.computeDelays(firstSignal, secondSignal, isOneSync, getDateTimeType());
		if (delays == null) {
			throw differentBlockCountException();
		}

		// When samples come from a WAV file, every block delay is set to zero.
		if (settings.getName() != null) {
			for (int i = 0; i < delays.length; i++) {
				delays[i] = 0.0;
			}
		}

		WaveletCorrelator corrC1 = new WaveletCorrelator(timeSeriesTemplate, indexMapper);
		// Only the first correlator receives the block delays; the second gets null.
		corrC1.correlate(firstSignal, isOneSync, delays, samplesSw1[0], indices[0], dateTimeType);

		WaveletCorrelator corrC2 = new WaveletCorrelator(timeSeriesTemplate, indexMapper);
		corrC2.correlate(secondSignal, isOneSync, null, samplesSw1[1], indices[1], dateTimeType);

		spectrum1 = corrC1.averageCorrelation();
		spectrum2 = corrC2.averageCorrelation();
		// Must run after both correlate calls, because it reads their spectra and block indices.
		crossSpectra = buildCrossSpectra(corrC1, corrC2, maxDelayRange);

		if (crossSpectra == null || crossSpectra.getCorrelations() == null) {
			String msg = "Cross spectra could not be calculated when correlating loggers " +
				firstLogger.getSerialNo() + " and " + secondLogger.getSerialNo();

			throw new DetailedException(msg, "Spectra calculation failed");
		}

		final double offsetDelay = corrC1.getDelays()[0] - corrC2.getDelays()[0];
		this.correlationSpectrum = filterBank.filterAndCorrelateFD(
				crossSpectra,
				spectrum1,
				spectrum2,
				this.soundVelocity,
				this.firstSignal,
				this.secondSignal,
				PipeSegmentUtils.getTravelTime(pipeSegments),
				this.getResult());

		peakIndex = correlationSpectrum.indexOfMaxAbs();
		double corrPosition = correlationSpectrum.positionAt(peakIndex);

		// Maps the peak's delay position back to the frame whose spectrum is kept as peakDelay and
		// spectrum.
		Curve peakSpectrum = crossSpectra.getCorrelations()[crossSpectra.toArrayIndex(corrPosition)];
		peakDelay = peakSpectrum.getDelta();
		spectrum = peakSpectrum.getAmplitudeCurve();

		return offsetDelay;
	}

	private DetailedException differentBlockCountException() {
		return new DetailedException("Correlation not possible different block count", "Different length of correlation signals");
	}

	/**
	 * Initialize correlation filter
	 */
	protected void initFilter(CorrelationMode filterMode) {
		// buildRange must return non-null here, so settings are required.
		final double samplingRate = firstSignal.getSamplingRate();
		Range range = buildRange(settings, samplingRate);
		final SpectrumFilter<?> filter = createFilterSettings(filterMode, range.getStart(), range.getEnd(), 0);
		filterBank = new CorrelationCalculator<DT>(filter, dateTimeType);
	}

	FrameCorrelationBank getCrossSpectra() {
		return crossSpectra;
	}

	DataCurve getSpectrum1() {
		return spectrum1;
	}

	DataCurve getSpectrum2() {
		return spectrum2;
	}

	protected double getLoggerDistance() {
		return loggerDistance;
	}

	public List<? extends Pipe<?>> getPipeSegments() {
		return pipeSegments;
	}

	@SneakyThrows
	private double[][] readWavFiles(final SignalRecording<DT> ss1, final SignalRecording<DT> ss2, final String name, int decimation) {
		final double result[][] = new double[2][];

		WaveFile wave = null;
		try {
			File file = new File(name);
			wave = new WaveFile(file);

			SampleReader reader = wave.openReader();

			double[][] sw = new double[][] {
					new double[100000],
					new double[100000],
			};

			final int framesRead = reader.read(sw);

			// Trims both channels to the frames actually read, so the zero-filled tail of the
			// buffers is dropped.
			sw[0] = Arrays.copyOf(sw[0], framesRead);
			sw[1] = Arrays.copyOf(sw[1], framesRead);

			double[] sw1 = sw[0];
			double dt1 = 1.0 / wave.getFormat().getSampleRate();
			DataCurve smpl1 = new ArraySeries(sw1, 0, dt1);

			double[] sw2 = sw[1];
			double dt2 = 1.0 / wave.getFormat().getSampleRate();
			DataCurve smpl2 = new ArraySeries(sw2, 0, dt2);

			if (decimation > 1) {
				AdaptiveFilter filter = new AdaptiveFilter("filter");
				filter.setStartIndex(0);
				// half of the decimated sampling rate
				filter.setEndIndex(wave.getFormat().getSampleRate() / decimation / 2);
				filter.synchronize();
				filter.isSynchronized();
				smpl1 = filter.process(smpl1);
				filter.synchronize();
				filter.isSynchronized();
				smpl2 = filter.process(smpl2);
			}

			final int resultLength = smpl1.getLength() / decimation;
			// Bounds the copy loop so neither the raw frames nor the filtered curve is read past
			// its end.
			final int minLength = Math.min(framesRead, smpl1.getLength());

			result[0] = new double[resultLength];
			result[1] = new double[resultLength];
			for (int i = 0, j = 0; i < minLength && j < result[0].length; i++) {
				if (i % decimation == 0) {
					result[0][j] = smpl1.valueAt(i);
					result[1][j] = smpl2.valueAt(i);
					j++;
				}
			}

			double newRate = ((double) wave.getFormat().getSampleRate()) /
										 ((double) decimation);
			// Overwrites the sampling rate on the recordings, which validateSignals and both
			// correlation paths read later.
			ss1.setSamplingRate(newRate);
			ss2.setSamplingRate(newRate);
		} catch (IOException e) {
			log.error("read WAV failed: {}", e);
		} finally {
			if (wave != null) {
				wave.close();
			}
		}

		return result;
	}

	public SynchronizedList<CorrelationListener> getListeners() {
		return listeners;
	}

	/**
	 * Package-visible hook that reports a finished correlation to every listener and bumps the
	 * completed counter.
	 */
	void notifyCompleted(SignalCorrelation<?> sgnlCorr) {
		final int completed = runnablesCompletedCount.incrementAndGet();
		log.debug("runnablesCompleted {}", completed);

		CorrelationListener[] arr = this.listeners.toArray(CorrelationListener.class);
		for (CorrelationListener listener : arr) {
			listener.onResult(sgnlCorr);
		}
	}

	void notifyAborted(String message) {
		final int runnablesAborted = runnablesAbortedCount.incrementAndGet();
		log.debug("runnablesAborted {}", runnablesAborted);

		CorrelationListener[] arr = this.listeners.toArray(CorrelationListener.class);
		for (CorrelationListener listener : arr) {
			listener.onMessage(message);
		}
	}

	/**
	 * Rejects the pair on any of these: a zero first sampling rate, prepare or read times 86400 s
	 * or more apart, missing block arrays, unequal block counts, or any block pair starting more
	 * than 4 s apart. A 4 s gap passes; 5 s fails.
	 */
	private void validateSignals(SignalRecording<DT> ss1, SignalRecording<DT> ss2) throws DetailedException {
		final double sampleRate1 = ss1.getSamplingRate();
		if (sampleRate1 == 0) {
			throw new DetailedException("Incompatible sample rates " + sampleRate1 + " " + ss2.getSamplingRate());
		}

		if (Math.abs(getDateTimeType().secondsBetween(ss2.getPrepareTime(), ss1.getPrepareTime())) >= 24 * 3600) {
			throw new DetailedException("Sound signals were prepared on different days");
		}

		if (checkReadTime && Math.abs(getDateTimeType().secondsBetween(ss2.getReadTime(), ss1.getReadTime())) >= 24 * 3600) {
			throw new DetailedException("Sound signals were read on different days");
		}

		SignalBlock[] sb1 = ss1.getSignalBlocks();
		if (sb1 == null) {
			throw new DetailedException("Blocks of sound signal 1 are null", "The preconditions for correllating these signals were not met. Please contact Northbay Instruments.");
		}

		SignalBlock[] sb2 = ss2.getSignalBlocks();
		if (sb2 == null) {
			throw new DetailedException("Blocks of sound signal 2 are null", "The preconditions for correllating these signals were not met. Please contact Northbay Instruments.");
		}

		if (sb1.length != sb2.length) {

			throw new DetailedException("Different blocks length between the 2 signals", "The preconditions for correllating these signals were not met. Please contact Northbay Instruments.");
		}

		for (int i = 0; i < sb1.length; i++) {
			if (Math.abs(getDateTimeType().secondsBetween((DT) sb1[i].getMeasStartTime(), (DT) sb2[i].getMeasStartTime())) > 4) {
				throw new DetailedException("Different start time block " + i, "The preconditions for correllating these signals were not met. Please contact Northbay Instruments.");
			}
		}
	}

	/**
	 * For each block, walks the union of both correlators' frame ranges and feeds aligned pairs to
	 * the bank, with a zero spectrum standing in for the side that has no frame. With frames 2..4
	 * and 3..5, frame 2 pairs with zero on the second side and frame 5 with zero on the first.
	 * Block 0 of wc1 must hold at least one spectrum.
	 */
	private FrameCorrelationBank buildCrossSpectra(WaveletCorrelator wc1, WaveletCorrelator wc2, double distMax) {
		FrameCorrelationBank corr = new FrameCorrelationBank(distMax);

		if (settings.getName() == null) {
			// The time offset is set to zero only when no WAV file is named.
			corr.setTimeOffset(0.0);
		}

		int blockCount = wc1.getSpectra().length;
		int spectrumLength1 = wc1.getSpectra()[0][0].getLength();
		double delta1 = wc1.getSpectra()[0][0].getDelta();
		double zeroData[] = new double[spectrumLength1];

		// for every block
		for (int idx = 0; idx < blockCount; idx++) {
			ComplexCurve[] spectra1 = wc1.getSpectra()[idx];
			ComplexCurve[] spectra2 = wc2.getSpectra()[idx];

			int blockStart1 = wc1.getBlockIndices()[idx];
			int blockStart2 = wc2.getBlockIndices()[idx];

			int r1 = blockStart1 + spectra1.length;
			int r2 = blockStart2 + spectra2.length;

			final int blockStart = Math.min(blockStart1, blockStart2);
			final int blockEnd = Math.max(r1, r2);

			// for every spectrum aligned within the block
			for (int blkIdx = blockStart, k1 = 0, k2 = 0; blkIdx < blockEnd; blkIdx++) {
				ComplexCurve curve1 = (blkIdx >= blockStart1 && blkIdx < r1)
					? spectra1[k1++]
					: new ComplexCurve(zeroData, zeroData, 0, delta1);

				ComplexCurve curve2 = (blkIdx >= blockStart2 && blkIdx < r2)
					? spectra2[k2++]
					: new ComplexCurve(zeroData, zeroData, 0, delta1);

				corr.update(curve1, curve2);
			}
		}

		return corr;
	}

	protected CorrelationSettings getSettings() {
		return settings;
	}

	/**
	 * Needs the crossSpectra and auto spectra from a frequency-domain run; a bank created here
	 * uses NONE mode with a 0 to 0 Hz band.
	 */
	DataCurve calcFullSpectrum() {
		if (filterBank == null) {
			final SpectrumFilter<?> filter = createFilterSettings(CorrelationMode.NONE, 0.0, 0.0, 0);
			filterBank = new CorrelationCalculator<DT>(filter, dateTimeType);
		}
		return filterBank.correlate(crossSpectra, spectrum1, spectrum2);
	}

	protected DataCurve getSpectrum() {
		return spectrum;
	}

	public boolean isUseTimeDomain() {
		return useTimeDomain;
	}

	public boolean isAlwaysFrequency() {
		return alwaysFrequency;
	}

	public DataCurve getCorrelationSpectrum() {
		return correlationSpectrum;
	}

	boolean isOneSync() {
		return isOneSync;
	}

	double getMaxDelayRange() {
		return maxDelayRange;
	}

	protected LoggerInfo<DT> getFirstLogger() {
		return firstLogger;
	}

	protected LoggerInfo<DT> getSecondLogger() {
		return secondLogger;
	}

	protected SignalRecording<DT> getFirstSignal() {
		return firstSignal;
	}

	protected SignalRecording<DT> getSecondSignal() {
		return secondSignal;
	}

	protected PipeInfo getLoggerConnection() {
		return loggerConnection;
	}

	protected CorrelationCalculator<DT> getFilterBank() {
		return filterBank;
	}
	
	public DateTimeType<?, DT, ?> getDateTimeType() {
		return dateTimeType;
	}

	/**
	 * Builds a fresh filter projection from measurement access with the given mode, band and
	 * spectrum index.
	 */
	private SpectrumFilter<?> createFilterSettings(final CorrelationMode type, final double startHz, final double endHz, final int spectrumIndex) {
		final SpectrumFilter<?> filter = measurementAccess.createFilterProjection();
		filter.setFilterType(type);
		filter.setMinBoundary_Hz(startHz);
		filter.setMaxBoundary_Hz(endHz);
		filter.setSpectrumIndex(spectrumIndex);
		return filter;
	}
}
