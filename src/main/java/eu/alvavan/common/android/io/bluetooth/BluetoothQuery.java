package eu.alvavan.common.android.io.bluetooth;

/** Different Bluetooth requests that can be processed. */
public enum BluetoothQuery {
	/**
	 * PROJECT, LIST and REACHABLE are the request kinds.
	 */
	PROJECT,
	LIST,
	REACHABLE
}
