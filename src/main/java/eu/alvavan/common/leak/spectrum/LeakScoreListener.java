package eu.alvavan.common.leak.spectrum;

import eu.alvavan.common.sensor.logger.signal.SoundSignal2;

/**
 * Interface for listeners that process logger results
 */
public interface LeakScoreListener {
	/**
	 * Process a logger measurement
	 * 
	 * @param meas
	 */
    void onMeasurement(SoundSignal2<?, ?> meas);
	
	/**
	 * Report error while calculating a leak score
	 * 
	 * @param message
	 */
	void onError(String message);
}
