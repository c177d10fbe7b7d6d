/*
 * Contract for a link to a remote device: connect feeds received values into a RingBuffer, and
 * write sends int buffers.
 */
package eu.alvavan.common.device;

public interface DeviceConnection {
	public DeviceStatus connect(final String remoteDeviceName, final RingBuffer recvQueue);
	public void write(final int[] msgBuf, final int offset, final int length);
	public boolean isReady();
	public String[] listDevices();
	public void disconnect();
	public void reset();
	public boolean isScanning();
}
