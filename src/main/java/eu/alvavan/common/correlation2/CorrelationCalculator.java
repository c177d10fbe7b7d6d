/*
 * Produces a lag-domain correlation curve for two logger signals, either in the time domain
 * through a delegate calculator or from a bank of frame cross spectra in the frequency domain. In
 * the frequency path the configured CorrelationMode selects which candidate filters run. Each
 * candidate curve is passed through SpectrumUtils.weightSquared and scored by a QualityEstimator.
 * The best-scoring curve is returned, and filterType records which mode produced it. The auto
 * filter and its NormResult stay in fields after filterAndCorrelateFD, so getSpectrumIndex,
 * getBoundaries and correlate depend on an earlier correlate call.
 */
package eu.alvavan.common.correlation2;

import java.text.DecimalFormat;

import eu.alvavan.common.signal.RatioLookup;
import eu.alvavan.common.roi.Correlator;
import eu.alvavan.common.roi.FrameCorrelationBank;
import eu.alvavan.common.roi.NormSelector;
import eu.alvavan.common.roi.AbstractNormalizer.NormResult;
import eu.alvavan.common.roi.RoiFinder;
import eu.alvavan.common.f.error.DetailedException;
import eu.alvavan.common.data.project.filter.SpectrumFilter;
import eu.alvavan.common.sensor.logger.signal.SignalRecording;
import eu.alvavan.common.curve.ArraySeries;
import eu.alvavan.common.curve.Curve;
import eu.alvavan.common.curve.DataCurve;
import eu.alvavan.common.datetime.DateTimeType;
import eu.alvavan.common.spectrum.IndexRange;
import eu.alvavan.common.spectrum.QualityEstimator;
import eu.alvavan.common.spectrum.Range;
import eu.alvavan.common.spectrum.SpectrumUtils;
import eu.alvavan.common.correlation.CorrelationMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filters the cross spectra of two loggers with the configured filter mode
 * and keeps the correlation curve with the best quality.
 */
public class CorrelationCalculator<DT> {
	private final static Logger log = LoggerFactory.getLogger(CorrelationCalculator.class);

	/**
	 * Created anew on each filterAndCorrelateFD call and reused by correlate; stays null if only
	 * correlateWithFilter has run, which makes correlate return null.
	 */
	private RoiFinder autoFilter;
	/**
	 * Mode whose curve won the last run, not the requested mode: the auto branch stores AUTO even
	 * when a preselection variant was requested, and BEST is never stored.
	 */
	private CorrelationMode filterType;
	/**
	 * Set only when the auto branch wins, so a filterType of AUTO after filterAndCorrelateFD
	 * implies it is non-null.
	 */
	private NormResult autoResult;
	/**
	 * Delegate for time-domain correlation, replaced on every correlateWithFilter call and exposed
	 * through getFilter.
	 */
	private eu.alvavan.common.correlation3.CorrelationCalculator<DT> filter;
	private SpectrumFilter<?> config;
	private DateTimeType<?, DT, ?> source;

	public CorrelationCalculator(final SpectrumFilter<?> config, DateTimeType<?, DT, ?> source) {
		this.config = config;
		this.source = source;
	}

	/**
	 * Calculates the time-shift between two signals in the time domain,
	 * restricted to the configured frequency range if one is set.
	 * @throws DetailedException 
	 */
	public DataCurve correlateWithFilter(SignalRecording<DT> sig1, SignalRecording<DT> sig2,
			float[] window, double customBeta, double correlationLength,
			int offset, boolean calcShift, boolean skipDelay, int maxNumCorrProd,
			boolean useHighComprOptimized, CorrelationRunnable2.IndexMapper mapper)
			throws DetailedException {
		// The time-domain path always records MANUAL, whatever mode the config requests, so
		// getBoundaries then reports the configured band.
		filterType = CorrelationMode.MANUAL;
		this.filter = new eu.alvavan.common.correlation3.CorrelationCalculator<DT>(this.source);
		// A max boundary of 0.0 means no band is configured, and the delegate gets a null range.
		Range range = null;
		if (this.config.getMaxBoundary_Hz() != 0.0) {
			range = new Range(this.config.getMinBoundary_Hz(), this.config.getMaxBoundary_Hz());
		}
		return filter.correlate(sig1, sig2, range,
				customBeta, window, correlationLength,
				offset, calcShift, skipDelay, maxNumCorrProd, useHighComprOptimized, mapper);
	}

	public DataCurve filterAndCorrelateFD(
			final FrameCorrelationBank crossSpectra, DataCurve spectrum1, DataCurve spectrum2,
			final double soundVelocity_MpS, SignalRecording<DT> sig1, SignalRecording<DT> sig2,
			final double maxDelay_Sec, CorrelationEnvironment<DT> env)
			throws DetailedException {

		Correlator correlator = new Correlator();
		autoFilter = new RoiFinder("AutoFilter"); 
				
		autoFilter.setKernelBandwidth(0.05d);
		autoFilter.setHalfWidth(20);
		// Cleared so that a result from an earlier run cannot be reported when the auto branch
		// does not win this time.
		autoResult = null;
		final QualityEstimator quality = new QualityEstimator();
		final DecimalFormat df = new DecimalFormat("0.###");
		final int numCrossSp = crossSpectra.getCorrelations().length;
		// requested mode; filterType holds the mode that gave the best result
		final CorrelationMode mode = this.config.getFilterType();
		// Example: a frame length of 512 and a frame dt of 7.8125 log 1024 FFT bins and a sample
		// rate of 7.8125 * 2 * 512 = 8000.
		log.debug("filterAndCorrelateFD " + mode + " #crossSp=" + numCrossSp
				+ "  FFTBins=" + crossSpectra.getFrameLength() * 2
				+ " delta=" + df.format(crossSpectra.getFrameDt())
				+ "Hz  sampleRate=" + df.format(crossSpectra.getFrameDt() * 2
						* crossSpectra.getFrameLength()));
		// Built for every mode because both the manual branch and the pass-band branch use it; it
		// reads the first cross spectrum, so the bank must not be empty.
		final DataCurve manualFilter = buildFilterSpectrum(crossSpectra, this.config);

		// the curve with the highest score is kept in X
		DataCurve X = null;
		// Starting at negative infinity lets the first finite score win.
		double QXY = Double.NEGATIVE_INFINITY;

		
		// Runs only for MANUAL, not for BEST; if the score is not above negative infinity, for
		// example NaN, X is discarded and null is returned.
		if (mode == CorrelationMode.MANUAL) {
			// calculate ManualFilter
			X = correlator.correlate(crossSpectra.applyFilter(manualFilter));
			double score = correlationScore(
					quality,
					SpectrumUtils.weightSquared(X, 1.0, false));
			if (score > QXY) {
				filterType = CorrelationMode.MANUAL;
				QXY = score;
			}else{
				X = null;
			}
		}
		// Among the BEST candidates this branch runs first and replaces X and QXY unconditionally,
		// setting the baseline that later branches must beat.
		if (mode == CorrelationMode.PASS_BAND_NORMED
				|| mode == CorrelationMode.BEST) {
			//Calculate PassBandFilter

			NormSelector normalizer = new NormSelector(spectrum1, spectrum2);
			int index_best = this.config.getSpectrumIndex();
			// Indexes at or above the number of cross spectra are clamped to the last one.
			if (index_best >= numCrossSp) {
				index_best = numCrossSp - 1;
			}
			X = normalizer.select(crossSpectra, index_best, manualFilter);
			QXY = correlationScore(
					quality,
					SpectrumUtils.weightSquared(X, 1.0, false));
			filterType = CorrelationMode.PASS_BAND_NORMED;
		}

		if (mode == CorrelationMode.WAVELET
				|| mode == CorrelationMode.BEST) {
			// Without an environment the wavelet step is skipped silently under BEST but raises an
			// error when WAVELET alone was requested.
			if (env != null) {
				//Calculate WaveletFilter
				final ExternalCorrelationTool<DT> algo = new ExternalCorrelationTool<DT>(env);
				final DataCurve waveletCurve = algo.correlate(sig1, sig2, maxDelay_Sec);
                double score = correlationScore(
                        quality,
                        SpectrumUtils.weightSquared(waveletCurve, 1.0, false));
				if (score > QXY) {
					filterType = CorrelationMode.WAVELET;
					QXY = score;
					X = waveletCurve;
				}
			}else {
				if (mode == CorrelationMode.WAVELET) {
					throw new DetailedException("No input data provided for wavelet correlation algorithm",
							"No input data provided for wavelet correlation algorithm");
				}
			}
		}

		// Correlates the cross spectra with no filter applied.
		if (mode == CorrelationMode.NONE
				|| mode == CorrelationMode.BEST) {
			//Calculate NormalFilter
			DataCurve curveRef = correlator
			.correlate(crossSpectra);
			double score = correlationScore(
					quality,
					SpectrumUtils.weightSquared(curveRef, 1.0, false));
			if (score > QXY) {
				filterType = CorrelationMode.NONE;
				QXY = score;
				X = curveRef;
			}
		}
		
		if (mode == CorrelationMode.AUTO
				|| mode == CorrelationMode.AUTO_WITH_PRESELECTION
				|| mode == CorrelationMode.AUTO_WITH_INCLUSIVE_PRESELECTION
				|| mode == CorrelationMode.BEST) {
			Range fRange = null;
			boolean inclusive = false;
			// AUTO_WITH_INCLUSIVE_PRESELECTION falls through into AUTO_WITH_PRESELECTION and gets
			// both inclusive detection and the configured band; AUTO and BEST keep a null range
			// and inclusive false.
			switch (mode){
			case AUTO_WITH_INCLUSIVE_PRESELECTION:{
				inclusive = true;
			}
			case AUTO_WITH_PRESELECTION:{
				fRange = new Range( 
						this.config.getMinBoundary_Hz(),
						this.config.getMaxBoundary_Hz());
			}
			}
			// The initial filter matches the length and frequency step of the first cross spectrum
			// and is set to the scalar 1 before ROI detection.
			Curve crossSpectrum = crossSpectra.getCorrelations()[0];
			DataCurve initialFilter = new ArraySeries(new double[crossSpectrum.getLength()],0,crossSpectrum.getDelta());
			initialFilter.setScalar(1d);
			NormResult result = runAutoFilter(crossSpectra, spectrum1, spectrum2, fRange, inclusive, initialFilter, soundVelocity_MpS);
			final DataCurve curveAuto = result.getFirst();
			double score = correlationScore(
					quality,
					SpectrumUtils.weightSquared(curveAuto, 1.0, false));
			// A win is recorded as AUTO, and its NormResult is kept for getSpectrumIndex and
			// getBoundaries.
			if (score > QXY) {
				filterType = CorrelationMode.AUTO;
				QXY = score;
				X = curveAuto;
				autoResult = result;
			}
		}
		// Maps the best score to the percentage shown in the log; the value is not returned.
		final int reliability = RatioLookup.getInstance()
				.lookup(QXY);
		log.info("filterAndCorrelateFD {} gave {}% with {} at {} Hz",
				mode, reliability, filterType, getBoundaries());
		return X;
	}

	/**
	 * Builds a 0/1 mask over the bins of the first cross spectrum: ones inside the configured band
	 * for modes other than NONE and AUTO when a max boundary is set, otherwise ones over the whole
	 * axis. Example: 1024 bins with delta 0.5 give a full range of 0 to 512.
	 */
	private DataCurve buildFilterSpectrum(
			final FrameCorrelationBank cspectra, final SpectrumFilter<?> filterSet) {
		Curve crossSpectrum = cspectra.getCorrelations()[0];
		DataCurve filterSpectrum = new ArraySeries(new double[crossSpectrum.getLength()],0,crossSpectrum.getDelta());
		Range fRange = null;
		if (filterSet.getMaxBoundary_Hz() != 0.0) {
			fRange = new Range(
					filterSet.getMinBoundary_Hz(),
					filterSet.getMaxBoundary_Hz());
		}
		CorrelationMode mode = filterSet.getFilterType();
		if (mode != CorrelationMode.NONE && mode != CorrelationMode.AUTO && fRange != null) {
			//ManualRange
			filterSpectrum.fillInterval(1.0,new IndexRange(
					filterSet.getMinBoundary_Hz(),
					filterSet.getMaxBoundary_Hz(),
					filterSpectrum.getDelta()
					));
		} else {
			//FullRange
			filterSpectrum.fillInterval(1.0,new IndexRange(
					0.0,
					filterSpectrum.getLength() * filterSpectrum.getDelta(),
					filterSpectrum.getDelta()
					));
		}
		return filterSpectrum;
	}

	private double correlationScore(final QualityEstimator quality,
			final DataCurve curve) {
		return quality.computeQuality(curve);
	}

	/**
	 * Runs ROI detection over every bin of the initial filter, optionally limited to range; a null
	 * result, or one without a first curve, becomes a DetailedException, so callers always receive
	 * a curve.
	 */
	private NormResult runAutoFilter(
			final FrameCorrelationBank frames,
			final DataCurve spectrum1, final DataCurve spectrum2,
			Range range, boolean inclusive, final DataCurve initialFilter, final double velocity_MpS) throws DetailedException {
		
		NormResult result = null;
		
		IndexRange T = new IndexRange(0, initialFilter.getLength());
		// The auto filter is synchronized before ROI detection.
		autoFilter.synchronize();
		autoFilter.isSynchronized();
		result = autoFilter.detectRois(initialFilter, frames, spectrum1, spectrum2, T, range, inclusive, velocity_MpS);
		
		if (result == null || result.getFirst() == null ){
			throw new DetailedException("no auto filter result when correlating loggers ",
					"no auto filter result when correlating loggers ");
		}
		return result;
	}

	public CorrelationMode getFilterType() {
		return filterType;
	}
	
	/**
	 * Returns the cross-spectrum index behind the winning curve. For an auto win this is the index
	 * of the first candidate from the NormResult. For pass-band it is the configured index as is,
	 * without the clamping done in filterAndCorrelateFD. In all other cases it is 0.
	 */
	public int getSpectrumIndex() {
		int index = 0;
		switch (this.filterType) {
		case AUTO:
		case AUTO_WITH_INCLUSIVE_PRESELECTION:
		case AUTO_WITH_PRESELECTION: {
			index = this.autoResult.getIndices()[this.autoResult
					.indexOfFirstCandidate()];
			break;
		}
		case PASS_BAND_NORMED: {
			index = this.config.getSpectrumIndex();
			break;
		}
		default: {
			index = 0;
			break;
		}
		}
		return index;
	}

	public SpectrumFilter<?> getConfig() {
		return config;
	}
	
	public NormResult getAutoResult() {
		return this.autoResult;
	}
	
	/**
	 * Band of the winning mode, used for logging: the first auto candidate, the configured band
	 * for MANUAL and PASS_BAND_NORMED when a max boundary is set, and null for NONE and for modes
	 * without a case such as WAVELET.
	 */
	private Range getBoundaries() {		
		Range result = null;
		switch (filterType) {
		case AUTO:
		case AUTO_WITH_INCLUSIVE_PRESELECTION:
		case AUTO_WITH_PRESELECTION: {
			if (this.autoResult != null) {
				result =  this.autoResult.getCandidates().get(0);
			}
			break;
		}
		case MANUAL:
		case PASS_BAND_NORMED: {
			if (this.config.getMaxBoundary_Hz() != 0.0) {
				result = new Range(this.config.getMinBoundary_Hz(), this.config.getMaxBoundary_Hz());
			}
			break;
		}
		case NONE:{
			result = null;
			break;
		}
		}
		return result;
	}

	/**
	 * Recomputes the ROI spectrum over all bins with the auto filter from the last
	 * filterAndCorrelateFD call; returns null if that call has not happened, if any input is null
	 * or if the bank has no correlations.
	 */
	public DataCurve correlate(FrameCorrelationBank crossSpectra, DataCurve spectrum1, DataCurve spectrum2) {
		if (this.autoFilter != null && crossSpectra != null && spectrum1 != null && spectrum2 != null) {
			
			if (crossSpectra.getCorrelations() == null || crossSpectra.getCorrelations().length == 0) {
				return null;
			}
			IndexRange T = new IndexRange(0
					, crossSpectra.getCorrelations()[0].getLength());
			return this.autoFilter.computeRoiSpectrum(crossSpectra, spectrum1, spectrum2, T);
		}
		return null;
	}

	public eu.alvavan.common.correlation3.CorrelationCalculator<DT> getFilter() {
		return this.filter;
	}
}
