package eu.alvavan.common.correlation2;

import eu.alvavan.common.geo.GeoCoord;
import eu.alvavan.common.geo.GeoPoint;
import eu.alvavan.common.sensor.logger.LoggerDeployment2;
import eu.alvavan.common.sensor.logger.signal.SignalRecording;
import eu.alvavan.common.data.repository.StreamAccess;

/**
 * This Class is intended to be Lightweight object only for the correlation purpose
 * This class only holds the minimal Info required to correlate two loggers..
 *
 * @param <DT> The data type specific to concrete implementation.
 */
public class LoggerInfo<DT> implements GeoPoint {
	private int index;
	private int loggerId;
	private GeoCoord coord;
	private int serialNo;

	public LoggerInfo(LoggerDeployment2<?, ?> logger, int index) {
		this.index = index;
		if (logger != null) {
			this.loggerId = logger.getId();
			this.coord = logger.getCoord();
			this.serialNo = logger.getDevice().getSerialNo();
		}
	}

	public int getLoggerId() {
		return loggerId;
	}

	public int getSerialNo2() {
		return serialNo;
	}

	
	@Override
	public double getLat() {
		return coord.getLat();
	}

	@Override
	public double getLon() {
		return coord.getLon();
	}

	public int getIndex() {
		return index;
	}

	/**
	 * The recording is looked up by the index given at construction, not by loggerId.
	 */
	public SignalRecording<DT> lookupIn(StreamAccess<?, DT, ?> signals) {
		return signals.findSoundSignalById(this.index);
	}

}
