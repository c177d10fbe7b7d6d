/*
 * Event carrying a firmware update status and a percent. toString prints "status percent%" when
 * percent is zero or more; a negative percent prints the status alone.
 */
package eu.alvavan.common.commlink;

import java.util.EventObject;

public class PercentEvent extends EventObject {
    private FirmwareUpdateStatus device;
    private int percent;

    public PercentEvent(Object source, FirmwareUpdateStatus device, int percent) {
        super(source);
        this.device = device;
        this.percent = percent;
    }

    public int getPercent() {
        return percent;
    }

    public FirmwareUpdateStatus getDevice() {
        return device;
    }

    @Override
    public String toString() {
        String message;
        if (percent >=0) {
            message= device + " " + percent + "%";
        } else {
            message=device.toString();
        }
        return message;
    }
}
