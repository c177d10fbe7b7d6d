/*
 * Runs one correlation of two signals as a Runnable. It builds a CorrelationCalculator from the
 * filter config and correlates either in the time domain or from the cross spectra in the
 * frequency domain. A CorrelationFactory then uses the curve to update the output correlation.
 * When enabled, it also computes a coherence curve and stores it with the correlation spectrum.
 * Listeners receive the output on success or the exception message on failure, because run catches
 * every Exception.
 */
package eu.alvavan.common.correlation2;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import eu.alvavan.common.f.error.DetailedException;
import eu.alvavan.common.leak.pipe.PipeSegmentUtils;
import eu.alvavan.common.data.project.filter.SpectrumFilter;
import eu.alvavan.common.sensor.logger.deployment.SignalCorrelation;
import eu.alvavan.common.data.access.DataFactory;
import eu.alvavan.common.collect.SynchronizedList;
import eu.alvavan.common.curve.DataCurve;
import eu.alvavan.common.spectrum.Range;
import eu.alvavan.common.pipenetwork.Pipe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls the filter for a correlation and stores the results.
 */
public class CorrelationRunnable<DA, DT> implements Runnable {
	
	private static final Logger log = LoggerFactory.getLogger(CorrelationRunnable.class);
	/**
	 * Listeners are notified only at the end of run, through onResult or onMessage.
	 */
	private SynchronizedList<CorrelationListener> listeners = new SynchronizedList<CorrelationListener>();
	private boolean enabled = true;
	private final SignalCorrelation<DT> output;
	private final CorrelationRunnable2<DA, DT> params;
	private final SpectrumFilter<?> filterConfig;
	/**
	 * Segments and distance are read from params once, at construction.
	 */
	private List<? extends Pipe<?>> pipeSegments;
	private double loggerDistance;
	private CorrelationFactory<?, DT> correlator;

	public CorrelationRunnable(DataFactory<?, DT, ?> df, SignalCorrelation<DT> output,
			CorrelationRunnable2<DA, DT> params,
			final SpectrumFilter<?> filterConfig) {
		this.output = output;
		this.params = params;
		this.filterConfig = filterConfig;
		this.pipeSegments = params.getPipeSegments();
		this.loggerDistance = params.getLoggerDistance();
		this.correlator = new CorrelationFactory<>(df);
	}
	
	/**
	 * Switches calculating and storing the coherence curve on and off.
	 * @param enabled True to calculate and store the coherence curve.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Filters and correlates the signals in the time or frequency domain, updates the correlation
	 * and notifies the listeners.
	 */
	@Override
	public void run() {
		try {
			final CorrelationCalculator<DT> filter = new CorrelationCalculator<DT>(this.filterConfig,
					this.params.getDateTimeType());
			DataCurve scorr;
			if (this.params.isUseTimeDomain()) {
				
				// Only its frequency step is used here, to derive the default band.
				DataCurve correlationSpectrum = this.params.getCorrelationSpectrum();
				if (correlationSpectrum == null) {
					throw new NullPointerException(
							"CorrelationRunnable.getCorrelationCurve returned null");
				}
				// Example: a delta of 0.001 gives maxFreq_Hz 1000 and, with no configured max
				// boundary, a band of 0 to 500.
				final double maxFreq_Hz = 1 / correlationSpectrum.getDelta();
				Range range = null;
				if (this.filterConfig.getMaxBoundary_Hz() != 0.0) {
					range = new Range(
							this.filterConfig.getMinBoundary_Hz(),
							this.filterConfig.getMaxBoundary_Hz());
				}
				if (range == null) {
					range = new Range(0d, maxFreq_Hz/2);
				}
				// The same 6.764 goes to the window builder here and as customBeta below.
				CorrelationRunnable2.CorrelationFilter correlationFilter = new CorrelationRunnable2.CorrelationFilter(
						range, this.params.getFirstSignal().getSamplingRate(),
						6.764);
				// The max delay range serves as the correlation length and the settings' spectrum
				// index as the offset. Shift calculation follows isOneSync. Delay skipping and
				// high-compression optimisation are off, with at most 8192 correlation products.
				scorr = filter.correlateWithFilter(this.params.getFirstSignal(), this.params
						.getSecondSignal(), correlationFilter.window,
						6.764, this.params.getMaxDelayRange(),
						this.params.getSettings().getSpectrumIndex(), this.params.isOneSync(),
						false, 8192, false, null);
			} else { //frequency domain correlation
				// Average sound velocity and travel time over the pipe segments feed ROI detection
				// and the wavelet max delay.
				final double avgSoundVelocity = PipeSegmentUtils.getAverageSoundVelocity(this.pipeSegments);
				scorr = filter.filterAndCorrelateFD(
                        this.params.getCrossSpectra(),
                        this.params.getSpectrum1(),
                        this.params.getSpectrum2(),
                        avgSoundVelocity,
                        this.params.getFirstSignal(),
                        this.params.getSecondSignal(),
                        PipeSegmentUtils.getTravelTime(this.pipeSegments),
                        this.params.getResult());
			}
			// Checked only after correlating; a null list ends the run through the generic catch
			// and notifyError.
			if (this.pipeSegments == null) {
				throw new NullPointerException("pipeSegments");
			}
			this.correlator.updateCorrelation(scorr, this.output, this.pipeSegments,
					this.loggerDistance, filter);
			if (this.enabled) {
				// In the time-domain path no auto filter exists, so correlate returns null and the
				// warning branch runs.
				DataCurve coherenceCurve = filter.correlate(this.params.getCrossSpectra(), params.getSpectrum1(),params.getSpectrum2());
				DataCurve correlationSpectrum = this.params.getSpectrum();
				if (coherenceCurve == null) {
                    log.warn("coherenceCurve is null - not updating CorrelationSpectrum!");
                }
                else if (correlationSpectrum == null) {
                    log.warn("correlationSpectrum is null - not updating it!");
                }
                else {
				    this.correlator.storeCurves(correlationSpectrum, coherenceCurve, this.output);
                }
			}
			notifyListeners(this.output);
		}catch (DetailedException ex) {
			// Both handlers log the full stack trace; String.valueOf turns a null message into the
			// text null for listeners.
			final StringWriter writer = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(writer);
			ex.printStackTrace(printWriter);
			log.error("CalculationException when filtering correlation: "
					+ ex.getClass().getName() + ": " + ex.getMessage() + ": "
					+ writer.toString());
			notifyError(String.valueOf(ex.getMessage()));
		}
		catch (Exception ex) {
			final StringWriter writer = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(writer);
			ex.printStackTrace(printWriter);
			log.error("Could not filter correlation: "
					+ ex.getClass().getName() + ": " + ex.getMessage() + ": "
					+ writer.toString());
			notifyError(String.valueOf(ex.getMessage()));
		}
	}

	public SynchronizedList<CorrelationListener> getListeners() {
		return listeners;
	}
	
	private void notifyListeners(final SignalCorrelation<?> corr) {
		// Listeners are called over the array returned by toArray rather than over the list
		// itself.
		final CorrelationListener[] ls = listeners.toArray(CorrelationListener.class);
		for (CorrelationListener l : ls) {
			l.onResult(corr);
		}
	}

	private void notifyError(final String message) {
		final CorrelationListener[] ls = listeners.toArray(CorrelationListener.class);
		for (CorrelationListener l : ls) {
			l.onMessage(message);
		}
	}
}
