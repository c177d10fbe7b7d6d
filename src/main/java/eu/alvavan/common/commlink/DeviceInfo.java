/*
 * Parses a TimedFrame into firmware and hardware versions, status bytes and twelve channels of
 * values, choosing one of two fixed byte layouts by the frame's command. The legacy layout also
 * yields a timestamp, counter, state byte and position. The extended layout yields temperature,
 * battery, flags and status, and only two values per channel. Fields a layout does not read keep
 * their defaults. The second constructor sets only the power state.
 */
package eu.alvavan.common.commlink;

import java.util.Date;

public class DeviceInfo {
    public enum PowerState { OFF, SWITCHING_ON, ON }

    private PowerState powerState;
    //todo: rename below to more meaningful
    private int fwVersion;  //firmware version
    private int hwVersion;  //hardware version
    private int flags;
    private int temperature;
    private int battery;
    private int status;
    private Date timestamp;
    private int counter;
    private int stateByte;
    private int[] values0 = new int[12];
    private int[] values1 = new int[12];
    private int[] values2 = new int[12];
    private int[] lowBits = new int[12];
    private int[] highBits = new int[12];
    private double latitude;
    private double longitude;
    private int extra;

    /**
     * C'tor for the parsed values of a timed frame, frames of type 54 use the extended layout.
     * @param frame the timed frame
     */
    public DeviceInfo(TimedFrame frame) {
        // Only command 54 selects the extended layout; every other command value is parsed with
        // the legacy layout.
        if (frame.command == 54) {
        	parseExtended(frame); 
        } else {
        	parseLegacy(frame);
        }
    }

    /**
     * power state ctor
     * @param powerState  see enum above
     */
    public DeviceInfo(PowerState powerState) {
        // Every other field keeps its default, so the five channel arrays stay all zero.
        this.powerState = powerState;
    }

    void parseLegacy(TimedFrame frame) {
        // The first four bytes are an unsigned count of seconds, scaled by 1000 for Date's
        // milliseconds; reading resumes at byte 8, so bytes 4 to 7 are skipped.
        long ts = frame.getUnsignedInt(0);
        timestamp = new Date(ts * 1000);
        int offset = 8;
        fwVersion = frame.getInt(offset); offset += 4;
        hwVersion = frame.getInt(offset); offset += 4;
        counter = frame.getInt(offset); offset += 4;
        // Each channel takes five bytes, so the twelve channels span bytes 20 to 79, the state
        // byte sits at 80, latitude at 81, longitude at 85 and extra at 89.
        for (byte ch = 0; ch <12; ch++) {
            values0[ch] = frame.getByte(offset); offset += 1;
            values1[ch] = frame.getByte(offset); offset += 1;
            values2[ch] = frame.getByte(offset); offset += 1;
            int value = frame.getUnsignedShort(offset); offset += 2;
            // For example, a word of 901 splits into 901 & 127 = 5 and 901 >> 7 = 7.
            lowBits[ch] = value &127;                   //bit 0-6
            highBits[ch] = (value >> 7) & 511;          //bit 7-15
        }
        stateByte = frame.getByte(offset);
        offset += 1;
        int rawLatitude = frame.getInt(offset);
        // A raw value of 123456789 becomes 12.3456789.
        latitude = rawLatitude * 0.0000001;
        offset += 4;
        int rawLongitude = frame.getInt(offset);
        longitude = rawLongitude * 0.0000001;
        offset += 4;
        extra = frame.getByte(offset);

    }

    void parseExtended(TimedFrame frame) {
    	// The extended layout uses fixed positions with no timestamp; temperature is read signed,
    	// so negative readings survive.
    	hwVersion = frame.getUnsignedShort(4);
        fwVersion = frame.getUnsignedShort(6);
        flags = frame.getByte(1);
        temperature = frame.getSignedByte(0);
        battery = frame.getByte(2);
        status = frame.getByte(3);
        for (int ch = 0; ch <12; ch++) {
            // Channel ch reads bytes 40+2*ch and 41+2*ch, ending at byte 63.
            values0[ch] = frame.getByte(40+ch*2); 
            values1[ch] = frame.getByte(41+ch*2);
         }
    }
}
