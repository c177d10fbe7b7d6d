/*
 * Result callbacks for device operations, all empty by default, so an implementor overrides only
 * the results of the operation it started. DeviceClient calls each one from dispatchMessage after
 * checking that the listener is present.
 */
package eu.alvavan.common.android.io.commlink;

import eu.alvavan.common.commlink.AlphaState;
import eu.alvavan.common.commlink.ConnectionTestEvent;
import eu.alvavan.common.commlink.DeviceSettings;
import eu.alvavan.common.commlink.LoggerInfo;
import eu.alvavan.common.commlink.PercentEvent;
import eu.alvavan.common.commlink.ResponseBuffer;
import eu.alvavan.common.commlink.TimeRecordTable;

public interface DeviceListener extends BaseListener {

	public default void onLoggerState(LoggerInfo response) {
	}

	public default void onAlphaState(AlphaState response) {
	}

	public default void onConnectionTest(ConnectionTestEvent response) {
	}

	public default void onAlphaTestEmailSent() {
	}

	public default void onAlphaInstallationMode() {
	}

	public default void onAlphaSettingsTransferred() {
	}

	/**
	 * Receives the ResponseBuffer unwrapped from the CommandEvent that arrives with message code
	 * 15.
	 */
	public default void onAlphaStatus(ResponseBuffer settings) {
	}

	/**
	 * Receives the settings unwrapped from the DeviceSettingsEvent of code 11.
	 */
	public default void onDeviceResult(DeviceSettings settings) {
	}

	public default void onAlphaModelInit(TimeRecordTable slot) {
	}

	public default void onFirmwareProgress(PercentEvent progress) {
	}

	public default void onAlphaNotReached() {
	}
	
	public default void onAlphaAntennaSearchStarted() {
	}

	
}
