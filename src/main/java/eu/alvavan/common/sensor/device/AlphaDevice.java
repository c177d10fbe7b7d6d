package eu.alvavan.common.sensor.device;

import eu.alvavan.common.data.device.DeviceModel;

/**
 * A field device.
 *
 * @param <DateTime> Type of the date time object.
 */
public interface AlphaDevice<DateTime> extends eu.alvavan.common.project.deployment.Device<DateTime> {

    /**
     * The three handle*Update hooks do nothing by default, so implementations that ignore these
     * updates need not override them.
     */
    default void handleVersionUpdate(Integer version) {
        // NOOP
    }

    default void handleTypeUpdate(Integer type) {
        // NOOP
    }

    default void handleMinorUpdate(Integer minor) {
        // NOOP
    }

    void setLastGpsTimeLocal(DateTime lastGpsTimeLocal);

    /**
     * Offset in minutes, not hours, so zones with half or quarter hour offsets fit.
     */
    void setTimezoneOffsetMinutes(Integer timezoneOffsetMinutes);

    DeviceModel getType();

    Integer getVersion();

    void setType(DeviceModel type);

    void setVersion(Integer version);
}
