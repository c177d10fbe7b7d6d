/*
 * Checked exception that carries only a detail message describing a Bluetooth failure.
 */
package eu.alvavan.common.android.io.bluetooth;

public class BluetoothException extends Exception {

	public BluetoothException(String detailMessage) {
		super(detailMessage);
	}

}
