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
	private int soundSignalId;
	private int deploymentId;
	private GeoCoord coord;
	private int serialNo;

	public LoggerInfo(LoggerDeployment2<?, ?> logger, int soundSignalId) {
		this.soundSignalId = soundSignalId;
		if (logger != null) {
			this.deploymentId = logger.getId();
			this.coord = logger.getCoord();
			this.serialNo = logger.getDevice().getSerialNo();
		}
	}

	public int getDeploymentId() {
		return deploymentId;
	}

	public int getSerialNo() {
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

	public int getSoundSignalId() {
		return soundSignalId;
	}

	/**
	 * The recording is looked up by the sound signal id given at construction, not by deploymentId.
	 */
	public SignalRecording<DT> lookupIn(StreamAccess<?, DT, ?> signals) {
		return signals.findSoundSignalById(this.soundSignalId);
	}

}
