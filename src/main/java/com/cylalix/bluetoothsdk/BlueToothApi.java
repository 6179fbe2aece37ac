package com.cylalix.bluetoothsdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.cylalix.bluetoothsdk.connect.CommThread;
import com.cylalix.bluetoothsdk.connect.ConnectCallable;
import com.cylalix.bluetoothsdk.util.CCID;

/**
 * The CCID reader over RFCOMM: one link at a time. Replies are as CommThread gives them: the data
 * of a data block, or a whole 10-byte status message.
 */
public class BlueToothApi {
	private static final String TAG = "BlueToothApi";
	/** No link. */
	public static final int NOT_CONNECTED = -1;
	/**
	 * Replaced or cleared only under the class lock. exchange reads it without the lock.
	 */
	private static CommThread commThread = null;

	/**
	 * connType: the way to open the socket in the low nibble, the RFCOMM channel above it.
	 */
	public static synchronized boolean connectDevice(BluetoothDevice device, int connType) {
		// Any earlier link is closed first, so a failed connect leaves no link at all.
		disconnectDevice();
		try {
			BluetoothSocket socket = new ConnectCallable(device, connType).call();
			if (socket == null) {
				return false;
			}
			commThread = new CommThread(socket);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "connect failed", e);
			return false;
		}
	}

	public static synchronized void disconnectDevice() {
		if (commThread != null) {
			commThread.disconnect();
			commThread = null;
		}
	}

	/**
	 * Ends the wait of a running exchange; the reader itself is stopped by an abort message.
	 */
	public static void cancel() {
		CommThread.timeout = 0;
	}

	/**
	 * Sends the APDU in a transfer block, or with abort an abort message, and waits for the reply.
	 */
	public static int transCommand(byte[] sendBuf, int sendLen, byte[] recvBuf, long timeout, boolean abort) {
		// With abort, sendBuf and sendLen are ignored.
		byte[] message = abort ? CCID.message(CCID.ABORT, null, 0) : CCID.message(CCID.XFR_BLOCK, sendBuf, sendLen);
		return exchange(message, recvBuf, timeout);
	}

	/**
	 * cmd 0 powers the card off, 1 powers it on (the reply is its ATR), 2 sets the T=0 parameters.
	 */
	public static int transCommand(int cmd, byte[] recvBuf) {
		byte[] message;
		if (cmd == 0) {
			message = CCID.message(CCID.ICC_POWER_OFF, null, 0);
		} else if (cmd == 1) {
			message = CCID.message(CCID.ICC_POWER_ON, null, 0);
		} else {
			// Any cmd other than 0 or 1 sets the parameters.
			message = CCID.message(CCID.SET_PARAMETERS, CCID.T0_PARAMETERS, CCID.T0_PARAMETERS.length);
		}
		// Power and parameter commands always wait a fixed 3000 ms.
		return exchange(message, recvBuf, 3000);
	}

	private static int exchange(byte[] message, byte[] recvBuf, long timeout) {
		// Read once, so a disconnect on another thread between the check and the call cannot make
		// it null here.
		CommThread link = commThread;
		if (link == null) {
			return NOT_CONNECTED;
		}
		return link.transCommand(message, message.length, recvBuf, timeout);
	}
}
