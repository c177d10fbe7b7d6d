/*
 * Callbacks for a connection: connect, device status, each received timed frame, and disconnect.
 */
package eu.alvavan.common.commlink;

import eu.alvavan.common.device.DeviceStatus;

public interface ConnectionListener {
    void onConnected();
    void onConnectionInfo(DeviceStatus info);
    void onPacket(TimedFrame packet);
    void onDisconnected();
}
