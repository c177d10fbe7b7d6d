package eu.alvavan.stubs.commlink;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eu.alvavan.common.device.Checksum;

/**
 * STAND-IN for the real Commlink device (the Bluetooth radio link to the loggers); it is not the
 * device and not its firmware. A small simulation that answers the app's unframed requests
 * (A5, cmd, data, CRC) on a pair of streams, computed from the loggers it holds, with the frame
 * CRC of {@link Checksum} checked on every request (a request with a bad CRC gets no reply, as a
 * lost frame) and used on every reply (A5, ack, payload, (ack + crc(payload)) &amp; 0xFFFF).
 *
 * Firmware update: erase 0x1B, position 0x2C, 32-byte chunks 0x2B into a 64 KB cache, cache CRC
 * 0x17 over the flash area from {@link #FLASH_START}, update 0x1E with that CRC keeps the
 * received image ({@link #getInstalledImage()}).
 */
public class CommlinkStandIn {

    /** Start address of the flash area, i.e. of a 40 KB HEX image (first address "@6000"). */
    public static final int FLASH_START = 0x6000;
    static final int ACK_OK = 0;
    static final int ACK_ERROR = 1;
    static final int ACK_NOT_FOUND = 8;

    /** Data bytes of each request the app sends. */
    private static final Map<Integer, Integer> REQUEST_LENGTHS = new HashMap<>();
    static {
        int[][] lengths = {{0x01, 0}, {0x02, 7}, {0x03, 2}, {0x05, 1}, {0x06, 0}, {0x08, 8}, {0x10, 4},
                {0x14, 4}, {0x17, 0}, {0x1B, 0}, {0x1E, 2}, {0x26, 8}, {0x27, 0}, {0x28, 4}, {0x29, 5},
                {0x2A, 11}, {0x2B, 32}, {0x2C, 2}, {0x2D, 0}, {0x31, 5}, {0x32, 0}, {0x33, 4}, {0x34, 12},
                {0x35, 20}, {0x3D, 35}, {0x3E, 2}, {0x51, 4}, {0x52, 9}};
        for (int[] l : lengths) {
            REQUEST_LENGTHS.put(l[0], l[1]);
        }
    }

    /** A logger in radio range. */
    public static class Logger {
        final int serial;
        /** Battery in volts (0..3 V scale of the logger), temperature in degrees Celsius. */
        final double battery;
        final double temperature;
        /** Firmware a.b.c, shown by the app as firmware version a*10+b and mode c. */
        final int firmwareMajor, firmwareMinor, firmwarePatch;
        /** Radio signal, a signed byte (200 is -56). */
        final int rssi = 200;
        /** Day histograms of 127 bins, newest first, for consecutive days ending at lastDay. */
        final List<int[]> days = new ArrayList<>();
        Calendar lastDay;
        Sound sound;
        /** Settings written by the app (0x34, 0x26/0x3D) and reported back. */
        int startOffset, stopOffset, sensitivity, flags, channelLow, channelHigh;
        long clockOffsetMs;
        int searches, frames;
        /** Recording start (minute of the day) of the last correlation settings 0x2A, null before. */
        Integer correlationStart;
        /** Recordings and the pause between them (seconds) of the last correlation settings 0x2A. */
        int correlationBlocks, correlationPause;

        Logger(int serial, double battery, double temperature, int major, int minor, int patch) {
            this.serial = serial;
            this.battery = battery;
            this.temperature = temperature;
            this.firmwareMajor = major;
            this.firmwareMinor = minor;
            this.firmwarePatch = patch;
        }

        /** Day histograms (127 bins each) of consecutive days: lastDay first, then the days before. */
        public Logger setDays(Calendar lastDay, int[]... histograms) {
            this.lastDay = lastDay;
            days.clear();
            for (int[] bins : histograms) {
                days.add(Arrays.copyOf(bins, 127));
            }
            return this;
        }

        public Logger setSound(Sound sound) {
            this.sound = sound;
            return this;
        }

        public Integer getCorrelationStart() {
            return correlationStart;
        }

        public int getCorrelationBlocks() {
            return correlationBlocks;
        }

        public int getCorrelationPause() {
            return correlationPause;
        }

        /** Start of the level measurement (minute of the day; 3000 is off) last written by 0x34. */
        public int getMeasurementStart() {
            return startOffset;
        }
    }

    /**
     * A recorded sound: up to 4 blocks with their start times and the bytes of all blocks, as the
     * app reads them: blocks x channels x 128 bytes (compression 0), 1024 (1, 2, 4), 512 (5) or
     * 1536 (3).
     */
    public static class Sound {
        final Date[] blockStarts;
        final int sampleRateCode, compression, channels;
        final byte[] data;

        public Sound(Date[] blockStarts, int sampleRateCode, int compression, int channels, byte[] data) {
            this.blockStarts = blockStarts;
            this.sampleRateCode = sampleRateCode;
            this.compression = compression;
            this.channels = channels;
            this.data = data;
        }
    }

    private final Map<Integer, Logger> loggers = new HashMap<>();
    private final int firmwareVersion;
    private final double battery;
    private Long clockOffsetMs;
    private final int[] cache = new int[65536];
    private int cachePos;
    private int[] installedImage;
    /** Serial of the logger the last 0x32 reported, 0 before. */
    private int lastHeard;

    /**
     * @param firmwareVersion reported by 0x01, e.g. 236 for 2.36
     * @param battery in volts (0..6 V)
     */
    public CommlinkStandIn(int firmwareVersion, double battery) {
        this.firmwareVersion = firmwareVersion;
        this.battery = battery;
    }

    public synchronized Logger addLogger(int serial, double battery, double temperature, int major, int minor, int patch) {
        Logger logger = new Logger(serial, battery, temperature, major, minor, patch);
        loggers.put(serial, logger);
        return logger;
    }

    /** The flash image taken by the last update 0x1E, null before. */
    public synchronized int[] getInstalledImage() {
        return installedImage;
    }

    /**
     * Serves one connection on a daemon thread until the app's stream ends: e.g. under Robolectric
     * serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder()).
     */
    public Thread serve(final InputStream fromApp, final OutputStream toApp) {
        Thread thread = new Thread("Commlink stand-in") {
            @Override
            public void run() {
                try {
                    readRequests(fromApp, toApp);
                } catch (IOException e) {
                    // connection closed
                }
                try {
                    toApp.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private void readRequests(InputStream in, OutputStream out) throws IOException {
        int b;
        while ((b = in.read()) >= 0) {
            // anything outside a frame, e.g. the app's keep-alive 0x00, is skipped
            if (b != 0xA5) {
                continue;
            }
            int cmd = in.read();
            Integer length = REQUEST_LENGTHS.get(cmd);
            if (length == null) {
                reply(out, ACK_ERROR, null);
                continue;
            }
            int[] frame = new int[length + 1];
            frame[0] = cmd;
            for (int i = 1; i <= length; i++) {
                frame[i] = in.read();
            }
            int crc = in.read();
            crc += in.read() * 256;
            if (crc != Checksum.crc(frame, 0, frame.length)) {
                continue;
            }
            int[] data = Arrays.copyOfRange(frame, 1, frame.length);
            synchronized (this) {
                answer(out, cmd, data);
            }
        }
    }

    private void reply(OutputStream out, int ack, int[] payload) throws IOException {
        int n = payload == null ? 0 : payload.length;
        byte[] frame = new byte[n + 4];
        frame[0] = (byte) 0xA5;
        frame[1] = (byte) ack;
        for (int i = 0; i < n; i++) {
            frame[2 + i] = (byte) payload[i];
        }
        int crc = (ack + Checksum.crc(payload, 0, n)) & 0xFFFF;
        frame[n + 2] = (byte) crc;
        frame[n + 3] = (byte) (crc >> 8);
        out.write(frame);
        out.flush();
    }

    private void answer(OutputStream out, int cmd, int[] data) throws IOException {
        switch (cmd) {
            case 0x01: // firmware version
                reply(out, ACK_OK, new int[]{firmwareVersion, 0, 0, 0, 0});
                return;
            case 0x2D: { // status: battery, flags, clock
                int[] p = new int[11];
                Checksum.writeShort(p, 0, (int) Math.round(battery * 4095 / 6));
                p[2] = (clockOffsetMs != null ? 1 : 0) | 2;
                writeDateTime(p, 4, now(clockOffsetMs == null ? 0 : clockOffsetMs));
                reply(out, ACK_OK, p);
                return;
            }
            case 0x02: { // set the Commlink clock
                Calendar c = new GregorianCalendar(data[3] * 256 + data[2], data[1] - 1, data[0],
                        0, 0, data[6]);
                c.add(Calendar.MINUTE, data[4] + data[5] * 256);
                clockOffsetMs = c.getTimeInMillis() - System.currentTimeMillis();
                reply(out, ACK_OK, null);
                return;
            }
            case 0x17: // CRC of the flash area of the cache
                reply(out, ACK_OK, shortPayload(flashCrc()));
                return;
            case 0x1B: // erase the cache
                Arrays.fill(cache, 0xFF);
                cachePos = 0;
                reply(out, ACK_OK, null);
                return;
            case 0x2C: // cache position
                cachePos = data[0] + data[1] * 256;
                reply(out, ACK_OK, null);
                return;
            case 0x2B: // 32 bytes at the cache position
                System.arraycopy(data, 0, cache, cachePos, Math.min(32, cache.length - cachePos));
                cachePos += 32;
                reply(out, ACK_OK, null);
                return;
            case 0x1E: // update with the image in the cache, if the CRC given is the cache's
                if (data[0] + data[1] * 256 != flashCrc()) {
                    reply(out, ACK_NOT_FOUND, null);
                    return;
                }
                installedImage = Arrays.copyOfRange(cache, FLASH_START, cache.length);
                reply(out, ACK_OK, null);
                return;
            case 0x32: { // soft sync: the next logger heard, in serial order and round again
                Logger heard = null;
                for (Logger l : new java.util.TreeMap<>(loggers).values()) {
                    if (heard == null || (l.serial > lastHeard && heard.serial <= lastHeard)) {
                        heard = l;
                    }
                }
                if (heard == null) {
                    reply(out, ACK_OK, new int[363]);
                    return;
                }
                lastHeard = heard.serial;
                heard.frames++;
                reply(out, ACK_OK, searchSpecific(heard));
                return;
            }
            case 0x03: // wakeup (older firmware), sync mode, cancel
            case 0x27:
            case 0x3E:
            case 0x05:
            case 0x06:
                reply(out, ACK_OK, null);
                return;
            default:
                break;
        }
        // the rest is addressed to a logger
        Logger logger = loggers.get(data[0] + (data[1] << 8) + (data[2] << 16) + (data[3] << 24));
        if (logger == null) {
            reply(out, ACK_NOT_FOUND, null);
            return;
        }
        logger.frames++;
        switch (cmd) {
            case 0x14: // search: logger info
                logger.searches++;
                reply(out, ACK_OK, loggerInfo(logger, 36));
                break;
            case 0x33: // search specific: logger info, day records, newest histogram
                reply(out, ACK_OK, searchSpecific(logger));
                break;
            case 0x31: { // histogram of day data[4]
                if (data[4] >= logger.days.size()) {
                    reply(out, ACK_NOT_FOUND, null);
                    break;
                }
                int[] p = new int[133];
                writeHistogram(p, 0, logger, data[4]);
                reply(out, ACK_OK, p);
                break;
            }
            case 0x28: // sound header, 0x51 with the compression byte
            case 0x51:
                if (logger.sound == null) {
                    reply(out, ACK_NOT_FOUND, null);
                    break;
                }
                reply(out, ACK_OK, soundHeader(logger, cmd == 0x51 ? 50 : 49));
                break;
            case 0x29: // 256 sound bytes by index, 0x52 by offset
            case 0x52: {
                if (logger.sound == null) {
                    reply(out, ACK_NOT_FOUND, null);
                    break;
                }
                int offset = cmd == 0x29 ? data[4] * 256
                        : data[4] + (data[5] << 8) + (data[6] << 16) + (data[7] << 24);
                int[] p = new int[256];
                for (int i = 0; i < 256 && offset + i < logger.sound.data.length; i++) {
                    p[i] = logger.sound.data[offset + i] & 0xFF;
                }
                reply(out, ACK_OK, p);
                break;
            }
            case 0x34: // measurement range
                logger.startOffset = data[4] + data[5] * 256;
                logger.stopOffset = data[6] + data[7] * 256;
                logger.sensitivity = data[8];
                logger.flags = data[9];
                reply(out, ACK_OK, null);
                break;
            case 0x26: // channel limits; 0x3D channel config (channel 0 bounds times 4 first)
                logger.channelLow = data[4] + data[5] * 256;
                logger.channelHigh = data[6] + data[7] * 256;
                reply(out, ACK_OK, null);
                break;
            case 0x3D:
                logger.channelLow = (data[4] + data[5] * 256) / 4;
                logger.channelHigh = (data[6] + data[7] * 256) / 4;
                reply(out, ACK_OK, null);
                break;
            case 0x10: // logger clock set to the Commlink clock
                logger.clockOffsetMs = clockOffsetMs == null ? 0 : clockOffsetMs;
                reply(out, ACK_OK, null);
                break;
            case 0x35: { // logger command: radio counters
                int[] p = new int[16];
                Checksum.writeInt(p, 0, logger.searches);
                Checksum.writeInt(p, 4, logger.frames);
                Checksum.writeShort(p, 8, logger.sound != null ? 1 : 0);
                reply(out, ACK_OK, p);
                break;
            }
            case 0x2A: // correlation settings: recording start, sampling factor, recordings (low
                // nibble; the signal type above), pause
                logger.correlationStart = data[4] + data[5] * 256;
                logger.correlationBlocks = data[7] & 0xF;
                logger.correlationPause = data[8] + data[9] * 256;
                reply(out, ACK_OK, null);
                break;
            default: // 0x08 lock
                reply(out, ACK_OK, null);
                break;
        }
    }

    private static int[] searchSpecific(Logger logger) {
        logger.searches++;
        int[] p = loggerInfo(logger, 363);
        if (!logger.days.isEmpty()) {
            writeDate(p, 36, logger.lastDay, 0);
            for (int i = 0; i < logger.days.size() && i < 31; i++) {
                writeDayRecord(p, 40 + i * 6, logger, logger.days.get(i));
            }
            writeHistogram(p, 230, logger, 0);
        }
        return p;
    }

    private int flashCrc() {
        return Checksum.calculateChecksum(Arrays.copyOfRange(cache, FLASH_START, cache.length),
                cache.length - FLASH_START);
    }

    private static int[] shortPayload(int value) {
        int[] p = new int[2];
        Checksum.writeShort(p, 0, value);
        return p;
    }

    private static Calendar now(long offsetMs) {
        Calendar c = new GregorianCalendar();
        c.setTimeInMillis(System.currentTimeMillis() + offsetMs);
        return c;
    }

    private static void writeDate(int[] p, int off, Calendar day, int daysBefore) {
        Calendar c = (Calendar) day.clone();
        c.add(Calendar.DAY_OF_MONTH, -daysBefore);
        p[off] = c.get(Calendar.DAY_OF_MONTH);
        p[off + 1] = c.get(Calendar.MONTH) + 1;
        Checksum.writeShort(p, off + 2, c.get(Calendar.YEAR));
    }

    private static void writeDateTime(int[] p, int off, Calendar c) {
        writeDate(p, off, c, 0);
        Checksum.writeShort(p, off + 4, c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE));
        p[off + 6] = c.get(Calendar.SECOND);
    }

    /** LoggerInfo layout: serial, clock, counts, flags and firmware, battery, temperature, settings. */
    private static int[] loggerInfo(Logger l, int size) {
        int[] p = new int[size];
        Checksum.writeInt(p, 0, l.serial);
        writeDateTime(p, 4, now(l.clockOffsetMs));
        p[11] = l.days.size();
        p[12] = l.days.size();
        p[13] = (l.sound != null ? 1 : 0) | ((l.firmwareMajor * 10 + l.firmwareMinor - 10) << 1);
        Checksum.writeShort(p, 14, (int) Math.round(l.battery * 4095 / 3));
        Checksum.writeShort(p, 16, (int) Math.round(l.temperature * 10));
        Checksum.writeShort(p, 18, 0xFFFF);
        Checksum.writeShort(p, 20, l.startOffset);
        Checksum.writeShort(p, 22, l.stopOffset);
        p[24] = l.sensitivity;
        p[25] = l.flags;
        Checksum.writeShort(p, 26, l.channelLow);
        Checksum.writeShort(p, 28, l.channelHigh);
        p[34] = l.firmwarePatch & 0xF;
        p[35] = l.rssi;
        return p;
    }

    /**
     * Day record: level (peak bin / 2), lowest level * 2 (first non-zero bin), battery, lowest and
     * highest temperature.
     */
    private static void writeDayRecord(int[] p, int off, Logger l, int[] bins) {
        int first = 0;
        while (first < 126 && bins[first] == 0) {
            first++;
        }
        p[off] = peak(bins) / 2;
        p[off + 1] = first;
        p[off + 2] = Math.max(0, Math.min(255, (int) Math.round((l.battery * 4095 / 3 - 2730) / 10)));
        p[off + 3] = Math.max(0, Math.min(255, (int) Math.round((l.temperature + 30) * 2)));
        p[off + 4] = p[off + 3];
    }

    /** Histogram: date, scale (the peak count, so the bins scale to themselves), 127 bins. */
    private static void writeHistogram(int[] p, int off, Logger l, int index) {
        int[] bins = l.days.get(index);
        writeDate(p, off, l.lastDay, index);
        Checksum.writeShort(p, off + 4, bins[peak(bins)]);
        for (int i = 0; i < 127; i++) {
            p[off + 6 + i] = bins[i] & 0xFF;
        }
    }

    private static int peak(int[] bins) {
        int max = 0;
        for (int i = 1; i < bins.length; i++) {
            if (bins[i] > bins[max]) {
                max = i;
            }
        }
        return max;
    }

    /** SignalBlockHeader layout: times in seconds since 1970, 4 block slots, rate, counts, mode. */
    private static int[] soundHeader(Logger l, int size) {
        Sound s = l.sound;
        int[] p = new int[size];
        int blocks = Math.min(4, s.blockStarts.length);
        Checksum.writeInt(p, 0, l.serial);
        Checksum.writeInt(p, 4, seconds(s.blockStarts[0]));
        Checksum.writeInt(p, 8, blocks);
        Checksum.writeInt(p, 12, seconds(s.blockStarts[blocks - 1]));
        Checksum.writeInt(p, 16, seconds(s.blockStarts[blocks - 1]));
        for (int i = 0; i < blocks; i++) {
            Checksum.writeInt(p, 20 + i * 6, seconds(s.blockStarts[i]));
        }
        p[44] = s.sampleRateCode;
        p[45] = blocks;
        p[48] = s.channels;
        if (size > 49) {
            p[49] = s.compression;
        }
        return p;
    }

    private static int seconds(Date date) {
        return (int) (date.getTime() / 1000);
    }
}
