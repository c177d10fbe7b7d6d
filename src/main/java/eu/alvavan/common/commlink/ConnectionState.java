package eu.alvavan.common.commlink;

/**
 * The current state of the connection.
 */
public enum ConnectionState {

    /**
     * Device and connection closed.
     */
    DISCONNECTED,

    /**
     * Device connection start.
     */
    CONNECTING,

    /**
     * Device connected.
     */
    CONNECTED,

    /**
     * Initialization after connection.
     */
    INITIALIZING,

    /**
     * Device ready for communication.
     */
    READY,

    /**
     * The device is busy.
     */
    BUSY,

    /**
     * Bluetooth is switched off.
     */
    BLUETOOTH_OFF,

    /**
     * No remote device found.
     */
    COMMLINK_NOT_FOUND,

    /**
     * Device is not paired.
     */
    COMMLINK_NOT_PAIRED;
}
