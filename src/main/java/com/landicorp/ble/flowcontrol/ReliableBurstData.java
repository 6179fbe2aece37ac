package com.landicorp.ble.flowcontrol;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.landicorp.robert.comm.setting.BleCommParam;

import java.util.UUID;

/**
 * Credit-based flow control over the reader's AirPatch (credit) characteristic. The managers fix
 * the order of the steps and the events 3 and 4; the bytes are chosen here, and the stand-in BLE
 * reader uses the same:
 * <ul>
 * <li>phone to reader, written on the credit characteristic: 0x23 enables reliable burst, 0x24
 * starts burst transmit;</li>
 * <li>reader to phone, notified on it: {0x03, n} answers 0x23 with the packet size n; {0x04, n}
 * answers 0x24, and later grants, n more credits.</li>
 * </ul>
 * Each packet written on the data characteristic uses one credit.
 */
@SuppressLint("NewApi")
public class ReliableBurstData {
    /**
     * The standard client characteristic configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it turns on the reader's notifications.
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final byte CMD_ENABLE = 0x23;
    private static final byte CMD_BURST_TRANSMIT = 0x24;
    private static final int EVENT_ENABLED = 0x03;
    private static final int EVENT_CREDIT = 0x04;
    /**
     * The packet size in use until event 3 brings the reader's own.
     */
    private static final int DEFAULT_TRANSMIT_SIZE = 20;

    /**
     * volatile so writeCommand and reliableBurstTransmit, which take no lock, see the latest link.
     */
    private volatile BluetoothGatt mGatt = null;
    private volatile BluetoothGattCharacteristic mCreditCharacteristic = null;
    private int mTransmitSize = DEFAULT_TRANSMIT_SIZE;
    private int mCredits = 0;

    /**
     * Starts over on a new link: no credits, the default packet size, and notifications of the
     * credit characteristic switched on. The descriptor write completes in onDescriptorWrite.
     */
    public boolean initializeReliableBurstTransmit(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // The new link and the reset go under the lock, so no notification decoded meanwhile mixes
        // old credits with the new link.
        synchronized (this) {
            mGatt = gatt;
            mCreditCharacteristic = characteristic;
            mTransmitSize = DEFAULT_TRANSMIT_SIZE;
            mCredits = 0;
        }
        // Null arguments still clear the state above, so a failed start leaves no earlier link
        // behind.
        if (gatt == null || characteristic == null) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
        // Stops at the first step that fails; true means only that the descriptor write was
        // queued.
        return descriptor != null
                && gatt.setCharacteristicNotification(characteristic, true)
                && descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                && gatt.writeDescriptor(descriptor);
    }

    /** Asks the reader to enable reliable burst; it answers with event 3. */
    public boolean enableReliableBurstTransmit() {
        // False when no link is set or the write cannot be queued.
        return writeCommand(CMD_ENABLE);
    }

    /** Asks the reader to start burst transmit; it answers with event 4 and the first credits. */
    public void BurstTransmit_0x24() {
        // The write's result is dropped; success shows only as event 4 arriving.
        writeCommand(CMD_BURST_TRANSMIT);
    }

    private boolean writeCommand(byte command) {
        BluetoothGatt gatt = mGatt;
        BluetoothGattCharacteristic characteristic = mCreditCharacteristic;
        if (gatt == null || characteristic == null) {
            return false;
        }
        characteristic.setValue(new byte[]{command});
        return gatt.writeCharacteristic(characteristic);
    }

    /**
     * Takes one notification of the credit characteristic and returns its event number (-1 when
     * empty). The BLE settings are passed along with it; this layout needs none of them.
     */
    public synchronized int decodeReliableBurstTransmitEvent(byte[] value, int offset, int length, BleCommParam param) {
        if (value == null || length < 1) {
            return -1;
        }
        // A signed byte: a first byte of 0xFF comes back as -1, the same as an empty notification.
        int event = value[offset];
        // A one-byte notification gives its event number but changes no state.
        if (length >= 2) {
            int n = value[offset + 1] & 0xFF;
            // A size of 0 is ignored, so packets never shrink to nothing.
            if (event == EVENT_ENABLED && n > 0) {
                mTransmitSize = n;
            } else if (event == EVENT_CREDIT) {
                // Grants add up, e.g. 4 and then 6 leave 10 when none were used.
                mCredits += n;
            }
        }
        return event;
    }

    /** Bytes in one packet. */
    public synchronized int transmitSize() {
        return mTransmitSize;
    }

    public synchronized boolean canSendReliableBurstTransmit() {
        return mCredits > 0;
    }

    /**
     * Writes one packet on the data characteristic when a credit is left, and uses the credit. The
     * write completes in onCharacteristicWrite.
     */
    public boolean reliableBurstTransmit(byte[] data, BluetoothGattCharacteristic characteristic) {
        BluetoothGatt gatt = mGatt;
        // The credit is taken only once a write is queued, so a refused write costs none.
        if (gatt == null || !canSendReliableBurstTransmit()) {
            return false;
        }
        // This is the data characteristic passed in, not the credit one held in
        // mCreditCharacteristic.
        characteristic.setValue(data);
        if (!gatt.writeCharacteristic(characteristic)) {
            return false;
        }
        synchronized (this) {
            mCredits--;
        }
        return true;
    }
}
