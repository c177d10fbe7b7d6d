package eu.alvavan.common.sensor.logger.signal;

import eu.alvavan.common.sound.DeviceType;
import eu.alvavan.common.data.project.deployment.radio.ExtendedDevice;
import eu.alvavan.common.project.deployment.LoggerMeasurement;
import eu.alvavan.common.sensor.device.LoggerDevice;
import eu.alvavan.common.util.ArrayConverter;

/**
 * Sound measurement of a logger. Many setters here are no-op defaults, so values sent to them are
 * dropped unless an implementation overrides them.
 */
public interface SoundSignal2<DateTime, Timespan> extends LoggerMeasurement<DateTime> {

    Double getAmpLevel();

    Double getBandwidth();

    /**
     * Returns the lowest decibel of the recording.
     *
     * @return The lowest decibel of the recording.
     */
    Double getDbMin();

    byte[] getHistogramData();

    /**
     * Converts the stored bytes on each call; a null histogram is passed straight to the
     * converter.
     */
    default int[] getHistogramValues() {
        return ArrayConverter.bytesToInts(getHistogramData());
    }

    /**
     * Returns the leak score.
     *
     * @return The leak score.
     */
    Double getLeakScore();

    /**
     * Returns the leak value.
     *
     * @return The leak value.
     */
    int getLeakValue();

    DateTime getMeasStopTime();

    /**
     * Returns the sampling time.
     *
     * @return The sampling time.
     */
    int getSamplingTime();

    SignalRecording<DateTime> getSoundSignal();

    void setAmpLevel(Double ampLevel);

    /**
     * No-op by default.
     */
    default void setLatitude(double latitude) {
        // NOOP
    }

    void setBandwidth(Double bandwidth);

    /**
     * No-op by default, like setLatitude.
     */
    default void setLongitude(double longitude) {
        // NOOP
    }

    /**
     * Sets the GPS quality.
     *
     * @param gpsQuality The GPS quality.
     */
    void setGpsQuality(Integer gpsQuality);

    /**
     * Sets the leak score.
     *
     * @param leakScore The leak score.
     */
    void setLeakScore(Double leakScore);

    /**
     * Sets the leak value.
     *
     * @param leakValue The leak value.
     */
    void setLeakValue(int leakValue);

    /**
     * Sets the lowest decibel.
     *
     * @param lowestDb The lowest decibel.
     */
    void setLowestDecibel(Float lowestDb);

    void setMeasStopTime(DateTime stopTime);

    /**
     * Sets the highest decibel.
     *
     * @param highestDb The highest decibel.
     */
    void setPeakDecibel(Float highestDb);

    void setRssi(Integer rssi);

    /**
     * No-op by default; setRssi is the setter that must be implemented.
     */
    default void setRssiValue(Integer rssi) {
        // NOOP
    }

    /**
     * Sets the sampling time.
     *
     * @param samplingTime The sampling time.
     */
    void setSamplingTime(int samplingTime);

    default void setIntValue(Integer value) {
        // NOOP
    }

    default void setLabel(String label) {
        // NOOP
    }

    default void setTimeValue(DateTime startTime) {
        // NOOP
    }

    default void setDeviceSource(LoggerDevice<DateTime> deployment) {
        // NOOP
    }

    default void setRepeaterDeployment(ExtendedDevice<DateTime, Timespan> deployment) {
        // NOOP
    }

    /**
     * Returns null by default, so callers must check for missing counters.
     */
    default SignalCounters getSoundSignalCounters() {
        return null;
    }

    /**
     * Throws by default, so setting counters fails on implementations that do not override it.
     */
    default void setSoundSignalCounters(SignalCounters counters) {
        throw new UnsupportedOperationException();
    }

    default void setSoundSignalSetting(DeviceType deviceType) {
        // NOOP
    }

}
