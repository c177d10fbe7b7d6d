/*
 * Runs a request/response exchange with a device over a DeviceConnection. Callers queue commands,
 * and the CommTask thread sends them one at a time. Replies arrive as bytes in a RingBuffer whose
 * notifications call update, which runs the readResponse state machine for unframed replies (start
 * byte 0xA5) or framed ones (0x55 0xAA), checks their CRC and passes complete frames to the
 * ConnectionListener. The busy flag, current command, retry count and deadline fields are shared
 * by the CommTask thread and the notifying thread to keep one command in flight. Most timeouts and
 * CRC errors resend the current command, and a third failure reports disconnection.
 */
package eu.alvavan.common.commlink;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import eu.alvavan.common.device.Checksum;
import eu.alvavan.common.device.DeviceConnection;
import eu.alvavan.common.device.DeviceStatus;
import eu.alvavan.common.device.RingBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Commlink implements Observer {

    private static final Logger LOG = LoggerFactory.getLogger(Commlink.class);

    DeviceConnection device;

    /**
     * Only connect and disconnect change it; connect accepts a new attempt only from DISCONNECTED,
     * COMMLINK_NOT_FOUND, COMMLINK_NOT_PAIRED or BLUETOOTH_OFF.
     */
    private ConnectionState state = ConnectionState.DISCONNECTED;
    private ConnectionListener listener;
    /**
     * Created anew on each connect and filled by the device connection; each notification from it
     * runs update on this object.
     */
    RingBuffer inputBuffer;

    /**
     * Parser position in readResponse: 0 waits for a start byte, 1 to 4 walk an unframed reply
     * (ack, payload, CRC low, CRC high), and 11 to 13 walk a framed one (second sync byte, header,
     * payload plus CRC). It persists between calls, so a reply may span several notifications.
     */
    private int parseState;
    private int index;
    /**
     * Set by sendFrame to the command just sent and read by the unframed parser to look up the
     * expected payload length; a framed header overwrites it with the received command byte.
     */
    private int command;
    private int payloadLength;
    private int remaining;
    private int ackCode;
    private int dataCrc;
    private int headerCrc;
    /**
     * Reply payload length for command 64, taken from byte 7 of that request's data; it replaces
     * the table value for that command.
     */
    private int variableLength;

    /**
     * Holds the payload of the frame being parsed; framed replies also store their two CRC bytes
     * here, so larger framed payloads are rejected at the header stage.
     */
    private int[] rxBuffer = new int[512];
    private int[] headerBuffer = new int[8];

    /**
     * Pending commands, and also the lock for queue edits and for the CommTask step that dequeues
     * and sends, so an insert at the head cannot interleave with that step.
     */
    private ArrayDeque<Command> sendQueue = new ArrayDeque<>(16);

    private CommTask commThread;
    private ConnectThread connectThread;
    /**
     * The command most recently taken from the queue, kept so the timeout and CRC-error paths can
     * resend it.
     */
    private Command current;
    /**
     * Failed attempts for current, reset to 0 on each dequeue and shared by the timeout and
     * CRC-error paths.
     */
    private int retries;
    private String portName;

    /**
     * Milliseconds CommTask waits between loop passes: 400 by default or 50 with fast polling. The
     * enqueue overloads also pass it on as the command's fastTimeoutSeconds value.
     */
    private int timeoutDelay = DEFAULT_DELAY_MS;
    private long lastSentTime;
    /**
     * Reply deadline in milliseconds after lastSentTime; Integer.MAX_VALUE means no reply is
     * awaited, which CommTask checks before measuring elapsed time.
     */
    private int timeoutMs = Integer.MAX_VALUE;
    /**
     * True from sendFrame until a reply completes or the command is abandoned; CommTask sends
     * nothing while it is set.
     */
    private boolean busy;
    private boolean rawMode;

    /**
     * Previous frame and the length of its run, used by handleResponse to condense logging of
     * repeated replies to commands 45 and 50.
     */
    private TimedFrame lastResponse = null;
    private int repeatCount = 0;

    private static final int DEFAULT_DELAY_MS = 400;

    /**
     * Outcome of one readResponse call: cont means more bytes are needed, command and testCommand
     * are complete unframed and framed replies, and rawByte is a single byte in raw mode.
     */
    public enum ReceiveResult {
        cont, command, testCommand, crcErrorHeader, crcErrorData, rawByte, disconnected
    }

    // expected payload length of unframed responses, indexed by command
    private static final int[] payloadLengths = {0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 36, 24, 0, 2, 0, 0, 2,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 49, 256, 0, 0, 0, 11, 0, 0, 0, 133, 363, 363, 0, 16, 64, 0, 0, 0, 0,
            54, 31, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 50, 256, 0, 0, 0, 0, 0, 0, 0};

    public Commlink(DeviceConnection device) {
        this.device = device;

        device.isReady();
    }

    public String[] getPortNames() {
        return device.listDevices();
    }

    public boolean isConnected() {
        return device.isScanning();
    }

    /**
     * Starts a connection attempt and returns true, or returns true without acting if one is
     * already under way; any other non-idle state yields false. lastResponse and repeatCount are
     * cleared before the state checks, so even a rejected call resets the repeat logging.
     */
    public boolean connect(String port, ConnectionListener listener) {
        lastResponse = null;
        repeatCount = 0;

        if (this.state == ConnectionState.CONNECTING)
            return true;
        if (this.state != ConnectionState.DISCONNECTED && this.state != ConnectionState.COMMLINK_NOT_FOUND && this.state != ConnectionState.COMMLINK_NOT_PAIRED && this.state != ConnectionState.BLUETOOTH_OFF)
            return false;
        LOG.info("Start Commlink communication");

        this.listener = listener;

        portName = port;

        // A fresh buffer per attempt means bytes left from an earlier connection are not parsed.
        inputBuffer = new RingBuffer(1024);
        inputBuffer.addObserver(this);
        inputBuffer.setNotifyPending(true);

        timeoutDelay = DEFAULT_DELAY_MS;

        // start communication thread
        commThread = new CommTask();
        // CommTask starts before ConnectThread has opened the device, so it begins polling the
        // queue right away.
        commThread.start();

        this.state = ConnectionState.CONNECTING;

        connectThread = new ConnectThread();
        connectThread.start();

        // Cleared so the first queued command can be sent even if an earlier session ended while
        // busy.
        busy = false;

        return true;
    }

    /**
     * With async false the call does nothing while ConnectThread is alive. CommTask stops only
     * after its current wait, so it may finish one more pass.
     */
    public void disconnect(boolean async) {
        if (connectThread != null && connectThread.isAlive() && !async)
            return;
        if (commThread != null)
            commThread.requestStop();
        if (device != null)
            device.disconnect();

        this.state = ConnectionState.DISCONNECTED;
    }

    /**
     * The new delay applies to CommTask's next wait and to commands enqueued afterwards; commands
     * already queued keep the value they were built with.
     */
    public void setFastPolling(boolean fastPolling) {
        timeoutDelay = fastPolling ? 50 : DEFAULT_DELAY_MS;
    }

    /**
     * The overloads differ only in defaults: the timeout comes from responseTimeout unless given,
     * and the delay is timeoutDelay. Every overload except the seven-argument one and the
     * four-argument (command, dataLength, data, timeout) form sends unframed, and first set to
     * true puts the command at the head of the queue.
     */
    public boolean enqueue(int command, boolean first) {
        return enqueue(command, 0, null, responseTimeout(command), timeoutDelay, first);
    }

    public boolean enqueue(int command, int dataLength, int[] data, boolean first) {
        return enqueue(command, dataLength, data, responseTimeout(command), timeoutDelay, first);
    }

    public boolean enqueue(int command, int dataLength, int[] data, int commTimeout, boolean first) {
        return enqueue(command, dataLength, data, commTimeout, timeoutDelay, first);
    }

    public boolean enqueue(int command, int dataLength, int[] data, int commTimeout, int fastTimeoutSeconds, boolean first) {
        return enqueue(command, dataLength, data, commTimeout, fastTimeoutSeconds, first, false);
    }

    /**
     * Synchronized on sendQueue because CommTask polls it from its own thread; an ArrayDeque grows
     * as needed, so the result is always true.
     */
    public boolean enqueue(int command, int dataLength, int[] data, int timeout, int fastTimeoutSeconds, boolean first, boolean framed) {
        Command commStruct = new Command(command, timeout, fastTimeoutSeconds, dataLength, data, framed);
        synchronized (sendQueue) {
            return (first ? sendQueue.offerFirst(commStruct) : sendQueue.offerLast(commStruct));
        }
    }


    public boolean enqueueAtEnd(int command, int dataLength, int[] data, int timeout) {
        return enqueue(command, dataLength, data, timeout, timeoutDelay, false);
    }

    /**
     * Unlike enqueueAtEnd with the same arguments, this form sends framed and jumps the queue.
     */
    public boolean enqueue(int command, int dataLength, int[] data, int timeout) {
        return enqueue(command, dataLength, data, timeout, timeoutDelay, true, true);
    }

    public boolean enqueue(int command, int timeout) {
        return enqueue(command, 0, null, timeout, timeoutDelay, false);
    }

    public boolean enqueue(int command) {
        return enqueue(command, 0, null, responseTimeout(command), timeoutDelay, false);
    }

    public boolean enqueue(int command, int dataLength, int[] data) {
        return enqueue(command, dataLength, data, responseTimeout(command), timeoutDelay, false);
    }

    /**
     * In raw mode any idle-state byte other than 0xA5 is delivered as its own one-byte frame, so
     * 0x55 no longer starts a framed reply.
     */
    public void setRawMode(boolean on) {
        rawMode = on;
    }

    /**
     * Arms the reply deadline that CommTask checks; the clock starts after the write has returned.
     */
    private void markSent(int timeout) {
        lastSentTime = System.currentTimeMillis();
        timeoutMs = timeout;
    }

    private void clearTimeout() {
        timeoutMs = Integer.MAX_VALUE;
    }

    public void setCommand(int cmd) {
        command = cmd;
    }

    /**
     * Builds and writes one request. Framed: 0x55 0xAA, command and length as little-endian
     * shorts, a CRC over those four bytes, then the data and its own CRC; dataLength 3 gives 13
     * ints, and 0 gives only the 8-int header. Unframed: 0xA5, the command's low byte, the data
     * and a CRC over command plus data; dataLength 2 gives 6 ints.
     */
    void sendFrame(int command, int dataLength, int[] data, int timeout, boolean framed) {
        // Set before writing so CommTask cannot send a second command while this one is
        // outstanding.
        busy = true;
        int[] sendBuffer;

        if (framed) {
            // framed command
            sendBuffer = new int[dataLength > 0 ? dataLength + 10 : 8];

            sendBuffer[0] = 0x55;
            sendBuffer[1] = 0xAA;

            int crc;

            sendBuffer[2] = command & 0xFF;
            sendBuffer[3] = (command >> 8) & 0xFF;

            sendBuffer[4] = dataLength & 0xFF;
            sendBuffer[5] = (dataLength >> 8) & 0xFF;

            crc = Checksum.crc(sendBuffer, 2, 4);
            sendBuffer[6] = crc & 0xFF;
            sendBuffer[7] = (crc >> 8) & 0xFF;

            if (dataLength > 0) {
                System.arraycopy(data, 0, sendBuffer, 8, dataLength);

                crc = Checksum.crc(sendBuffer, 8, dataLength);
                sendBuffer[8 + dataLength] = crc & 0xFF;
                sendBuffer[9 + dataLength] = (crc >> 8) & 0xFF;
            }
        } else {
            // unframed command
            sendBuffer = new int[dataLength + 4];

            sendBuffer[0] = 0xA5;
            sendBuffer[1] = command & 0xFF;

            if (dataLength > 0)
                System.arraycopy(data, 0, sendBuffer, 2, dataLength);

            int crc = Checksum.crc(sendBuffer, 1, 1 + dataLength);

            sendBuffer[2 + dataLength] = crc & 0xFF;
            sendBuffer[3 + dataLength] = (crc >> 8) & 0xFF;

            // the response length of this command is given by the request
            if (command == 64)
                variableLength = data[7];
        }

        // Recorded, and the parser reset, before writing, so a quick reply is parsed against this
        // command and any half-read bytes from earlier are dropped.
        this.command = command;
        parseState = 0;
        device.write(sendBuffer, 0, sendBuffer.length);
        markSent(timeout);
    }

    void sendCommand(Command command) {
        if (command == null)
            return;

        sendFrame(command.command, command.dataLength, command.data, command.timeout, command.framed);
    }

    /**
     * Consumes bytes until a result other than cont appears or the buffer is empty, leaving later
     * bytes for the next call. A polled -1 returns disconnected at once, leaving the parser state
     * as it was.
     */
    private ReceiveResult readResponse() {
        int inChar;
        ReceiveResult recvResult = ReceiveResult.cont;

        while (inputBuffer.size() > 0 && recvResult == ReceiveResult.cont) {
            inChar = inputBuffer.poll();

            if (inChar == -1) {
                return ReceiveResult.disconnected;
            }

            switch (parseState) {
                case 0:
                    // Bytes before a start byte are skipped unless raw mode delivers them.
                    if (inChar == 0xA5) {
                        parseState = 1;
                    } else if (rawMode) {
                        // Each raw byte moves lastSentTime forward, so a pending reply deadline
                        // restarts.
                        lastSentTime = System.currentTimeMillis();

                        rxBuffer[0] = inChar;
                        recvResult = ReceiveResult.rawByte;
                    } else if (inChar == 0x55) {
                        parseState = 11;
                    }
                    break;
                case 1:
                    // read Commlink ack
                    ackCode = inChar;
                    index = 0;

                    // A non-zero ack means the reply carries no payload, only the two CRC bytes;
                    // otherwise the length comes from the table, for example 24 bytes for command
                    // 21.
                    if (ackCode!=0) {
                        payloadLength = 0;
                    } else {
                        payloadLength = payloadLengths[command];
                        if (command == 64)
                            payloadLength = variableLength;
                    }

                    remaining = payloadLength;
                    // A zero length goes straight to the CRC bytes.
                    parseState = remaining == 0 ? 3 : 2;

                    break;
                case 2:
                    rxBuffer[index++] = inChar;
                    remaining--;
                    if (remaining == 0) {
                        parseState = 3;
                    }
                    break;
                case 3:
                    dataCrc = inChar;
                    parseState = 4;

                    break;
                case 4:
                    // The expected CRC is the ack code added to the payload CRC, kept to 16 bits;
                    // the received value arrives low byte first, so bytes 0x34 then 0x12 give
                    // 0x1234.
                    int crc = (ackCode + Checksum.crc(rxBuffer, 0, payloadLength)) & 0xFFFF;
                    dataCrc += inChar * 256;

                    parseState = 0;

                    if (dataCrc == crc)
                        recvResult = ReceiveResult.command;
                    else
                        recvResult = ReceiveResult.crcErrorData;

                    break;
                case 11:
                    // Anything but 0xAA after 0x55 drops back to hunting for a start byte,
                    // discarding the 0x55.
                    if (inChar == 0xAA) {
                        parseState++;

                        headerBuffer[0] = 0x55;
                        headerBuffer[1] = 0xAA;

                        index = 2;

                        remaining = 6;
                    } else {
                        parseState = 0;
                    }
                    break;
                // Collects the six header bytes that follow the two sync bytes.
                case 12:
                    headerBuffer[index++] = inChar;
                    remaining--;

                    if (remaining <= 0) {
                        // check header CRC
                        command     = headerBuffer[2];
                        // Only the low command byte is used, and header byte 3 is read as the ack
                        // code.
                        ackCode     = headerBuffer[3];
                        payloadLength = headerBuffer[4] + headerBuffer[5] * 256;
                        headerCrc   = headerBuffer[6] + headerBuffer[7] * 256;

                        // The header CRC covers the four command, ack and length bytes, as in
                        // sendFrame.
                        crc = Checksum.crc(headerBuffer, 2, 4);

                        if (headerCrc != crc) {
                            recvResult = ReceiveResult.crcErrorHeader;
                            parseState = 0;
                            break;
                        }

                        // A payload plus its two CRC bytes must fit rxBuffer, so lengths above 510
                        // are reported like a header CRC error.
                        if (payloadLength + 2 > rxBuffer.length) {
                            recvResult = ReceiveResult.crcErrorHeader;
                            parseState = 0;
                            break;
                        }

                        // A framed reply with no payload has no data CRC and completes right after
                        // the header.
                        if (payloadLength == 0) {
                            // empty command
                            recvResult = ReceiveResult.testCommand;
                            parseState = 0;
                            break;
                        }

                        // The two data CRC bytes are read into rxBuffer after the payload.
                        remaining = payloadLength + 2;
                        index = 0;
                        parseState++;
                    }
                    break;
                case 13:
                    rxBuffer[index++] = inChar;
                    remaining--;

                    if (remaining <= 0) {
                        // Unlike unframed replies, the framed data CRC covers the payload alone,
                        // without the ack code.
                        dataCrc = rxBuffer[index - 2] + rxBuffer[index - 1] * 256;

                        parseState = 0;

                        if (dataCrc == Checksum.crc(rxBuffer, 0, payloadLength))
                            recvResult = ReceiveResult.testCommand;
                        else
                            recvResult = ReceiveResult.crcErrorData;
                    }
                    break;
            }
        }

        // Any finished frame or error stops the reply deadline; a retry arms it again through
        // sendCommand.
        if (recvResult != ReceiveResult.cont)
            clearTimeout();

        return recvResult;
    }

    /**
     * Runs for notifications from inputBuffer and handles at most one parse result per call.
     */
    @Override
    public void update(Observable o, Object data) {
        TimedFrame commResponse;

        ReceiveResult recvResult = readResponse();

        if (recvResult == ReceiveResult.command || recvResult == ReceiveResult.testCommand) {
            // The frame is built from rxBuffer and the fields the parser just set; the last
            // argument is true only for framed replies.
            commResponse = new TimedFrame(command, ackCode, payloadLength, rxBuffer, recvResult == ReceiveResult.testCommand);

            // message is complete, sending next packet from queue
            busy = false;

            handleResponse(commResponse);

            // Logging in handleResponse runs before the listener sees the frame.
            listener.onPacket(commResponse);
        } else if (recvResult == ReceiveResult.rawByte) {
            // Raw bytes come out as one-byte frames with command 500 and ack 0; busy is left as it
            // was.
            commResponse = new TimedFrame(500, 0, 1, rxBuffer, false);

            LOG.trace("Command " + command + " received. Commlink Ack:  " + ackCode);

            listener.onPacket(commResponse);
        } else if (recvResult == ReceiveResult.crcErrorData || recvResult == ReceiveResult.crcErrorHeader) {
            LOG.warn("Receive error recvResult: " + recvResult + " (" + retries + " / 3)");

            // Errors on command 59 are not retried; the command is dropped and the queue moves on.
            // For other commands, retries counts failures, so the first two resend current and the
            // third notifies the listener and disconnects.
            if (59 != command) {
                retries++;

                if (retries < 3)
                    sendCommand(current);
                else {
                    busy = false;
                    listener.onDisconnected();
                    this.disconnect(false);
                }
            } else {
                busy = false;
            }
        } else if (recvResult == ReceiveResult.disconnected) {
            // Here the link is closed before the listener is told, the reverse of the order when
            // retries run out.
            this.disconnect(false);
            listener.onDisconnected();
        }

        inputBuffer.setNotifyPending(true);
    }

    /**
     * Logs a reply and stores it as lastResponse, which happens for every frame, including those
     * with a non-zero ack. Replies to 45 and 50 that match the previous reply in command, ack and
     * length are counted; the first is logged, then every tenth as a summary, so 25 such replies
     * log at counts 1, 10 and 20. Any other reply first flushes a pending count above 1; a reply
     * to 59 is not itself logged.
     */
    private void handleResponse(TimedFrame frame) {
        if (frame.ack != 0) {
            LOG.warn(frame.toString());
        } else {
            switch (frame.command) {
                case 45:
                case 50:
                    if (lastResponse != null && frame.command == lastResponse.command && frame.ack == lastResponse.ack && frame.dataLength == lastResponse.dataLength) {
                        repeatCount++;
                    } else {
                        repeatCount = 1;
                    }

                    if (repeatCount == 1) {
                        LOG.info(frame.toString());
                    } else if (repeatCount % 10 == 0) {
                        logRepeated(frame);
                    }

                    break;
                case 59:
                    if (lastResponse != null && (lastResponse.command == 45 || lastResponse.command == 50) && repeatCount > 1)
                        logRepeated(lastResponse);
                    break;
                default:
                    if (lastResponse != null && (lastResponse.command == 45 || lastResponse.command == 50) && repeatCount > 1)
                        logRepeated(lastResponse);
                    LOG.info(frame.toString());
                    break;
            }
        }

        lastResponse = frame;
    }

    private void logRepeated(TimedFrame frame) {
        LOG.info("received " + repeatCount + "x (data may vary) " + frame.toString());
    }

    /**
     * Reply timeout in milliseconds per command, 3200 unless listed; for example command 51 waits
     * 309000 ms, a little over five minutes.
     */
    private int responseTimeout(int cmd) {
        int timeoutMs = 3200;
        switch (cmd) {
            case 51:
                timeoutMs = 309000;
                break;
            case 49:
            case 63:
            case 84:
                timeoutMs = 11300;
                break;
            case 39:
                timeoutMs = 35000;
                break;
            case 41:
                timeoutMs = 22500;
                break;
        }

        return timeoutMs;
    }

    /**
     * Sender and watchdog loop: each pass may send the next queued command, then checks the reply
     * deadline, then waits timeoutDelay ms.
     */
    class CommTask extends Thread {
        private boolean stopRequested;

        public void requestStop() {
            stopRequested = true;
        }

        @Override
        public void run() {
            setName("Comm Task");

            stopRequested = false;

            while (!stopRequested) {
                synchronized (sendQueue) {
                    // Dequeue and send happen under the queue lock, and only while no reply is
                    // outstanding.
                    if (!busy && !sendQueue.isEmpty()) {
                        // get command from queue
                        current = sendQueue.poll();
                        retries = 0;
                        sendCommand(current);
                    }
                }

                if (timeoutMs < Integer.MAX_VALUE) {
                    long sentTime = lastSentTime;

                    // Elapsed time is measured from a copy of lastSentTime, which readResponse may
                    // move forward in raw mode.
                    if (System.currentTimeMillis() - sentTime > timeoutMs) {
                        // Disarmed first so the same expiry is not handled twice; a resend arms it
                        // again.
                        timeoutMs = Integer.MAX_VALUE;

                        boolean end = true;
                        // A timeout on command 30 is never retried and ends the session at once;
                        // other commands are resent until retries reaches 3.
                        if (current.command != 30) {
                            retries++;

                            SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

                            LOG.warn("Timeout receiving answer from link (" + retries + " / 3). Command " + command + " sent " + dt.format(new Date(sentTime)));

                            if (retries < 3) {
                                sendCommand(current);
                                end = false;
                            }
                        }

                        if (end) {
                            busy = false;
                            listener.onDisconnected();

                            Commlink.this.disconnect(false);
                        }
                    } else {
                        // device.reset is called on every pass that does not hit an expired
                        // deadline, whether or not a reply is pending.
                        device.reset();
                    }
                } else {
                    device.reset();
                }

                synchronized (this) {
                    try {
                        // The wait ends after timeoutDelay ms unless the thread is notified or
                        // interrupted; an interrupt is ignored and the loop goes on.
                        this.wait(timeoutDelay);
                    } catch (InterruptedException e) {

                    }
                }
            }
        }

    }

    /**
     * Opens the device on its own thread so connect returns at once, handing inputBuffer to the
     * device connection, which fills it with received bytes. The outcome reaches the listener as
     * onConnected or onConnectionInfo.
     */
    class ConnectThread extends Thread {
        @Override
        public void run() {
            setName("Comm Start");

            device.isReady();

            DeviceStatus status = device.connect(portName, inputBuffer);

            if (status != DeviceStatus.OK) {
                LOG.warn("Connection failed!");
                listener.onConnectionInfo(status);
                // Uses async true because disconnect with false returns without acting while this
                // very thread is alive.
                disconnect(true);
            } else {
                LOG.info("Com port opened");
                listener.onConnected();
            }
        }

    }
}
