/*
 * Event object that carries a DeviceSettings instance from its source to listeners, which read it
 * through getDeviceSettings.
 */
package eu.alvavan.common.commlink;

import java.util.EventObject;

public class DeviceSettingsEvent extends EventObject {

    private DeviceSettings deviceSettings;

    public DeviceSettingsEvent(Object source, DeviceSettings deviceSettings) {
        super(source);

        this.deviceSettings = deviceSettings;
    }

    public DeviceSettings getDeviceSettings() {
        return deviceSettings;
    }

}
