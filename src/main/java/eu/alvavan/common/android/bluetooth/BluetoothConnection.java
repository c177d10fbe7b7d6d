package eu.alvavan.common.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import eu.alvavan.common.device.DeviceConnection;
import eu.alvavan.common.device.DeviceStatus;
import eu.alvavan.common.device.RingBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BluetoothConnection implements DeviceConnection {

    /**
     * logger used for logging.
     */
    private static final Logger LOG = LoggerFactory
            .getLogger(BluetoothConnection.class);

    /**
     * The UUID used for RFCOMM Bluetooth connections.
     */
    private static final UUID SPP_UUID = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Bluetooth remote device.
     */
    BluetoothDevice device;

    /**
     * Bluetooth adapter.
     */
    BluetoothAdapter adapter;

    /**
     * Used to connect to the bluetooth connection.
     */
    BluetoothSocket socket;

    /**
     * Output stream.
     */
    OutputStream outputStream;

    /**
     * Input stream.
     */
    InputStream inputStream;

    /**
     * Flag for disconnecting.
     */
    boolean disconnecting;

    /**
     * Flag for receiver.
     */
    boolean receiversRegistered;

    /**
     * Flag for connection.
     */
    boolean connected;

    /**
     * Define the Thread for writing.
     */
    private Thread writeThread;

    /**
     * Define the Thread for reading.
     */
    private Thread readThread;

    /**
     * The listener for received data.
     */
    private RingBuffer listener;

    /**
     * Define the android context.
     */
    private Context context;

    /**
     * Define the connecting receiver.
     */
    private BroadcastReceiver connectReceiver;

    /**
     * Define the disconnecting receiver.
     */
    private BroadcastReceiver disconnectReceiver;

    /**
     * Current state: 0 uninitialized, 1 adapter available and not
     * connected, 2 connected, 3 error.
     */
    public int state = 0;

    /**
     * Define the buffer for writing.
     */
    private RingBuffer writeBuffer = new RingBuffer(4096);

    /**
     * Register all necessary and implemented broadcast receiver.
     */
    public synchronized void register(Context context) {

        // A second register() without unregister() is ignored, so receivers are never registered
        // twice.
        if (receiversRegistered) {
            return;
        }

        receiversRegistered = true;

        this.context = context;

        /**
         * Define what should happen on connection.
         */
        connectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                // The connected flag is driven only by these ACL broadcasts, set only for the
                // target remote device, and is polled by waitTillDisconnected().
                BluetoothDevice remote = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)
                        && remote != null && remote.equals(device)) {
                    connected = true;
                    LOG.info("BT receiver: connected");
                }
            }
        };

        /**
         * Define what should happen on disconnection.
         */
        disconnectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    connected = false;
                    LOG.info("BT receiver: disconnected");
                }
            }
        };

        context.registerReceiver(connectReceiver, new IntentFilter(
                BluetoothDevice.ACTION_ACL_CONNECTED));
        context.registerReceiver(disconnectReceiver, new IntentFilter(
                BluetoothDevice.ACTION_ACL_DISCONNECTED));
    }

    /**
     * Unregister all necessary and implemented broadcast receiver.
     */
    public synchronized void unregister() {
        // Receivers are nulled after unregistering, so repeated unregister() calls do not
        // unregister twice.
        if (connectReceiver != null) {
            context.unregisterReceiver(connectReceiver);
            connectReceiver = null;
        }

        if (disconnectReceiver != null) {
            context.unregisterReceiver(disconnectReceiver);
            disconnectReceiver = null;
        }

        receiversRegistered = false;
    }

    /**
     * Starts the write and read threads of an established connection.
     */
    private void startThreads() {
        LOG.info("Start Threads");

        // The write thread is started first so bytes queued right after connect are accepted by
        // write() and queueByte().
        writeThread = new WriteThread();
        writeThread.start();

        readThread = new ReadThread();
        readThread.start();
    }

    /**
     * Stops the write thread and waits for it to end.
     */
    private void stopWriteThread() {
        LOG.info("Stop write thread");
        if (writeThread != null) {
            writeThread.interrupt();
            try {
                // Joining ensures no write is in flight when the socket is closed afterwards.
                writeThread.join();
            } catch (InterruptedException e) {

            }
        }
    }

    /**
     * Detect if the BluetoothAdapter is available.
     */
    @Override
    public boolean isReady() {

        // Sets state to 1 when an adapter exists and 3 otherwise; the result mirrors that.
        boolean result;

        LOG.info("Initialize");
        adapter = BluetoothAdapter.getDefaultAdapter();

        /* check if the android device provides a bluetooth adapter */
        if (adapter != null) {
            state = 1;
        }
        /* no bluetooth adapter is available */
        else {
            state = 3;
        }

        /* check if an adapter was found */
        if (state == 1) {
            result = true;
        }

        /* return result depending of the state */
        else {
            result = false;
        }

        return result;
    }

    /**
     * Establish a bluetooth connection.
     */
    boolean connectSocket() {
        final int NUMBER_OF_CONNECT_TRYS = 10;

        // Discovery is cancelled before connecting, as an active discovery would slow the RFCOMM
        // connect.
        adapter.cancelDiscovery();

        /*
         * Create the RFCOMM socket to the remote device.
         */
        try {
            socket = device
                    .createInsecureRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException e) {
            LOG.warn(e.getMessage());
            return false;
        }

        /*
         * Before trying to establish a RFCOMM connection the old device
         * connection needs to be finished.
         */
        if (!waitTillDisconnected()) {
            LOG.error("could not connect because still connected");
            return false;
        }

        /*
         * Establish the RFCOMM connection.
         */
        boolean success = false;
        // Up to 10 attempts with a 1 s wait after each failure, so a failing connect takes about
        // 10 s more.
        for (int i = 0; (i < NUMBER_OF_CONNECT_TRYS) && !success; i++) {
            try {
                if (socket != null) {
                    socket.connect();
                    success = true;
                    LOG.info("connected");
                }
            } catch (IOException e) {
                LOG.warn(e.getMessage());
                success = false;
            }
            if (!success) {
                LOG.info("connect attempt {} failed", i + 1);
                synchronized (this) {
                    try {
                        wait(1000);
                    } catch (InterruptedException e) {

                    }
                }
            }
        }

        return success;
    }

    /**
     * Establish a bluetooth device to bluetooth device connection.
     */
    @Override
    public DeviceStatus connect(String deviceId, RingBuffer listener) {

        DeviceStatus result;

        LOG.info("BT connect");

        /* check if the bluetooth adapter is initialized first */
        if (state != 1) {
            LOG.info("BT not initialized");
            return DeviceStatus.CONNECTIONDEVICE_NOT_AVAILABLE;
        }

        /* set listener */
        this.listener = listener;

        /* extract the device address before the first '|' */
        String id = deviceId;
        // Ids from listDevices() have the form "address|name"; only the address part is matched,
        // and an id without '|' is used whole.
        String[] tempIds = id.split("\\|");
        id = tempIds[0];

        /* find remote device */
        findDevice(id);
        if (null == device) {
            LOG.info("BT remote device not in list");
            state = 3;
            disconnecting = false;
            return DeviceStatus.REMOTE_DEVICE_NOT_IN_LIST;
        }

        /* connect to the device */
        try {

            /*
             * Connection between two bluetooth devices need to be performed
             * through a RFCOMM connection. Therefore we set up a bluetooth
             * socket.
             */
            if (connectSocket()) {

                /*
                 * Set the OutputStream to the bluetooth socket. Necessary to
                 * send any data.
                 */
                outputStream = socket.getOutputStream();

                /*
                 * Set the InputStream to the bluetooth socket. Necessary to
                 * retrieve any data.
                 */
                inputStream = socket.getInputStream();

                /*
                 * Threads are needed to access the socket streams for sending
                 * and reading any data.
                 */
                startThreads();

                // State 2 is set only after both streams exist and the threads are running.
                state = 2;

            } else {
                state = 3;
            }

        } catch (IOException e) {
            state = 3;
        }

        /* Log which state after what happened */
        LOG.info("Bluetooth state " + state);

        // Cleared on every outcome so a later disconnect() is not ignored as nested.
        disconnecting = false;

        /* return result depending of the state */
        if (state != 2) {
            result = DeviceStatus.REMOTE_DEVICE_NOT_FOUND;
        } else {
            result = DeviceStatus.OK;
        }

        return result;
    }

    public synchronized void queueByte(int b) {
        if (writeThread == null) {
            return;
        }
        // Bytes queued while no live writer exists are dropped, not buffered.
        if (!writeThread.isAlive()) {
            return;
        }
        writeBuffer.add(b);
        synchronized (writeThread) {
            writeThread.notify();
        }
    }

    /**
     * Write data to the established bluetooth connection.
     */
    @Override
    public void write(int[] data, int offset, int length) {
        synchronized (this) {
            if (writeThread == null || !writeThread.isAlive()) {
                return;
            }
            /*
             * Add the data byte by byte to the specific buffer for sync
             * purpose.
             */
            for (int i = offset; i < offset + length; i++) {
                writeBuffer.add(data[i]);
            }

            // The notify locks the thread object because WriteThread waits on itself.
            synchronized (writeThread) {
                writeThread.notify();
            }
        }
    }

    /**
     * Get the list of paired bluetooth devices.
     */
    @Override
    public String[] listDevices() {

        if (state == 0) {
            isReady();
        }

        if (state != 1) {
            return null;
        }

        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
        String[] deviceIds;

        /* copy all available bonded devices to string array deviceIds */
        int deviceCount = pairedDevices.size();
        // An adapter with no paired devices returns null, not an empty array.
        if (deviceCount <= 0) {
            return null;
        } else {
            deviceIds = new String[deviceCount];
            int i = 0;
            for (BluetoothDevice device : pairedDevices) {
                deviceIds[i] = device.getAddress() + "|" + device.getName();
                i++;
            }
        }

        return deviceIds;
    }

    /**
     * Find the required bluetooth device by the MAC address.
     */
    void findDevice(String deviceId) {

        /* retrieve paired bonded devices */
        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();

        /* search for required device */
        device = null;

        if (pairedDevices.size() > 0) {
            for (BluetoothDevice pairedDevice : pairedDevices) {
                // Address matching ignores case; if several matched, the last one iterated would
                // win.
                if (deviceId.equalsIgnoreCase(pairedDevice.getAddress())) {
                    device = pairedDevice;
                }
            }
        }
    }

    /**
     * Disconnect the established bluetooth device connection.
     */
    @Override
    public void disconnect() {
        LOG.info("BT close");
        disconnect2();
    }

    /**
     * Implementation of the disconnecting method.
     */
    public synchronized void disconnect2() {
        LOG.info("BT disconnect");
        // The flag blocks a nested disconnect, and also keeps the read thread from reporting the
        // socket close it causes as an error.
        if (!disconnecting) {
            disconnecting = true;
            stopCommunication(true);
        } else {
            LOG.info("ignoring nested disconnect");
        }
    }

    /**
     * Method to stop the communication received by an established connection.
     * 
     * @param join
     *            whether to wait for the read thread to end.
     */
    synchronized void stopCommunication(boolean join) {
        LOG.info("BT stop communication. JoinReadThread: " + join);
        stopWriteThread();
        if (socket != null) {
            try {
                // Closing the socket unblocks the read thread's pending read with an IOException,
                // which lets the wait below finish.
                socket.close();
            } catch (IOException e) {

            }
            socket = null;
            // State goes back to 1 so connect() may be called again without isReady().
            state = 1;
        }

        /* make sure the readThread is joined */
        if (join && (readThread != null)
                && (readThread != Thread.currentThread())) {
            try {
                while (readThread.isAlive()) {
                    wait(100);
                }
            } catch (InterruptedException e) {

            }
        }
    }

    /**
     * Reset established bluetooth device connection.
     */
    @Override
    public void reset() {
        // Reset sends a single zero byte, dropped if no write thread is running.
        queueByte(0x00);
    }

    /**
     * Waits up to 40 times 500 ms until the remote device is disconnected.
     */
    boolean waitTillDisconnected() {
        for (int i = 0; i < 40; i++) {
            if (!connected) {
                return true;
            }
            synchronized (this) {
                try {
                    wait(500);
                } catch (InterruptedException e) {
                }
            }
        }
        LOG.warn("waitTillDisconnected() failed");
        return false;
    }

    /**
     * Class which starts the read thread for receiving data.
     */
    class ReadThread extends Thread {
        @Override
        public void run() {
            setName("BT read");
            byte[] readBuffer = new byte[1024];
            try {
                while (true) {
                    // read() returns -1 at end of stream: handled like a read error below.
                    int bytes = inputStream.read(readBuffer);
                    if (bytes < 0) {
                        throw new IOException("end of stream");
                    }
                    int[] intBuffer = new int[bytes];

                    /* store the received data in the int buffer */
                    for (int i = 0; i < bytes; i++) {
                        // Masking turns signed bytes into 0 to 255, so -1 is free as the error
                        // marker sent to the listener below.
                        intBuffer[i] = readBuffer[i] & 0xFF;
                    }

                    listener.addAll(intBuffer);
                }
            } catch (IOException e) {
                LOG.info("ReadThread " + e.getMessage());
                if (!disconnecting) {
                    /* signal the receive error to the listener */
                    listener.add(-1);
                    // Passes false because this thread cannot join itself.
                    stopCommunication(false);
                }
            }
        }
    }

    /**
     * Class which starts the write thread for sending data.
     */
    class WriteThread extends Thread {
        @Override
        public void run() {

            /* check if the current thread is not interrupted */
            while (!isInterrupted()) {

                /* wait for data while the buffer is empty */
                synchronized (this) {
                    if (writeBuffer.size() == 0) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            // Re-interrupting sets the flag again so the outer loop ends after
                            // sending what remains.
                            interrupt();
                        }
                    }
                }

                /* send the data */
                while (writeBuffer.size() > 0) {
                    int[] intBuffer = writeBuffer.drain();
                    if (intBuffer == null) {
                        continue;
                    }
                    byte[] byteBuffer = new byte[intBuffer.length];

                    /* store the data in a temporary buffer */
                    for (int i = 0; i < intBuffer.length; i++) {
                        // Values are cut to their low 8 bits, so 256 is sent as 0.
                        byteBuffer[i] = (byte) intBuffer[i];
                    }

                    /* send the data */
                    try {
                        outputStream.write(byteBuffer);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public boolean isScanning() {
        return true;
    }
}
