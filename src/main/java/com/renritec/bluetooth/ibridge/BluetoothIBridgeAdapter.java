package com.renritec.bluetooth.ibridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Classic Bluetooth link to the readers: discovery, one SPP (RFCOMM) connection per device, and
 * the events and received bytes it hands to the registered receivers on the main thread.
 */
public class BluetoothIBridgeAdapter {

    public interface EventReceiver {
        void onBluetoothOn();
        void onBluetoothOff();
        void onDeviceBonding(BluetoothIBridgeDevice device);
        void onDeviceBonded(BluetoothIBridgeDevice device);
        void onDeviceBondNone(BluetoothIBridgeDevice device);
        void onDeviceFound(BluetoothIBridgeDevice device);
        void onDiscoveryFinished();
        void onDeviceConnected(BluetoothIBridgeDevice device);
        void onDeviceConnectFailed(BluetoothIBridgeDevice device, String exceptionMessage);
        void onDeviceDisconnected(BluetoothIBridgeDevice device, String exceptionMessage);
        void onWriteFailed(BluetoothIBridgeDevice device, String exceptionMessage);
        void onLeServiceDiscovered(BluetoothIBridgeDevice device, String exceptionMessage);
    }

    public interface DataReceiver {
        void onDataReceived(BluetoothIBridgeDevice device, byte[] buffer, int length);
    }

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static BluetoothIBridgeAdapter sInstance;

    private final Context context;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<EventReceiver> eventReceivers = new CopyOnWriteArrayList<EventReceiver>();
    private final List<DataReceiver> dataReceivers = new CopyOnWriteArrayList<DataReceiver>();
    private final Map<BluetoothIBridgeDevice, Connection> connections = new HashMap<BluetoothIBridgeDevice, Connection>();

    private final BroadcastReceiver systemEvents = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                for (EventReceiver receiver : eventReceivers) {
                    receiver.onDiscoveryFinished();
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                for (EventReceiver receiver : eventReceivers) {
                    if (state == BluetoothAdapter.STATE_ON) {
                        receiver.onBluetoothOn();
                    } else if (state == BluetoothAdapter.STATE_OFF) {
                        receiver.onBluetoothOff();
                    }
                }
            } else {
                BluetoothDevice remote = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                BluetoothIBridgeDevice device = BluetoothIBridgeDevice.createBluetoothIBridgeDevice(
                        remote.getAddress(), BluetoothIBridgeDevice.DEVICE_TYPE_CLASSIC);
                device.setDeviceName(remote.getName());
                int bond = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                for (EventReceiver receiver : eventReceivers) {
                    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                        receiver.onDeviceFound(device);
                    } else if (bond == BluetoothDevice.BOND_BONDING) {
                        receiver.onDeviceBonding(device);
                    } else if (bond == BluetoothDevice.BOND_BONDED) {
                        receiver.onDeviceBonded(device);
                    } else if (bond == BluetoothDevice.BOND_NONE) {
                        receiver.onDeviceBondNone(device);
                    }
                }
            }
        }
    };

    private BluetoothIBridgeAdapter(Context context) {
        this.context = context.getApplicationContext();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        this.context.registerReceiver(systemEvents, filter);
    }

    public static synchronized BluetoothIBridgeAdapter sharedInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BluetoothIBridgeAdapter(context);
        }
        return sInstance;
    }

    public boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public void setEnabled(boolean enabled) {
        if (adapter != null) {
            if (enabled) {
                adapter.enable();
            } else {
                adapter.disable();
            }
        }
    }

    /**
     * Kept for the caller: this link always opens the secure SPP socket, whatever is asked here.
     */
    public void setLinkKeyNeedAuthenticated(boolean needAuthenticated) {
    }

    public void registerEventReceiver(EventReceiver receiver) {
        if (!eventReceivers.contains(receiver)) {
            eventReceivers.add(receiver);
        }
    }

    public void unregisterEventReceiver(EventReceiver receiver) {
        eventReceivers.remove(receiver);
    }

    public void registerDataReceiver(DataReceiver receiver) {
        if (!dataReceivers.contains(receiver)) {
            dataReceivers.add(receiver);
        }
    }

    public void unregisterDataReceiver(DataReceiver receiver) {
        dataReceivers.remove(receiver);
    }

    public void startDiscovery() {
        if (adapter != null) {
            adapter.startDiscovery();
        }
    }

    public void stopDiscovery() {
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
    }

    /**
     * Opens the SPP socket off the main thread; the outcome comes back as onDeviceConnected or
     * onDeviceConnectFailed.
     */
    public void connectDevice(final BluetoothIBridgeDevice device) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Connection connection;
                try {
                    stopDiscovery();
                    connection = new Connection(device,
                            adapter.getRemoteDevice(device.getDeviceAddress()).createRfcommSocketToServiceRecord(SPP_UUID));
                } catch (IOException | RuntimeException e) {
                    postEvent(device, EVENT_CONNECT_FAILED, e.getMessage());
                    return;
                }
                synchronized (connections) {
                    connections.put(device, connection);
                }
                device.connected = true;
                postEvent(device, EVENT_CONNECTED, null);
                connection.readUntilClosed();
            }
        }, "ibridge-connect").start();
    }

    public void disconnectDevice(BluetoothIBridgeDevice device) {
        closeConnection(device, null);
    }

    public void send(BluetoothIBridgeDevice device, byte[] buffer, int length) {
        Connection connection;
        synchronized (connections) {
            connection = connections.get(device);
        }
        if (connection == null) {
            postEvent(device, EVENT_WRITE_FAILED, "not connected");
            return;
        }
        byte[] copy = new byte[length];
        System.arraycopy(buffer, 0, copy, 0, length);
        connection.write(copy);
    }

    /**
     * Closes every connection and stops listening; the next sharedInstance call builds a new link.
     */
    public void destroy() {
        List<BluetoothIBridgeDevice> open;
        synchronized (connections) {
            open = new ArrayList<BluetoothIBridgeDevice>(connections.keySet());
        }
        for (BluetoothIBridgeDevice device : open) {
            closeConnection(device, null);
        }
        context.unregisterReceiver(systemEvents);
        eventReceivers.clear();
        dataReceivers.clear();
        synchronized (BluetoothIBridgeAdapter.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }

    private void closeConnection(BluetoothIBridgeDevice device, String reason) {
        Connection connection;
        synchronized (connections) {
            connection = connections.remove(device);
        }
        if (connection == null) {
            return;
        }
        device.connected = false;
        connection.close();
        postEvent(device, EVENT_DISCONNECTED, reason);
    }

    private static final int EVENT_CONNECTED = 1;
    private static final int EVENT_CONNECT_FAILED = 2;
    private static final int EVENT_DISCONNECTED = 3;
    private static final int EVENT_WRITE_FAILED = 4;

    private void postEvent(final BluetoothIBridgeDevice device, final int event, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (EventReceiver receiver : eventReceivers) {
                    if (event == EVENT_CONNECTED) {
                        receiver.onDeviceConnected(device);
                    } else if (event == EVENT_CONNECT_FAILED) {
                        receiver.onDeviceConnectFailed(device, message);
                    } else if (event == EVENT_DISCONNECTED) {
                        receiver.onDeviceDisconnected(device, message);
                    } else {
                        receiver.onWriteFailed(device, message);
                    }
                }
            }
        });
    }

    /**
     * One open socket, read until it closes by the thread that opened it; a single writer thread
     * keeps the writes in the order they were sent.
     */
    private class Connection {
        private final BluetoothIBridgeDevice device;
        private final BluetoothSocket socket;
        private final InputStream in;
        private final OutputStream out;
        private final ExecutorService writer = Executors.newSingleThreadExecutor();
        private final Thread reader = Thread.currentThread();

        Connection(BluetoothIBridgeDevice device, BluetoothSocket socket) throws IOException {
            this.device = device;
            this.socket = socket;
            try {
                socket.connect();
                in = socket.getInputStream();
                out = socket.getOutputStream();
            } catch (IOException e) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // the socket is dropped either way
                }
                throw e;
            }
        }

        void readUntilClosed() {
            byte[] buffer = new byte[1024];
            try {
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    final byte[] data = new byte[n];
                    System.arraycopy(buffer, 0, data, 0, n);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (DataReceiver receiver : dataReceivers) {
                                receiver.onDataReceived(device, data, data.length);
                            }
                        }
                    });
                }
                closeConnection(device, "connection closed by the device");
            } catch (IOException e) {
                closeConnection(device, e.getMessage());
            }
        }

        void write(final byte[] data) {
            writer.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        out.write(data);
                        out.flush();
                    } catch (IOException e) {
                        postEvent(device, EVENT_WRITE_FAILED, e.getMessage());
                    }
                }
            });
        }

        void close() {
            writer.shutdown();
            try {
                socket.close();
            } catch (IOException ignored) {
                // the socket is dropped either way
            }
            if (reader != Thread.currentThread()) {
                reader.interrupt();
            }
        }
    }
}
