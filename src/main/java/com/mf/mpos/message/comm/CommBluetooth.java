/*
 * Keeps one RFCOMM socket: connect opens it and starts a thread that fills a byte queue, which
 * recv drains without blocking so MessageComm can poll. The volatile connected flag is shared by
 * the caller's and reader threads. init must run before connect, which uses the adapter.
 */
package com.mf.mpos.message.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.mf.mpos.pub.Controler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * IComm over classic Bluetooth (the serial port profile). A reader thread moves the received bytes
 * into queueData; when the link drops, Controler's listener is told device_Plugout with the
 * address, as it is told device_Plugin on connect.
 */
public class CommBluetooth implements IComm {
	static final String TAG = "CommBluetooth";
	/**
	 * The standard Serial Port Profile service UUID.
	 */
	static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private BluetoothAdapter adapter;
	BluetoothSocket socket;
	private OutputStream out;
	private String address;
	volatile boolean connected = false;
	final ConcurrentLinkedQueue<Byte> queueData = new ConcurrentLinkedQueue<Byte>();

	@Override
	public void init(Context ctx) {
		adapter = ((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	@Override
	public boolean connect(String addr) {
		if (addr == null || !BluetoothAdapter.checkBluetoothAddress(addr))
			return false;
		// Asking again for the address already connected keeps the link instead of reopening it.
		if (connected && addr.equals(address))
			return true;
		// Any earlier socket is closed first, which ends its read thread.
		disconnect();
		try {
			// Discovery is cancelled because it slows a Bluetooth connect.
			adapter.cancelDiscovery();
			socket = adapter.getRemoteDevice(addr).createRfcommSocketToServiceRecord(SPP_UUID);
			socket.connect();
			out = socket.getOutputStream();
			final InputStream in = socket.getInputStream();
			address = addr;
			// Set before the thread starts, so a read loop that ends at once still reports the
			// drop.
			connected = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					readLoop(in);
				}
			}, TAG).start();
		} catch (IOException e) {
			Log.w(TAG, "connect " + addr + " " + e);
			// Closes the half-open socket and leaves connected false.
			disconnect();
			return false;
		}
		Controler.listener.device_Plugin(addr);
		return true;
	}

	void readLoop(InputStream in) {
		byte[] b = new byte[256];
		try {
			int n;
			while ((n = in.read(b)) > 0) {
				// The lock keeps recv from taking part of a chunk while it is being added.
				synchronized (queueData) {
					for (int i = 0; i < n; i++)
						queueData.add(b[i]);
				}
			}
		} catch (IOException e) {
			Log.w(TAG, "read " + e);
		}
		// Reports a drop only while connected is still set.
		if (connected) {
			connected = false;
			Controler.listener.device_Plugout(address);
		}
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	/** A disconnect asked for is not reported to the listener. */
	@Override
	public void disconnect() {
		// Cleared before closing, so readLoop, woken by the close, sees false and reports nothing.
		connected = false;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				Log.w(TAG, "close " + e);
			}
			socket = null;
		}
	}

	@Override
	public void destory() {
		disconnect();
	}

	@Override
	public int recv(byte[] cache, int offset, int len) {
		int count = 0;
		synchronized (queueData) {
			// Returns at once with up to len queued bytes, 0 when none wait.
			while (count < len && !queueData.isEmpty())
				cache[offset + count++] = queueData.poll();
		}
		return count;
	}

	@Override
	public int send(byte[] data, int offset, int data_len) {
		try {
			// An IOException makes send return 0, which MessageComm turns into OTHERERR.
			out.write(data, offset, data_len);
			out.flush();
			return data_len;
		} catch (IOException e) {
			Log.w(TAG, "send " + e);
			return 0;
		}
	}

	@Override
	public int available() {
		return queueData.size();
	}

	@Override
	public void clear() {
		// MessageComm calls this before each send so stale bytes never meet a new reply.
		queueData.clear();
	}
}
