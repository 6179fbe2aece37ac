/*
 * Holds one process-wide RFCOMM socket to a reader. Connecting runs on a single connector thread
 * that bonds if needed, opens the socket and starts a reader thread for it. send numbers each
 * request, files it in pending under that number, writes it on the writer thread and schedules its
 * timeout. A reply, a timeout, a write error or a dropped link each settle a request by removing
 * it from pending first, so its listener is called at most once.
 */
package com.welvimex.mposlib.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.welvimex.mposlib.listener.DeviceConnectListener;
import com.welvimex.mposlib.model.Frame;
import com.welvimex.mposlib.model.TransRequest;
import com.welvimex.mposlib.thread.NamedThreadFactory;
import com.welvimex.mposlib.util.ByteUtil;
import com.welvimex.mposlib.util.LogUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The Bluetooth (SPP) link to the reader: sends each TransRequest's frame and hands the reply
 * frame with the same address to the request's listener.
 */
public class ConnectionManager {
    /**
     * The standard Serial Port Profile service UUID, which the RFCOMM socket connects to.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final ConnectionManager instance = new ConnectionManager();

    /**
     * A single connect thread makes connect calls run in order, each one dropping the previous
     * link before opening its own.
     */
    private final ExecutorService connector = Executors.newSingleThreadExecutor(new NamedThreadFactory("bt-connect-"));
    // Writes and request timeouts run on one thread, so a caller never blocks on the socket.
    private final ScheduledExecutorService writer = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("bt-write-"));
    /**
     * Requests awaiting a reply, keyed by their frame address in hex. Only the code that removes
     * an entry calls its listener.
     */
    private final Map<String, TransRequest> pending = new ConcurrentHashMap<>();
    private DeviceConnectListener listener;
    /**
     * Changed only under the instance lock. drop compares it with the socket it was given, so a
     * reader thread of an old socket cannot close a newer link.
     */
    private volatile BluetoothSocket socket;
    /**
     * Runs from 1 to 9999 and then wraps; it is read and written only inside send's lock.
     */
    private int sequence;

    public static ConnectionManager getInstance() {
        return instance;
    }

    public void setConnectListener(DeviceConnectListener listener) {
        this.listener = listener;
    }

    /**
     * Connects to the reader at the given Bluetooth address in the background and reports the
     * outcome through onConnectedDevice.
     */
    public void connect(final String address) {
        connector.execute(new Runnable() {
            @Override
            public void run() {
                open(address);
            }
        });
    }

    private void open(String address) {
        // Closes any current link first and fails its waiting requests, so the new socket replaces
        // it.
        disconnect();
        final BluetoothSocket s;
        try {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            // createBond does not wait for pairing to finish; the socket is created right after
            // it.
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                if (listener != null) listener.onBluetoothBonding();
                device.createBond();
            }
            s = device.createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException | IllegalArgumentException e) {
            LogUtil.error("connect " + address + " failed: " + e);
            if (listener != null) listener.onConnectedDevice(false);
            return;
        }
        try {
            s.connect();
        } catch (IOException e) {
            LogUtil.error("connect " + address + " failed: " + e);
            try {
                s.close();
            } catch (IOException ignored) {
                // the socket is dropped either way
            }
            if (listener != null) listener.onConnectedDevice(false);
            return;
        }
        // The socket is published under the lock, so send and drop see either no socket or this
        // one.
        synchronized (this) {
            socket = s;
        }
        // Each socket gets its own reader thread, which ends by calling drop on that same socket.
        new NamedThreadFactory("bt-read-").newThread(new Runnable() {
            @Override
            public void run() {
                read(s);
            }
        }).start();
        if (listener != null) listener.onConnectedDevice(true);
    }

    public void disconnect() {
        drop(socket);
    }

    /**
     * Closes the given socket if it is still the link, fails the requests waiting on it and
     * reports the disconnection once.
     */
    private void drop(BluetoothSocket s) {
        synchronized (this) {
            // A null or already replaced socket means nothing to do, so a disconnect with no link,
            // or a second drop of the same socket, reports nothing.
            if (s == null || socket != s) return;
            socket = null;
        }
        try {
            s.close();
        } catch (IOException e) {
            LogUtil.warn("close: " + e);
        }
        // Fails every waiting request with "99", not only those sent on this socket. fail may
        // remove keys while the key set of the ConcurrentHashMap is being walked.
        for (String key : pending.keySet()) fail(key, "99");
        if (listener != null) listener.onDisconnectedDevice();
    }

    /**
     * Sends the request's frame under the next address; its listener gets the reply, or onError
     * with the packet's text set to "07" after timeoutMs or to "99" when the link fails.
     */
    public void send(final TransRequest request) {
        final BluetoothSocket s;
        synchronized (this) {
            s = socket;
            // Example: after 9999 the value becomes 9999 % 9999 + 1 = 1, so addresses count 1 to
            // 9999 and start over.
            sequence = sequence % 9999 + 1;
            request.packet.setAddress(ByteUtil.intToBcd2(sequence));
        }
        final String key = request.packet.getHexAddress();
        // The request is filed before the write, so a fast reply always finds it.
        pending.put(key, request);
        // With no link the request fails at once with "99", and no timeout is scheduled.
        if (s == null) {
            fail(key, "99");
            return;
        }
        writer.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A write error fails the request at once; the timeout that fires later finds
                    // the key gone and does nothing.
                    s.getOutputStream().write(request.packet.buildFrame());
                    s.getOutputStream().flush();
                } catch (IOException e) {
                    fail(key, "99");
                }
            }
        });
        // This timeout fires even after a reply has come, and then does nothing because the key
        // was already removed.
        writer.schedule(new Runnable() {
            @Override
            public void run() {
                fail(key, "07");
            }
        }, request.timeoutMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Sets the packet's text to the code before onError, and does nothing if the key was already
     * removed.
     */
    private void fail(String key, String code) {
        TransRequest request = pending.remove(key);
        if (request != null) {
            request.packet.setText(code);
            request.listener.onError(request.packet);
        }
    }

    private void read(BluetoothSocket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            // Loops until an IOException: the stream ends, drop closes the socket, or a frame is
            // too short.
            while (true) {
                byte[] bytes = readFrame(in);
                // Nine bytes is the least a frame can have: STX, two length bytes, two address
                // bytes, control, command, ETX and LRC, with no data.
                if (bytes.length < 9) throw new IOException("frame too short: " + bytes.length);
                deliver(bytes);
            }
        } catch (IOException e) {
            LogUtil.info("link closed: " + e);
        }
        // Runs on every exit from the loop, so a link lost at the remote end still fails the
        // waiting requests and reports the disconnection.
        drop(s);
    }

    private void deliver(byte[] bytes) {
        Frame frame = parseFrame(bytes);
        String key = frame.getHexAddress();
        // The byte before last must be ETX (0x03) and the last must pass ByteUtil.checkLrc. A bad
        // frame fails its request with "99" rather than being passed on.
        if (bytes[bytes.length - 2] != 0x03 || !ByteUtil.checkLrc(bytes, bytes[bytes.length - 1])) {
            fail(key, "99");
            return;
        }
        TransRequest request = pending.remove(key);
        // A reply whose address matches no waiting request, for example one that has already timed
        // out, is discarded.
        if (request != null) request.listener.onResponse(frame);
    }

    /**
     * @return the next frame's bytes, from STX through LRC
     */
    public static byte[] readFrame(DataInputStream in) throws IOException {
        // Bytes before an STX (0x02) are discarded one by one, so stray bytes between frames are
        // skipped.
        while (in.readByte() != 0x02) {
            LogUtil.warn("byte outside a frame skipped");
        }
        byte[] bytes = new byte[3];
        bytes[0] = 0x02;
        in.readFully(bytes, 1, 2);
        // The two length bytes count address, control, command and data. Example: a length of 5
        // gives a 10-byte array, and the 7 bytes read from index 3 are address (2), control,
        // command, data (1), ETX and LRC.
        int length = ByteUtil.hexPairToInt(bytes[1], bytes[2]);
        bytes = Arrays.copyOf(bytes, length + 5);
        in.readFully(bytes, 3, length + 2);
        return bytes;
    }

    /**
     * @return the address, control, command and data of a frame's bytes
     */
    public static Frame parseFrame(byte[] bytes) {
        Frame frame = new Frame();
        // Layout: address at 3 and 4, control at 5, command at 6, and data from 7 up to the ETX
        // and LRC, which are left out.
        frame.setAddress(Arrays.copyOfRange(bytes, 3, 5));
        frame.setControl(bytes[5]);
        frame.setCommand(bytes[6]);
        frame.setData(Arrays.copyOfRange(bytes, 7, bytes.length - 2));
        return frame;
    }
}
