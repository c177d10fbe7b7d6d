/*
 * Computes 16-bit CRCs over arrays that hold one byte per int, formats minute counts and logger
 * time stamps, and writes little-endian shorts, ints and strings into such arrays. The four CRC
 * entry points all end in update and differ only in start value and offset. Only calculateCrc
 * takes a start value other than 0.
 */
package eu.alvavan.common.device;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The 16-bit CRC of the Commlink protocol and of firmware images, plus the little-endian
 * helpers used to build payloads. Values are ints holding one byte each (0..255).
 *
 * The CRC is CRC-16/CCITT: polynomial 0x1021, most significant bit first, no reflection, no
 * final XOR. Frames use the start value 0, so "123456789" gives 0x31C3 and the request
 * A5 01 (command 0x01 without data) is sent as A5 01 21 10.
 */
public class Checksum {

    /**
     * CRC of len values from off, start value 0. A request frame A5, cmd, data..., crcLo, crcHi
     * carries crc(frame, 1, 1 + data length); a reply A5, ack, payload..., crcLo, crcHi carries
     * (ack + crc(payload, 0, payload length)) &amp; 0xFFFF.
     */
    public static int crc(int[] buf, int off, int len) {
        return update(0, buf, off, len);
    }

    /**
     * CRC of the first size values with the given start value (0 or 0xFFFF for upgrade files).
     */
    public static int calculateCrc(int[] buf, int size, int start) {
        return update(start, buf, 0, size);
    }

    /**
     * CRC of the first len values, e.g. of a firmware block or a whole firmware image.
     */
    public static int compute(int[] buf, int len) {
        return crc(buf, 0, len);
    }

    /**
     * Checksum of a HEX firmware image, as in its header line and as a device reports it for its
     * cache (0x17): the CRC of the whole image, erased bytes (0xFF) included.
     */
    public static int calculateChecksum(int[] image, int size) {
        return crc(image, 0, size);
    }

    private static int update(int crc, int[] buf, int off, int len) {
        // The start value is cut to 16 bits, so a caller passing -1 starts from 0xFFFF.
        crc &= 0xFFFF;
        for (int i = off; i < off + len; i++) {
            // Only the low 8 bits of each value are used, placed in the register's high byte. A
            // lone 0x01 from start 0 reaches bit 15 after seven shifts and leaves 0x1021 after the
            // eighth.
            crc ^= (buf[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                // Masking to 0xFFFF after every shift keeps the register at 16 bits inside the
                // 32-bit int.
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
            }
        }
        return crc;
    }

    /**
     * Minutes from midnight as HH:mm, e.g. 754 gives "12:34".
     */
    public static String formatTime(int minutes) {
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }

    /**
     * Logger time stamps are unsigned seconds since 1970-01-01 UTC.
     */
    public static Date convertLoggerTimeStampToDate(int timestamp) {
        // Widening with 0xFFFFFFFFL reads a negative int as unsigned, so -1 gives 4294967295
        // seconds rather than a time before 1970.
        return new Date((timestamp & 0xFFFFFFFFL) * 1000);
    }

    /**
     * A time stamp in seconds since 1970-01-01 as yyyy-MM-dd HH:mm:ss, for log lines.
     */
    public static String format(long timestamp) {
        // The output uses the JVM's default time zone, not UTC.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(timestamp * 1000));
    }

    public static void writeShort(int[] buf, int off, int value) {
        // Low byte first: 0x1234 is written as 0x34, 0x12.
        buf[off] = value & 0xFF;
        buf[off + 1] = (value >> 8) & 0xFF;
    }

    public static void writeInt(int[] buf, int off, int value) {
        writeShort(buf, off, value);
        // The high half comes from a shift, and writeShort masks it, so the sign bits of a
        // negative value do not spill into the bytes.
        writeShort(buf, off + 2, value >> 16);
    }

    /**
     * Writes at most len characters of text, one value each; the rest of the field is left as it
     * is (zero in a new payload).
     */
    public static void writeString(int[] buf, int off, int len, String text) {
        for (int i = 0; i < len && i < text.length(); i++) {
            // Characters above 0xFF keep only their low 8 bits.
            buf[off + i] = text.charAt(i) & 0xFF;
        }
    }
}
