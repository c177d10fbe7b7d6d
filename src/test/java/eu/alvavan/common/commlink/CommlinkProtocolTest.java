/*
 * Runs ZonescanCommunication against a CommlinkStandIn over in-memory pipes. StreamConnection is
 * the app side: a reader thread pushes received bytes into the parser's RingBuffer, and write
 * sends frames to the device pipe. connect wires the two pipes, optionally wraps the device's
 * reply stream in a filter, and registers a listener that puts link states and logger infos on one
 * queue; next then waits on that queue for a value of a given type. The tests check the frame CRC,
 * a normal and an unknown logger search, and that a reply with a broken CRC is asked for again.
 */
package eu.alvavan.common.commlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import eu.alvavan.common.device.Checksum;
import eu.alvavan.common.device.DeviceConnection;
import eu.alvavan.common.device.DeviceStatus;
import eu.alvavan.common.device.RingBuffer;
import eu.alvavan.stubs.commlink.CommlinkStandIn;

// Robolectric: the app's slf4j binding, logback-android, reads the Android environment
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommlinkProtocolTest {

    /**
     * Filled from the communication's listener callbacks and drained by next; values of a type
     * other than the one awaited are dropped.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private ZonescanCommunication communication;

    /** The app's end of the link on plain streams, the way BluetoothConnection feeds the parser. */
    static class StreamConnection implements DeviceConnection {
        final InputStream in;
        final OutputStream out;

        StreamConnection(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        @Override
        public DeviceStatus connect(String remoteDeviceName, final RingBuffer recvQueue) {
            // Reads until end of stream or until disconnect closes the pipe; each byte is widened
            // to 0..255, since Java bytes are signed and the ring buffer takes ints.
            new Thread(() -> {
                byte[] buf = new byte[1024];
                try {
                    for (int n; (n = in.read(buf)) >= 0; ) {
                        int[] values = new int[n];
                        for (int i = 0; i < n; i++) {
                            values[i] = buf[i] & 0xFF;
                        }
                        recvQueue.addAll(values);
                    }
                } catch (IOException e) {
                    // closed
                }
            }).start();
            return DeviceStatus.OK;
        }

        @Override
        public synchronized void write(int[] msgBuf, int offset, int length) {
            byte[] bytes = new byte[length];
            for (int i = 0; i < length; i++) {
                bytes[i] = (byte) msgBuf[offset + i];
            }
            try {
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                // closed
            }
        }

        @Override
        public void reset() {
            // A reset is a single zero byte on the link.
            write(new int[]{0}, 0, 1);
        }

        @Override
        public String[] listDevices() {
            // One device in address|name form; the pattern passed to connectLink matches its name.
            return new String[]{"00:11:22:33:44:55|CL1234567"};
        }

        @Override
        public void disconnect() {
            try {
                out.close();
                in.close();
            } catch (IOException e) {
                // closed
            }
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public boolean isScanning() {
            return true;
        }
    }

    /** Connects to a stand-in holding logger 1001; replies pass through filter. */
    private void connect(java.util.function.UnaryOperator<OutputStream> filter) throws IOException {
        CommlinkStandIn commlink = new CommlinkStandIn(236, 4.0);
        commlink.addLogger(1001, 2.9, 12.5, 5, 3, 2);
        // Two one-way pipes of 4096 bytes: appOut feeds deviceIn, which the CommlinkStandIn reads,
        // and its replies go through filter into appIn, which StreamConnection reads.
        PipedInputStream appIn = new PipedInputStream(4096);
        PipedInputStream deviceIn = new PipedInputStream(4096);
        OutputStream appOut = new PipedOutputStream(deviceIn);
        commlink.serve(deviceIn, filter.apply(new PipedOutputStream(appIn)));
        communication = new ZonescanCommunication(new StreamConnection(appIn, appOut));
        // Only ConnectionState values from onTime and LoggerInfo values from onInfo reach the
        // queue.
        communication.addListener(new FirmwareUpdateListenerAdapter() {
            @Override
            public void onTime(LinkStateEvent event) {
                events.add(event.getState());
            }

            @Override
            public void onInfo(LoggerInfoEvent event) {
                events.add(event.getInfo());
            }
        });
        communication.connectLink(".*1234567.*");
    }

    private <T> T next(Class<T> type, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The wait shrinks with each value taken, so the whole search is bounded by seconds; once
        // the time is spent poll returns null and the AssertionError follows.
        for (Object e; (e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (type.isInstance(e)) {
                return type.cast(e);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " within " + seconds + " s");
    }

    private void awaitReady() throws InterruptedException {
        // Each state may take up to 10 s to come; the loop ends at READY and fails if the states
        // stop.
        while (next(ConnectionState.class, 10) != ConnectionState.READY) {
            // CONNECTING, CONNECTED first
        }
    }

    @After
    public void disconnect() {
        // frameCrc never connects, so communication can still be null here.
        if (communication != null) {
            communication.disconnectLink();
        }
    }

    @Test
    public void frameCrc() {
        // request 0x01 without data goes out as A5 01 21 10
        assertEquals(0x1021, Checksum.crc(new int[]{0xA5, 0x01}, 1, 1));
        int[] check = "123456789".chars().toArray();
        // The nine digits are the usual CRC check string; 0x31C3 and 0x29B1 are its CRC-16 with
        // polynomial 0x1021 seeded with 0 and with 0xFFFF, so crc starts from 0 and calculateCrc
        // from the seed it is given.
        assertEquals(0x31C3, Checksum.crc(check, 0, check.length));
        assertEquals(0x29B1, Checksum.calculateCrc(check, check.length, 0xFFFF));
    }

    @Test
    public void connectsAndReadsLoggerInfo() throws Exception {
        connect(out -> out);
        awaitReady();

        communication.searchLogger(1001);
        LoggerInfo info = next(LoggerInfo.class, 10);
        // Status 0 with the voltage and temperature given to addLogger; the device date must lie
        // within a minute of the test clock.
        assertEquals(0, info.status);
        assertEquals(1001, info.loggerNumber);
        assertEquals(53, info.firmwareVersion);
        assertEquals(2, info.mode);
        assertEquals(2.9, info.voltage, 0.01);
        assertEquals(12.5, info.temperature, 0.01);
        assertNotNull(info.date);
        assertTrue(Math.abs(info.date.getTime() - System.currentTimeMillis()) < 60000);

        communication.searchLogger(4711);
        info = next(LoggerInfo.class, 10);
        // An unknown number still comes back as a LoggerInfo, with status 8 and logger number -1.
        assertEquals(8, info.status);
        assertEquals(-1, info.loggerNumber);
    }

    @Test
    public void replyWithBadCrcIsRetried() throws Exception {
        // spoils the CRC of the first logger info reply (A5, ack, 36 bytes, CRC)
        connect(out -> new FilterOutputStream(out) {
            boolean spoiled;

            @Override
            public void write(byte[] b) throws IOException {
                // Only the first 40-byte array passed to write(byte[]) is changed; writes through
                // the other overloads and all later replies pass untouched.
                if (!spoiled && b.length == 40) {
                    spoiled = true;
                    // The array is cloned so the sender's own buffer keeps its bytes; XOR with
                    // 0x55 changes the last CRC byte.
                    b = b.clone();
                    b[39] ^= 0x55;
                }
                out.write(b);
            }
        });
        awaitReady();

        communication.searchLogger(1001);
        // resent at once: the timeout of a search (13 s) would come later
        assertEquals(1001, next(LoggerInfo.class, 5).loggerNumber);
    }
}
