package com.zaldalia.p27.lib.bluetooth3;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.SystemClock;

import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The classic Bluetooth serial link (RFCOMM) to the reader. sendData writes one frame and waits
 * for one reply frame, header, two length bytes, payload, ETX and LRC; the two header bytes are
 * taken as they come. A reader thread keeps the socket's input drained into a buffer.
 */
public class ConnectDevice {
    /**
     * This is the well-known Serial Port Profile UUID, so the reader must offer SPP.
     */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * "07" is the code SDKException reports as a timeout.
     */
    private static final byte[] TIMEOUT = {'0', '7'};

    private BluetoothSocket socket;
    private OutputStream out;
    private DcBleDevice connDevice;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    /** Connects to address; with Bluetooth off, or on failure, the link stays down. */
    public void connectDevice(String address, Context context, long connectOutTime) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }
        try {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            // An ongoing discovery slows an RFCOMM connect, so it is cancelled first.
            adapter.cancelDiscovery();
            BluetoothSocket link = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
            // socket is set before connect so that disconnectDevice in the catch can close a
            // socket that is only half open.
            socket = link;
            link.connect();
            final InputStream in = link.getInputStream();
            out = link.getOutputStream();
            connDevice = new DcBleDevice(device.getName() == null ? address : device.getName(), address, "");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] buffer = new byte[1024];
                    try {
                        // The thread ends when read returns -1 or throws on close. A reconnect
                        // starts a new thread.
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            synchronized (received) {
                                received.write(buffer, 0, n);
                                // Wakes sendData's wait as soon as new bytes arrive.
                                received.notifyAll();
                            }
                        }
                    } catch (IOException e) {
                        // link closed
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
            disconnectDevice();
        }
    }

    public boolean isDeviceConnected() {
        return socket != null && socket.isConnected();
    }

    public DcBleDevice getConnDevice() {
        return connDevice;
    }

    /**
     * Sends data and waits up to timeout seconds for the reply frame: null when the send fails,
     * the two bytes '0','7' when no reply comes in time.
     */
    public byte[] sendData(byte[] data, int timeout) {
        synchronized (received) {
            // Drops leftover bytes from earlier traffic, so the frame parsed below is one that
            // arrived after this point.
            received.reset();
        }
        if (sendData_onlySend(data, timeout) <= 0) {
            return null;
        }
        // timeout is in seconds, so 5 becomes 5000 ms. The long multiply avoids int overflow.
        long end = SystemClock.uptimeMillis() + timeout * 1000L;
        synchronized (received) {
            while (true) {
                byte[] bytes = received.toByteArray();
                if (bytes.length >= 4) {
                    // The length is big-endian in bytes 2 and 3. The +6 covers the 2 header bytes,
                    // 2 length bytes, ETX and LRC. Example: 0x00 0x0A gives 10 + 6 = 16 bytes.
                    int frameLen = (((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF)) + 6;
                    if (bytes.length >= frameLen) {
                        received.reset();
                        // Bytes past this frame are kept for the next read.
                        received.write(bytes, frameLen, bytes.length - frameLen);
                        return Arrays.copyOf(bytes, frameLen);
                    }
                }
                long left = end - SystemClock.uptimeMillis();
                if (left <= 0) {
                    return TIMEOUT.clone();
                }
                try {
                    // woken by each arrival, and at least every 100 ms to look at the clock
                    received.wait(Math.min(left, 100));
                } catch (InterruptedException e) {
                    // An interrupted wait returns null, the same as a failed send.
                    return null;
                }
            }
        }
    }

    /** Sends data without waiting for a reply; the count of bytes sent, 0 on failure. */
    public int sendData_onlySend(byte[] data, int timeout) {
        // The local copy keeps a concurrent disconnect, which sets out to null, from causing a
        // NullPointerException between the check and the write.
        OutputStream stream = out;
        if (stream == null || data == null) {
            return 0;
        }
        try {
            // Locking keeps two senders from interleaving the bytes of their frames.
            synchronized (this) {
                stream.write(data);
                stream.flush();
            }
            return data.length;
        } catch (IOException e) {
            return 0;
        }
    }

    public boolean disconnectDevice() {
        BluetoothSocket link = socket;
        // The fields are cleared before close, so isDeviceConnected reads false and sends fail at
        // once even if close throws.
        socket = null;
        out = null;
        if (link == null) {
            return true;
        }
        try {
            // Closing the socket makes the reader thread's blocking read throw, which ends that
            // thread.
            link.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
