/*
 * Extends the base correlation run: once the base run has finished, it builds a storable
 * correlation from the results and reports completion or abortion through the base class's
 * notifiers. No correlation is built when the base run left no correlation spectrum.
 */
package eu.alvavan.common.correlation2;

import java.io.PrintWriter;
import java.io.StringWriter;

import eu.alvavan.common.sensor.logger.deployment.SignalCorrelation;
import eu.alvavan.common.data.access.DataFactory;
import eu.alvavan.common.curve.DataCurve;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the base correlation, then builds a correlation from its result and passes it to
 * notifyCompleted; failures are reported with notifyAborted.
 */
public class DbCorrelationRunnable<DA, DT> extends CorrelationRunnable2<DA, DT> {
	
	private static final Logger log = LoggerFactory.getLogger(DbCorrelationRunnable.class);

	public DbCorrelationRunnable(DataFactory<DA, DT, ?> df,
			LoggerInfo<DT> logger1, LoggerInfo<DT> logger2, DataCurve spectrumTemplate,
			CorrelationSettings settings) {
		super(df, 6.764, logger1, logger2, spectrumTemplate, settings);
	}

	@Override
	public void run() {
		super.run();
		DataCurve offsetSpectrum = this.getCorrelationSpectrum();
		// A null spectrum ends the run silently, with neither notifyCompleted nor notifyAborted.
		if (offsetSpectrum != null) {
			try {
				CorrelationFactory<DA, DT> correlator = new CorrelationFactory<DA, DT>(this.dataFactory);
				// The settings' storage quality is passed on here; a null return is reported with
				// notifyAborted instead of being stored.
				SignalCorrelation<DT> correlation = correlator.createCorrelation(
						this.getSpectrum(),
						this.calcFullSpectrum(),
						this.getFirstSignal(),
						this.getSecondSignal(),
						this.getLoggerDistance(),
						this.getLoggerConnection(),
						this.getPipeSegments(),
						offsetSpectrum,
						this.getSettings().getStorageQuality(),
						this.getFilterBank(),
						this.isAlwaysFrequency());	
				if (correlation != null) {
					this.notifyCompleted(correlation);
				}else{
					this.notifyAborted("Correlation cannot be stored in the db possibly due to one of the reasons "
							+ "1.No curve data 2.No pipe segments 3.Quality < Db storage setting.");
				}
			}
			catch (RuntimeException ex) {
				StringWriter writer = new StringWriter();
				PrintWriter printWriter = new PrintWriter(writer);
				ex.printStackTrace(printWriter);
				log.error("RuntimeException when correlating loggers " 
						+ this.getFirstLogger().getSerialNo()
						+ " and " + this.getSecondLogger().getSerialNo()
						+ ": " 
						+ ex.getClass().getName() + ": " 
						+ ex.getMessage() + ": " 
						+ writer.toString());
				this.notifyAborted("Internal error occurred while calculating correlation.");
			}
		}
	}	
}
