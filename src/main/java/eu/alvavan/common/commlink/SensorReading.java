package eu.alvavan.common.commlink;

import java.util.Date;

/**
 * Sensor state and battery level.
 */
public class SensorReading {

    private boolean active;

    private boolean charging;

    private Date timestamp;

    private int value;

    /**
     * Battery voltage.
     */
    private double voltage;

    private int level;

    public void reset() {
        voltage = 0;
        level = 0;
        active = false;
        charging = false;

        // Epoch zero is the reset timestamp rather than null.
        timestamp = new Date(0);
        value = 0;
    }

    /**
     * Read parsed information from the device frame.
     * 
     * @param frame
     *            with reading information.
     */
    public void parse(TimedFrame frame) {
        int prev;

        if (frame.command == 45) {
            // Scales a 12-bit reading (0 to 4095) to 0 to 6 V, e.g. 2730 gives about 4.0 V.
            voltage = (frame.getUnsignedShort(0) * 6.0) / 4095;
            prev = frame.getByte(2);
            charging = (prev & 1) != 0;
            active = (prev & 2) != 0;
            // Bits 0 and 1 are flags; the upper four bits of the byte form the level.
            level = prev >> 4;
            // Null when the frame is shorter than 11 bytes.
            timestamp = frame.readDateTime(4);
        }

        // Fields not in the frame's command keep their previous values.
        if (frame.command == 1) {
            value = frame.getByte(0);
        }
    }

    public int getValue() {
        return value;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isCharging() {
        return charging;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * Calculate battery charge from voltage.
     * 
     * @return battery charge as a percentage.
     */
    public int getPercent() {
        int val;

        // linear from 3.52 V, clamped to 0 - 100
        val = (int) ((voltage - 3.52) * 167);
        if (val < 0) {
            val = 0;
        }
        if (val > 100) {
            val = 100;
        }

        return val;
    }
}
