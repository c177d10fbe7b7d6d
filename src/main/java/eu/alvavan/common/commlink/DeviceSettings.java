/*
 * Holds a device's configuration and converts it to and from fixed-layout payloads of one byte per
 * int, keyed by command number. toPayload builds the data for a write command from the fields, and
 * parsePayload fills the fields from a reply with ack 0. The read and write commands form pairs
 * that share offsets: 3/4, 15/16, 17/18, 19/20, 21/22, 28/29 and 30/31. The AL820_ETH model
 * switches 15 and 16 from an APN string to network addresses and leaves 17 and 18 unused. Unknown
 * commands give a null payload or leave the fields untouched.
 */
package eu.alvavan.common.commlink;

import java.net.Inet4Address;
import java.util.Calendar;
import java.util.GregorianCalendar;

import eu.alvavan.common.data.device.DeviceModel;
import eu.alvavan.common.device.Checksum;

public class DeviceSettings {

    private int deviceType;
    private double latitude;
    private double longitude;
    private String label;
    private boolean gprsEnabled;
    private String pinCode;
    private int pollTimeout;
    private int receiveTimeout;
    private int sendTimeout;
    private int retryInterval = -1;
    private boolean portEnabled;
    private int port;
    private String hostName;
    private String hostAlias;
    private String apn;
    private String networkName, networkKey;
    private boolean ethDhcp;
    private Inet4Address ipAddress;
    private Inet4Address gateway;
    private Inet4Address netmask;
    private Inet4Address dnsServer;

    private String configName, configValue;

    private String siteName, siteCode, siteRegion;
    private int siteId;
    private int sampleRate;
    private int ackTimeout;
    private DeviceModel model;
    private String unitName;

    /**
     * The four timeouts start at 3000 until a command 3 reply replaces them.
     */
    public DeviceSettings(int deviceType, DeviceModel model) {
        this.deviceType = deviceType;
        this.model = model;

        sendTimeout = 3000;
        receiveTimeout = 3000;
        pollTimeout = 3000;
        ackTimeout = 3000;
    }

    /**
     * Writes four address octets at offset; a null address gives four zeros, so the same slots are
     * filled either way.
     */
    void writeAddress(int[] data, int offset, Inet4Address address) {
        if (address == null) {
            for (int end = offset + 4; offset < end; offset++)
                data[offset] = 0;
        } else {
            byte[] octets = address.getAddress();

            for (int i = 0; i < 4; i++)
                data[offset + i] = octets[i];
        }
    }

    /**
     * Returns a fresh array for the write commands handled below, or null for any other number.
     */
    public int[] toPayload(int command) {
        int[] payload = null;
        switch (command) {
            case 2:
                 {
                     // Takes the date and time from the local clock: day, 1-based month, year as a
                     // short, minutes since midnight as a short, then seconds and a zero. At
                     // 14:35:20 this gives 875 at offset 4 and 20 at offset 6.
                     payload = new int[8];

                    Calendar now = new GregorianCalendar();

                     payload[0] = now.get(Calendar.DATE);
                     payload[1] = now.get(Calendar.MONTH) + 1;

                    Checksum.writeShort(payload, 2, now.get(Calendar.YEAR));
                    Checksum.writeShort(payload, 4, now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE));

                    payload[6] = now.get(Calendar.SECOND);
                     payload[7] = 0;
                } break;
            case 4:
                // Builds 84 ints: of the first 12, only byte 1 (the GPRS flag) is set, and the
                // settings block starts at 12, so pollTimeout lands at 60. parsePayload for 3
                // reads back neither the GPRS flag nor the slots written as constants.
                payload = new int[12 + 72];
                payload[1] = gprsEnabled ? 1 : 0;

                Checksum.writeString(payload, 12 + 36, 4, pinCode);
                Checksum.writeShort(payload, 12 + 40, 3000);
                Checksum.writeShort(payload, 12 + 42, 3000);
                Checksum.writeShort(payload, 12 + 44, 3000);
                Checksum.writeShort(payload, 12 + 46, 3000);
                Checksum.writeShort(payload, 12 + 48, pollTimeout);
                Checksum.writeShort(payload, 12 + 50, sendTimeout);
                Checksum.writeShort(payload, 12 + 52, receiveTimeout);
                Checksum.writeShort(payload, 12 + 54, 1);
                Checksum.writeShort(payload, 12 + 56, retryInterval);

                Checksum.writeShort(payload, 12 + 58, ackTimeout);
                payload[12 + 60] = 32;
                payload[12 + 61] = 1;
                Checksum.writeShort(payload, 12 + 62, 44);
                payload[12 + 64] = 0x10;
                payload[12 + 65] = 0x01;
                Checksum.writeShort(payload, 12 + 66, 0);

                Checksum.writeShort(payload, 12 + 68, sampleRate);
                break;
            case 16:
                payload = new int[82];
                // The Ethernet model gets a DHCP flag, a zero byte and four addresses at offsets
                // 2, 6, 10 and 14; other models get an AT-style context string with the APN in
                // quotes, which parsePayload for 15 takes apart again.
                if (model == DeviceModel.AL820_ETH) {
                    payload[0] = ethDhcp ? 1 : 0;
                    payload[1] = 0;
                    writeAddress(payload, 2, ipAddress);
                    writeAddress(payload, 6, gateway);
                    writeAddress(payload, 10, netmask);
                    writeAddress(payload, 14, dnsServer);
                }
                else {
                    Checksum.writeString(payload, 0, 82, "+CGDCONT=1,\"IP\",\"" + apn + "\",\"0.0.0.0\",0,0");
                }
                break;
            case 18:
                payload = new int[64];


                // For the Ethernet model the 64 ints stay zero.
                if (model != DeviceModel.AL820_ETH) {
                    Checksum.writeString(payload, 0, 32, networkName);
                    Checksum.writeString(payload, 32, 32, networkKey);
                }
                break;
            case 20:
                payload = new int[108];
                    Checksum.writeString(payload, 0, 42, unitName);

                    // port is stored in 15 bits, the lowest bit of the high byte is the enabled flag
                    payload[42] = port & 0xFF;
                    // For example, port 8080 with the flag set gives 144 in byte 42 and 63 in byte
                    // 43; parsePayload for 19 restores 144 + 62 * 128 = 8080.
                    payload[43] = ((port >> 7) & 0xFE) + (portEnabled ? 1 : 0);

                    Checksum.writeString(payload, 44, 32, hostName);
                    Checksum.writeString(payload, 76, 32, hostAlias);

                break;
            case 22:
                payload = new int[64];
                Checksum.writeString(payload, 0, 32, configName);
                Checksum.writeString(payload, 32, 32, configValue);
                break;
            case 29:
                payload = new int[108];
                Checksum.writeString(payload, 0, 42, siteName);
                Checksum.writeShort(payload, 42, siteId);
                Checksum.writeString(payload, 44, 32, siteCode);
                Checksum.writeString(payload, 76, 32, siteRegion);
                break;
            case 31:
                payload = new int[60];
                // Degrees are scaled by 10^7 and truncated toward zero, so 52.5 becomes 525000000.
                // The label gets at most 51 of its 52 ints, and the last one is forced to zero.
                Checksum.writeInt(payload, 0, (int)(latitude * 10000000));
                Checksum.writeInt(payload, 4, (int)(longitude * 10000000));
                Checksum.writeString(payload, 8, 52 - 1, label);
                payload[59] = 0;
                break;
        }

        return payload;
    }

    public void parsePayload(int command, TimedFrame response) {
        // A non-zero ack leaves every field as it was; the command argument, not the frame's own
        // command, picks the layout.
        if (response.ack != 0)
            return;

        switch (command) {
            case 3:
                pinCode = response.getString(12 + 36, 4);
                pollTimeout = response.getUnsignedShort(12 + 48);
                sendTimeout = response.getUnsignedShort(12 + 50);
                receiveTimeout = response.getUnsignedShort(12 + 52);
                retryInterval = response.getUnsignedShort(12 + 56);
                ackTimeout = response.getUnsignedShort(12 + 58);
                // sampleRate is read as a signed short, while the timeouts are unsigned.
                sampleRate = response.getSignedShort(12 + 68);
                break;
            case 15:
                if (model == DeviceModel.AL820_ETH) {
                    ethDhcp = response.getByte(0) != 0;
                    ipAddress = response.getIpv4Address(2);
                    gateway = response.getIpv4Address(6);
                    netmask = response.getIpv4Address(10);
                    dnsServer = response.getIpv4Address(14);
                }
                else {
                    String atUrl = response.getString(0, 82);
                    // The APN sits after the 17-character prefix that toPayload writes and runs up
                    // to the next quote: with APN internet the string
                    // +CGDCONT=1,"IP","internet",... yields internet.
                    apn = atUrl.substring(17, atUrl.indexOf("\"", 17));
                }
                break;
            case 17:
                if (model != DeviceModel.AL820_ETH) {
                    networkName = response.getString(0, 32);
                    networkKey = response.getString(32, 32);
                }
                break;
            case 19: {
                unitName = response.getString(0, 42);

                // Bit 0 of byte 43 is masked off here and read separately as the enabled flag.
                port = response.getByte(42) + ((response.getByte(43) & 0xFE) * 128);

                portEnabled = (response.getByte(43) & 0x01) == 1;

                hostName = response.getString(44, 32);
                hostAlias = response.getString(76, 32);
                } break;
            case 30: {
                    // These are signed scaled integers, divided by 10^7 to match toPayload.
                    latitude = (int) response.getUnsignedInt(0) / 10000000.0;
                    longitude = (int) response.getUnsignedInt(4) / 10000000.0;

                    // The label is read over all 52 ints, including the final zero written by
                    // toPayload.
                    label = response.getString(8, 52);
                } break;
            case 21:
                configName = response.getString(0, 32);
                configValue = response.getString(32, 32);
                break;
            case 28:
                siteName = response.getString(0, 42);
                siteId = response.getUnsignedShort(42);
                siteCode = response.getString(44, 32);
                siteRegion = response.getString(76, 32);
                break;
        }
    }

    public int getDeviceType() {
        return deviceType;
    }

}
