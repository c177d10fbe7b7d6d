/*
 * Decodes a logger's status reply from a TimedFrame into final public fields. The frame's ack
 * becomes the status. When the status is 0 the payload is read at fixed offsets; otherwise every
 * field gets a fixed fallback value. toString and the two predicates only read these fields.
 */
package eu.alvavan.common.commlink;

import java.util.Date;

public class LoggerInfo {
    public final int status;
    public final int loggerNumber;
    public final Date date;
    public final int histogramCount;
    public final int dayCount;
    public final boolean recordingStored;
    public final int firmwareVersion;
    public final int rawLevel;
    public final double voltage;
    public final int rawTemperature;
    public final double temperature;
    public final int rawValueV;
    public final int offset;
    public final int interval;
    public final int sensitivity;
    public final int flags;
    public final int gain;
    public final int threshold;
    public final int rangeLow;
    public final int rangeHigh;
    public final int mode;
    public final int delay;

    public LoggerInfo(TimedFrame frame) {
        status = frame.ack;
        // Only status 0 carries a payload; any other status yields -1 for numeric fields, null
        // date, no stored recording and 0 for flags, mode and firmware version.
        if (status == 0) {
            // Payload positions: an int at 0, a date from 4, single bytes at 11 to 13, unsigned
            // 16-bit values at even offsets from 14 to 32, and single bytes at 34 and 35.
            loggerNumber = frame.getInt(0);
            date = frame.readDateTime(4);
            histogramCount = frame.getByte(11);
            dayCount = frame.getByte(12);
            recordingStored = (frame.getByte(13) & 1) == 1;
            // Byte 13 packs two fields: bit 0 tells whether a recording is stored, bits 1 to 7
            // plus 10 give the firmware version, e.g. 0x07 gives a stored recording and version 13.
            firmwareVersion = ((frame.getByte(13) & 0xFE) >> 1) + 10;
            rawLevel = frame.getUnsignedShort(14);
            // Scales the raw value so that 4095 gives 3.0; for example, raw 1365 gives 1.0.
            voltage = frame.getUnsignedShort(14) * 3.0 / 4095.0;
            rawTemperature = frame.getUnsignedShort(16);
            // The raw value is in tenths; for example, 215 gives 21.5.
            temperature = frame.getUnsignedShort(16) /10.0;
            rawValueV = frame.getUnsignedShort(18);
            offset =  frame.getUnsignedShort(20);
            interval =  frame.getUnsignedShort(22);
            sensitivity =  frame.getByte(24);
            flags =  frame.getByte(25);
            gain =  frame.getUnsignedShort(26);
            threshold =  frame.getUnsignedShort(28);
            rangeLow =  frame.getUnsignedShort(30);
            rangeHigh =  frame.getUnsignedShort(32);
            // Only the low four bits of byte 34 form the mode; for example, 0x35 gives 5.
            mode = (frame.getByte(34) & 0xF);
            delay = frame.getByte(35);
        } else {
            loggerNumber = -1;
            date = null;
            offset = -1;
            interval = -1;
            sensitivity = -1;
            gain = -1;
            threshold = -1;
            histogramCount = -1;
            dayCount = -1;
            recordingStored = false;
            rawLevel = -1;
            voltage = -1;
            rawTemperature = -1;
            temperature = -1;
            rawValueV = -1;
            flags = 0;
            rangeLow = -1;
            rangeHigh = -1;
            mode = 0;
            delay = -1;
            firmwareVersion = 0;
        }
    }

    @Override
    public String toString() {
        String msg = "";
        // Status 8 is the only non-zero status with its own text; any other prints the raw ack.
        switch (status) {
            case 8:
                msg = "Logger not found";
                break;
            case 0:
                msg += "Loggerno.: " + loggerNumber;
                break;
            default:
                msg += "Ack: " + status;
        }
        return msg;
    }

    public boolean isFlagged() {
        // Tests bit 1 of flags; the fallback branch sets flags to 0, so a reply without payload is
        // never flagged.
        return (flags&2) > 0;
    }

    public boolean isRecordingStored() {
        return recordingStored;
    }
}
