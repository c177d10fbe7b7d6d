package eu.alvavan.common.sensor.device;

import eu.alvavan.common.project.deployment.LoggerMeasurement;

/**
 * A humidity device.
 *
 * @param <DateTime> Type of the date time object.
 */
public interface HumidityDevice<DateTime> extends LoggerMeasurement<DateTime> {

    /**
     * Humidity readings are stored as integers while their matching temperatures are doubles.
     */
    void setBatteryLevel(Integer batteryLevel);

    /**
     * Each extreme humidity value is paired with the temperature taken alongside it.
     */
    void setMaxHumidity(Integer maxHumidity);

    void setMaxHumidityTemp(Double maxHumidityTemp);

    void setMinHumidity(Integer minHumidity);

    void setMinHumidityTemp(Double minHumidityTemp);
}
