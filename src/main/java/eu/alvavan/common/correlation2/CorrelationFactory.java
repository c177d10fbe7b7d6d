package eu.alvavan.common.correlation2;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import eu.alvavan.common.curve.DataCurve;
import eu.alvavan.common.spectrum.QualityEstimator;
import eu.alvavan.common.spectrum.Range;
import eu.alvavan.common.spectrum.ScoreQualityEstimator;
import eu.alvavan.common.spectrum.SpectrumUtils;
import eu.alvavan.common.correlation.CorrelationMode;
import eu.alvavan.common.correlation.SpectrumType;
import eu.alvavan.common.pipenetwork.Pipe;
import eu.alvavan.common.geo.util.GeoCalculator;
import eu.alvavan.common.geo.GeoCoord;
import eu.alvavan.common.geo.GeoPoint;
import eu.alvavan.common.leak.pipe.PipeSegmentUtils;
import eu.alvavan.common.data.access.DataFactory;
import eu.alvavan.common.data.repository.LoggerAccess;
import eu.alvavan.common.data.repository.MeasurementAccess;
import eu.alvavan.common.data.repository.SignalAccess;
import eu.alvavan.common.data.project.filter.SpectrumFilter;
import eu.alvavan.common.sensor.logger.LoggerDeployment2;
import eu.alvavan.common.sensor.logger.deployment.Correlation2;
import eu.alvavan.common.sensor.logger.deployment.CorrelationCurveHolder;
import eu.alvavan.common.sensor.logger.deployment.CorrelationHolder;
import eu.alvavan.common.sensor.logger.deployment.CorrelationRef;
import eu.alvavan.common.sensor.logger.deployment.SignalCorrelation;
import eu.alvavan.common.sensor.logger.signal.SignalRecording;
import eu.alvavan.common.signal.RatioLookup;
import eu.alvavan.common.sound2.PipeInfo;

/**
 * Builds, scores and persists signal correlations and their spectrum filter bands through the
 * given data factory.
 */
public class CorrelationFactory<DA, DT> {

	private static final Logger LOG = LoggerFactory.getLogger(CorrelationFactory.class);

	private DataFactory<DA, DT, ?> dataSource;

	public CorrelationFactory(DataFactory<DA, DT, ?> dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Creates a correlation and persists it together with its correlation curve,
	 * its reference spectrum, the optional second spectrum and its filter bands.
	 * 
	 * @param spectrum1     the reference spectrum of this correlation
	 * @param spectrum2     null, if the spectrum should not be persisted
	 * @param soundSignal1  first sound signal
	 * @param soundSignal2  second sound signal
	 * @param totalDistance the total distance stored initially
	 * @param pipeInfo      the logger connection of the correlation
	 * @param pipeSegments  pipe segments used for the position and quality
	 * @param curve         result of the correlation algorithm
	 * @param storageQuality the minimum quality needed to store the correlation
	 * @param calculator    filter configuration, null if no filter bands are created
	 * @param pipeProvided  value set as pipe provided flag
	 * 
	 * @return the correlation or null, if the correlation was not good enough
	 */
	public SignalCorrelation<DT> createCorrelation(final DataCurve spectrum1, final DataCurve spectrum2,
			final SignalRecording<DT> soundSignal1, final SignalRecording<DT> soundSignal2,
			final double totalDistance, final PipeInfo pipeInfo, 
			final List<? extends Pipe<?>> pipeSegments,
			final DataCurve curve,
			final int storageQuality, final CorrelationCalculator<?> calculator,
			boolean pipeProvided) {
		MeasurementAccess<DA, DT> measurementAccess = dataSource.getMeasurementAccess();
		// Returns null for an empty curve or a quality below storageQuality; nothing is saved in
		// that case.
		SignalCorrelation<DT> correlation = initCorrelation(
				measurementAccess.newCorrelation(), curve, soundSignal1, soundSignal2, pipeSegments,
				totalDistance, storageQuality, pipeInfo);
		if (correlation == null) return null;
		correlation.setPipeProvided(pipeProvided);
		// The correlation is saved before its curve, reference spectrum and filters, because each
		// of them is linked to it.
		measurementAccess.saveCorrelation(correlation);
		// correlation curve
		CorrelationCurveHolder correlationCurveHolder = measurementAccess.newCorrelationCurve();
		correlationCurveHolder.setCurveData(curve.getValues());
		correlationCurveHolder.setCorrelation(correlation);
		measurementAccess.saveCorrelationCurve(correlationCurveHolder);
		// reference curve
		CorrelationRef referenceCurveHolder = measurementAccess.newSpectrum();
		referenceCurveHolder.setSpectrumData(spectrum1.getValues());
		referenceCurveHolder.setCorrelation(correlation);
		// The first signal's sampling rate is used for both stored spectra and for the upper limit
		// of the NONE band.
		double samplingRate = soundSignal1.getSamplingRate();
		referenceCurveHolder.setSamplingRate(samplingRate);
		measurementAccess.saveSpectrum(referenceCurveHolder);
		// spectrum
		if (spectrum2 != null) {
			CorrelationHolder correlationHolder = measurementAccess.newCoherenceSpectrum();
			correlationHolder.setSpectrumData(spectrum2.getValues());
			correlationHolder.setCorrelation(correlation);
			correlationHolder.setSamplingRate(samplingRate);
			measurementAccess.saveCoherenceSpectrum(correlationHolder);
		}
		// bandpass filter
		if (calculator != null) {
			// A null preselection type keeps the calculator's own filter type on every band,
			// including the selected one.
			List<SpectrumFilter<DT>> filter = createFilterBands(calculator, correlation, samplingRate, null);
			for (SpectrumFilter<DT> f : filter) {
				// createFilterBands adds a null entry for a MANUAL or PASS_BAND_NORMED filter
				// whose upper boundary is 0, so that case ends here.
				if (f == null) throw new NullPointerException("soundSignal1=" + soundSignal1
						+ "soundSignal2=" + soundSignal2);
				measurementAccess.saveFilterProjection(f);
			}
		}
		// Reloads the correlation so that it reflects the records saved above.
		measurementAccess.refreshCorrelation(correlation);
		return correlation;
	}
	
	/**
	 * Initialize a correlation by setting the given parameters.
	 * 
	 * @param correlation	the empty correlation to be initialised
	 * @param curve          correlation curve, not null
	 * @param soundSignal1   first sound signal
	 * @param soundSignal2   second sound signal
	 * @param pipeSegments   pipe segments
	 * @param totalDistance  total pipe length
	 * @param storageQuality the minimum quality needed to store the correlation
	 * @param defaultPipeInfo the logger connection of the correlation
	 * 
	 * @return the correlation, or null if the curve is empty or the quality is too low
	 */
	public SignalCorrelation<DT> initCorrelation(SignalCorrelation<DT> correlation, DataCurve curve,
			SignalRecording<DT> soundSignal1, SignalRecording<DT> soundSignal2,
			List<? extends Pipe<?>> pipeSegments, double totalDistance, int storageQuality,
			PipeInfo defaultPipeInfo) {
		// An empty curve yields no correlation and is not an error.
		if (curve.getLength() == 0) {
			LOG.info(
					"Correlation curve has no values, hence no correlation is created");
			return null;
		}
		
		LoggerAccess<?, DA, DT, ?> loggerAccess = dataSource.getLoggerAccess();
		 
		// The index of the largest absolute value is the sample index of the peak and is passed on to
		// applyCurve.
		int sampleShift = curve.indexOfMaxAbs();
		LoggerDeployment2<DT, ?> loggerDeployment1 = loggerAccess.findDeploymentForSignal(soundSignal1);
		LoggerDeployment2<DT, ?> loggerDeployment2 = loggerAccess.findDeploymentForSignal(soundSignal2);
		if (pipeSegments == null) {
			LOG.info("No pipe segments to calculated the quality and position, hence no correlation "
					+ "is created");
			// Missing pipe segments are rejected rather than skipped, because position and quality
			// depend on them.
			throw new NullPointerException("pipeSegments");
		}

		correlation.setSoundSignal1(soundSignal1);
		correlation.setSoundSignal2(soundSignal2);
		correlation.setLoggerDeployment1(loggerDeployment1);
		correlation.setLoggerDeployment2(loggerDeployment2);
		correlation.setLoggerConnection(defaultPipeInfo);
		correlation.setMeasStartTime(soundSignal1.getMeasStartTime());
		// Quality is filled in here, so the storage check below must come after it.
		applyCurve(correlation, curve, pipeSegments, totalDistance, sampleShift);
		if (correlation.getQuality() < storageQuality) {
			LOG.info("The correlation quality=" + correlation.getQuality()
					+ " is less than the db storage setting="
					+ storageQuality + ", hence no correlation is created");
			return null;
		}

		return correlation;
	}

	/**
	 * Compute the position of the given correlation.
	 * 
	 * @param distA     distance to the first logger, limited to [0, totalDistance]
	 * @param pipeSegments  pipe segments
	 * @param totalDistance total pipe length
	 * @param lDep1         first logger deployment
	 * @param lDep2         second logger deployment
	 * @return the position
	 */
	private static GeoCoord computePosition(DataFactory<?,?,?> dataSource, double distA,
			List<? extends Pipe<?>> pipeSegments, double totalDistance, LoggerDeployment2<?, ?> lDep1,
			LoggerDeployment2<?, ?> lDep2) {
		// Clamps distA to [0, totalDistance], so both logger distances stay non-negative; for
		// example, 120 on a 100 m pipe becomes 100 and 0.
		if (distA < 0) distA = 0.0;
		if (distA > totalDistance) distA = totalDistance;
		return PipeSegmentUtils.estimateLeakLocation(dataSource, distA, totalDistance - distA,
				lDep1, lDep2, pipeSegments);
	}

	/**
	 * Computes the rounded adjusted quality of the given correlation curve.
	 * 
	 * @param curve the correlation curve
	 * @return the rounded adjusted quality
	 */
    public static int calculateAdjustedQuality(DataCurve curve) {
        ScoreQualityEstimator qESt = new ScoreQualityEstimator();
        double quality = qESt.computeAdjustedQuality(curve, true, true);
        return (int) Math.round(quality);
    }

    /**
     * Maps the damage probability, taken at the average sound velocity of the segments, to an
     * integer index through RatioLookup.
     */
    public static int computeIndex(DataCurve curve,
            List<? extends Pipe<?>> pipeSegments) {
        double sound_vel = PipeSegmentUtils.getAverageSoundVelocity(pipeSegments);

        QualityEstimator qESt = new QualityEstimator();
        double damageProbability = qESt.computeQualityAt(curve, sound_vel);
        return RatioLookup.getInstance().lookup(damageProbability);
    }

    /**
     * Recomputes position and quality from the curve, stores them, and then replaces the filters
     * of the current type.
     */
    public void updateCorrelation(DataCurve curve,
            SignalCorrelation<DT> correlation, List<? extends Pipe<?>> pipeSegments,
            double totalDistance, CorrelationCalculator<?> calculatorSettings) {

        // update correlation, band pass filter and store correlation in db
        double time_a_raw = curve.positionAt(curve.indexOfMaxAbs());

		updateCorrelationValues(dataSource, correlation, curve,
				pipeSegments, totalDistance, time_a_raw);

		MeasurementAccess<DA, DT> measurementAccess = dataSource.getMeasurementAccess();
        measurementAccess.updateCorrelation(correlation);

        SignalAccess<DA> signalAccess = dataSource.getSignalAccess();
		// The stored curve is replaced under the correlation id.
		signalAccess.updateCorrelationCurve(curve, correlation.getId());
    	
    	Integer soundSignalId1 = correlation.getSoundSignalId1();
    	// Filters are looked up by the start time of the first signal, so that signal must exist.
    	if (soundSignalId1 == null) throw new NullPointerException("Correlation returned null sould signal 1: " + correlation);
		SignalRecording<DT> soundSignal1 = dataSource.getStreamAccess().findSoundSignalById(soundSignalId1);
		if (soundSignal1 == null) throw new RuntimeException("soundSignal1 is null for correlationId="
				+ correlation.getId() + ", soundSignalId1=" + soundSignalId1);
		List<? extends SpectrumFilter<DT>> filters = dataSource.getMeasurementAccess().findFilterBandsGeneric(
				correlation.getLoggerDeploymentId1(), correlation.getLoggerDeploymentId2(),
				soundSignal1.getMeasStartTime());
        // Filters of the current type are deleted and recreated below; other active filters are
        // deactivated, not deleted.
        for (SpectrumFilter<DT> filter : filters) {
            // filter of the current type
            if (filter.getFilterType() == calculatorSettings.getFilterType()) {
            	measurementAccess.deleteFilterBand(filter);
            }
            // other filters are deactivated
            else if (filter.isActive()) {
                filter.setActive(false);
                measurementAccess.updateFilterBand(filter);
            }
        }
        // create the filter bands of the current type anew
        double samplingRate = 1.0 / curve.getDelta();
        // The current filter type is passed as the preselection type, so the selected band keeps
        // that type.
        filters = createFilterBands(calculatorSettings, correlation, samplingRate, calculatorSettings.getFilterType());
		for (SpectrumFilter<DT> f : filters) {
			if (f == null) throw new NullPointerException("correlation=" + correlation);
			measurementAccess.saveFilterProjection(f);
		}
        measurementAccess.refreshCorrelation(correlation);
    }

    /**
     * Stores the correlation and spectrum curves under the correlation id, then reloads the
     * correlation.
     */
    public void storeCurves(DataCurve correlation,
            DataCurve spectrum, SignalCorrelation<DT> corr) {
    	SignalAccess<DA> signalAccess = dataSource.getSignalAccess();
    	signalAccess.updateCorrelationCurve(correlation, corr.getId());
    	signalAccess.updateCorrelationSpectrum(spectrum, corr.getId());
        dataSource.getMeasurementAccess().refreshCorrelation(corr);
    }

    /**
     * Applies a curve to the given correlation. Sets the maxTime, maxVal,
     * samplingRate and calculates all the other correlation related values.
     * 
     * @param correlation   {@link SignalCorrelation} this curve corresponds
     *                      to
     * @param corrData      {@link DataCurve correlation Curve} that is applied
     * @param pipeSegments  used for distance, sound velocity and location
     *                      calculation
     * @param totalDistance total pipe length
     * @param sampleShiftRaw the sample shift (index in the correlation curve)
     */
    private void applyCurve(SignalCorrelation<?> correlation, DataCurve corrData,
                            List<? extends Pipe<?>> pipeSegments, double totalDistance, int sampleShiftRaw) {
        // weighted curve used for the time lag and the maximum value
        DataCurve normedCorr = SpectrumUtils.weightSquared(corrData, 1.0, false);
        // time lag at the given index
        double maxCorrTimeLag = normedCorr.positionAt(sampleShiftRaw);

		updateCorrelationValues(dataSource, correlation, corrData, pipeSegments,
                totalDistance, maxCorrTimeLag);

		// MaxTime is set after updateCorrelationValues and holds the same lag that was used for
		// the position.
		correlation.setMaxTime(maxCorrTimeLag);
        correlation.setMaxVal(normedCorr.valueAt(sampleShiftRaw));
        correlation.setSamplingRate(1. / normedCorr.getDelta());
    }

    /**
     * Returns true if position, distances or quality changed beyond tolerance: 1e-3 m for the
     * distances, 0.1 for quality, and isNear for the position.
     */
    private static boolean updateCorrelationValues(DataFactory<?, ?, ?> strategyFactory,
    		Correlation2 correlation,
            DataCurve corrData, List<? extends Pipe<?>> pipeSegments, double totalDistance,
            double maxCorrTimeLag) {
        double distA = PipeSegmentUtils.getTravelTime(maxCorrTimeLag,
                pipeSegments);

		GeoCoord position = computePosition(strategyFactory, distA, pipeSegments,
                totalDistance, correlation.getLoggerDeployment1(),
                correlation.getLoggerDeployment2());
        double intDistA = distA;
        // When both signals are highly compressed, the quality comes from the adjusted score
        // estimator; otherwise it comes from the ratio lookup index.
        int quality = correlation.isBothHighCompr() ?
        		calculateAdjustedQuality(corrData) : computeIndex(corrData, pipeSegments);
        double intDistB = totalDistance - intDistA;
        boolean updated = false;
        // update the correlation position
        GeoCoord oldPos = correlation.getCoord();
        // The reference check avoids calling isNear on the same object or on two nulls; a null new
        // position is still set when the old one was not null.
        if (oldPos != position && (oldPos == null || !oldPos.isNear(position))) {
        	correlation.setCoord(position);
            updated = true;
            if (LOG.isDebugEnabled()) {
            	if (oldPos == null) {
            		LOG.debug("Changed correlation position from null to [{}]", position);
            	} else {
            		// Both coordinates are cast to GeoPoint to measure the move.
            		double distance = GeoCalculator.distance((GeoPoint) oldPos, (GeoPoint) position);
					LOG.debug("Changed correlation position by [{}] meters", distance);
            	}
            }
        }
        // distA
        double oldDistA = correlation.getDistA();
        if (Math.abs(oldDistA - intDistA) > 1e-3) {
        	correlation.setDistA(intDistA);
            updated = true;
            LOG.debug("Changed correlation distA by [{}] meters",
            		intDistA - oldDistA);
        }
        // distB
        double oldDistB = correlation.getDistB();
        if (Math.abs(oldDistB - intDistB) > 1e-3) {
        	correlation.setDistB(intDistB);
            updated = true;
            LOG.debug("Changed correlation distB by [{}] meters",
            		intDistB - oldDistB);
        }
        // quality
        double oldQuality = correlation.getQuality();
        double newQuality = quality;
        if (Math.abs(oldQuality - newQuality) > 1e-1) {
        	correlation.setQuality(newQuality);
            updated = true;
            LOG.debug("Changed correlation quality by [{}]",
            		newQuality - oldQuality);
        }
        
        return updated;
    }

    public List<SpectrumFilter<DT>> createFilterBands(CorrelationCalculator<?> calculatorSettings,
    		SignalCorrelation<?> correlation, double samplingRate, CorrelationMode preselectionType) {
    	// Band 0 is the active one unless the auto filter result names a different band.
    	int selectedIndex = 0;
    	List<Range> bands = new ArrayList<>(2);
		int spectrumIndex = calculatorSettings.getSpectrumIndex();
    	
    	CorrelationMode filterType = calculatorSettings.getFilterType();
		switch (filterType) {
		case NONE:
			// The NONE band covers 0 up to the Nyquist frequency; at 4000 Hz that is 0 to 2000 Hz.
			bands.add(new Range(0.0, samplingRate / 2.0));
			break;
		case MANUAL:
		case PASS_BAND_NORMED:
			SpectrumFilter<?> dbFilter = calculatorSettings.getConfig();
			// no band if the upper boundary is 0
			if (dbFilter.getMaxBoundary_Hz() != 0) {
				bands.add(new Range(dbFilter.getMinBoundary_Hz(), dbFilter.getMaxBoundary_Hz()));
			}
			break;
		case AUTO:
		case AUTO_WITH_PRESELECTION:
		case AUTO_WITH_INCLUSIVE_PRESELECTION:
			// If there is no auto filter result, no bands are added and no filters are created.
			if (calculatorSettings.getAutoResult() != null) {
				for (Range band : calculatorSettings.getAutoResult().getSpectra()) {
					bands.add(band);
				}
				selectedIndex = calculatorSettings.getAutoResult().indexOfFirstCandidate();
			}
			break;
		default:
			LOG.warn("Unknown filter type [{}] when calculating the filter bands.", filterType);
		}

		List<SpectrumFilter<DT>> ret = new ArrayList<>();
		for (int i = 0; i < bands.size(); i++) {
			boolean selected = i == selectedIndex;
			CorrelationMode filterTypeParam = filterType;
			// Only the selected band takes the preselection type.
			if (selected && preselectionType != null) {
				filterTypeParam = preselectionType;
			}
			// Only the band at selectedIndex is created active.
			ret.add(createFilter(bands.get(i), filterTypeParam, selected, spectrumIndex, correlation));
		}
		return ret;
	}
    
    /**
     * Create a new filter with the given parameters.
     * 
     * @return a new filter with the given parameters
     */
    private SpectrumFilter<DT> createFilter(Range band, CorrelationMode type, boolean active,
    		int spectrumIndex, SignalCorrelation<?> correlation) {
        SpectrumFilter<DT> filter = dataSource.getMeasurementAccess().createFilterProjection();
        // Filters are always created without normalization and as pass bands (stopBand false).
        filter.setFilterNormalization(SpectrumType.NONE);
    	filter.setLoggerDeployment1(correlation.getLoggerDeployment1());
    	filter.setLoggerDeployment2(correlation.getLoggerDeployment2());
    	Integer soundSignalId1 = correlation.getSoundSignalId1();
    	if (soundSignalId1 == null) throw new NullPointerException("Correlation returned null sould signal 1: " + correlation);
		SignalRecording<DT> soundSignal1 = dataSource.getStreamAccess().findSoundSignalById(soundSignalId1);
		if (soundSignal1 == null) throw new NullPointerException("No sound signal found for id=" + soundSignalId1);
		// The filter start time is the measurement start of sound signal 1, which findFilters uses
		// to match filters.
		filter.setCorrStartTime(soundSignal1.getMeasStartTime());
		filter.setFilterType(type);
    	filter.setActive(active);
    	filter.setStopBand(false);
    	filter.setMinBoundary_Hz(band.getStart());
    	filter.setMaxBoundary_Hz(band.getEnd());
    	filter.setSpectrumIndex(spectrumIndex);
        return filter;
    }

}
