/*
 * Outcomes that DeviceConnection.connect reports.
 */
package eu.alvavan.common.device;

public enum DeviceStatus {
	OK,
	REMOTE_DEVICE_NOT_FOUND,
	CONNECTIONDEVICE_NOT_AVAILABLE,
	REMOTE_DEVICE_NOT_IN_LIST,
	ERROR,
}
