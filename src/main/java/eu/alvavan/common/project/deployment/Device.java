/*
 * Defines an identifiable device with a serial number, device time, LED colour and state setter.
 */
package eu.alvavan.common.project.deployment;

import eu.alvavan.common.data.entity.Identifiable;
import eu.alvavan.common.data.device.DeviceState;
import eu.alvavan.common.data.device.LedColor;

public interface Device<DT> extends Identifiable {
	DT getDeviceTime();
	void setDeviceTime(DT deviceTime);
	
	int getSerialNo();
	
	LedColor getDeviceColor();
	void setDeviceColor(LedColor deviceColor);
	void setDeviceState(DeviceState state);
}
