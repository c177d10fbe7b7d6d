package eu.alvavan.common.android.io.commlink;

/**
 * Operation a DeviceClient runs once its service is connected.
 */
public enum CommlinkCommand {
	// not active
	NONE,
	// scan for devices using COMMLINK
	LIST,
	// check if the device is reachable via COMMLINK
	REACHABLE,
	// connect to COMMLINK
	CONNECT_COMMLINK,
	// continuously communicate with a reachable LOGGER / REPEATER using the
	// connected COMMLINK
	CONTACT_LOGGER,
	// communicate with a reachable ALPHA using the connected COMMLINK
	CONTACT_ALPHA,
	// continuously communicate with a reachable REPEATER using the connected
	// COMMLINK
	CONTACT_REPEATER,
	// send test data packets to the device
	CONNECTION_TEST,
	// write ALPHA settings via COMMLINK
	SEND_ALPHA_SETTINGS,
	// send request for ALPHA settings via COMMLINK
	RECEIVE_ALPHA_SETTINGS,
	// request ALPHA to send a test mail
	SEND_ALPHA_TEST_EMAIL,
	// receive ALPHA LogFile status
	RECEIVE_ALPHA_LOG_FILE,

	// set the Alpha device in Install mode
	ALPHA_INSTALL_MODE,

	// find connected antenna
	ALPHA_ANTENNA_SEARCH,
	/**
	 * Has no description; it appears with the other ALPHA operations.
	 */
	MODEM_INIT_RESULT,
	// Wakeup Alpha Repeater Devices
	WAKE_UP_DEVICES
}
