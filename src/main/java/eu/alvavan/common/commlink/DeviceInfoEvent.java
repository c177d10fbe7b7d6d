/*
 * Wraps a DeviceInfo in an EventObject so listeners receive it together with its source.
 */
package eu.alvavan.common.commlink;

import java.util.EventObject;

public class DeviceInfoEvent extends EventObject {
    private DeviceInfo deviceInfo;

    public DeviceInfoEvent(Object source, DeviceInfo deviceInfo) {
        super(source);
        this.deviceInfo = deviceInfo;
    }
}
