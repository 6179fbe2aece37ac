/*
 * Opens an RFCOMM BluetoothSocket to one device using up to four socket-creation methods: insecure
 * and secure sockets by UUID, and insecure and secure sockets on a fixed channel via reflection.
 * call tries the method recorded in the static conn_type first and falls back to the others unless
 * ConnectConfigs.isFORBID_MUTI_CONNTYPES() is true. The method that succeeds is stored in
 * conn_type, so later instances try it first. conn_type and channel are static, so the
 * two-argument constructor changes them for all later instances too. Each method cancels discovery
 * before connecting and closes its socket when connect fails.
 */
package com.cylalix.bluetoothsdk.connect;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.Callable;

public class ConnectCallable implements Callable<BluetoothSocket> {

	private final static String TAG = "ConnectCallable";
	private BluetoothDevice device = null;
	private BluetoothSocket socket = null;
	private BluetoothAdapter mBluetoothAdapter;

	/**
	 * Service UUID used only by conn_Way1 and conn_Way2; the fixed-channel methods ignore it.
	 */
	private static final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * 0 means no method has succeeded yet; 1 to 4 name the last conn_WayN that worked.
	 */
	private static int conn_type = 0; // 连接方式
	/**
	 * Channel for conn_Way3 and conn_Way4; it changes only when the packed constructor gives a
	 * value from 1 to 12.
	 */
	private static int channel = 5; // 蓝牙连接信道

	public ConnectCallable(BluetoothDevice dev) {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		device = dev;
	}

	/**
	 * method_channel packs the preferred method in its low nibble and the channel above it: 0x32
	 * gives conn_type 2 and channel 3, while 0xD1 gives channel 13, which is rejected and leaves
	 * channel as it was.
	 */
	public ConnectCallable(BluetoothDevice dev, int method_channel) {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		device = dev;
		// The low nibble can be 0 to 15, and values 5 to 15 match no case in call.
		conn_type = method_channel & 0x0F;
		int newChannel = (method_channel >> 4);
		if(newChannel <= 12 && newChannel > 0){
			channel = newChannel;
		} else {
			Log.d(TAG, "信道超出正常范围:"+newChannel+"采用默认信道:"+channel);
		}
		Log.d(TAG, "初始化连接方式:"+conn_type+" 信道:"+channel);
	}

	@Override
	public BluetoothSocket call() throws IOException,IllegalAccessException, InterruptedException, NoSuchMethodException, InvocationTargetException {
		BluetoothSocket socket;
		switch (conn_type) {
			case 0:
				socket = conn_Way1();
				if(null != socket){
					Log.d(TAG, "way 1");
					conn_type = 1;
					return socket;
				}

				// With the option set, only the preferred method is tried and its failure returns
				// null.
				if ( ConnectConfigs.isFORBID_MUTI_CONNTYPES() )
					return socket;

				socket = conn_Way2();
				if(null != socket){
					Log.d(TAG, "way 2");
					conn_type = 2;
					return socket;
				}

				socket = conn_Way3();
				if(null != socket){
					Log.d(TAG, "way 3");
					conn_type = 3;
					return socket;
				}

				socket = conn_Way4();
				if(null != socket){
					Log.d(TAG, "way 4");
					conn_type = 4;
					return socket;
				}
				return null;

			case 1:
				Log.d(TAG, "way 1 type 1");
				socket = conn_Way1();
				if(null != socket){
					Log.d(TAG, "way 1");
					conn_type = 1;
					return socket;
				}

				if ( ConnectConfigs.isFORBID_MUTI_CONNTYPES() )
					return socket;

				socket = conn_Way2();
				if(null != socket){
					Log.d(TAG, "way 2");
					conn_type = 2;
					return socket;
				}

				socket = conn_Way3();
				if(null != socket){
					Log.d(TAG, "way 3");
					conn_type = 3;
					return socket;
				}

				socket = conn_Way4();
				if(null != socket){
					Log.d(TAG, "way 4");
					conn_type = 4;
					return socket;
				}
				return null;
			case 2:
				Log.d(TAG, "way 2 type 2");
				socket = conn_Way2();
				if(null != socket){
					Log.d(TAG, "way 2");
					conn_type = 2;
					return socket;
				}

				if ( ConnectConfigs.isFORBID_MUTI_CONNTYPES() )
					return socket;

				socket = conn_Way1();
				if(null != socket){
					Log.d(TAG, "way 1");
					conn_type = 1;
					return socket;
				}

				socket = conn_Way3();
				if(null != socket){
					Log.d(TAG, "way 3");
					conn_type = 3;
					return socket;
				}

				socket = conn_Way4();
				if(null != socket){
					Log.d(TAG, "way 4");
					conn_type = 4;
					return socket;
				}
				return null;
			case 3:
				Log.d(TAG, "way 3 type 3");
				socket = conn_Way3();
				if(null != socket){
					Log.d(TAG, "way 3");
					conn_type = 3;
					return socket;
				}

				if ( ConnectConfigs.isFORBID_MUTI_CONNTYPES() )
					return socket;

				socket = conn_Way1();
				if(null != socket){
					Log.d(TAG, "way 1");
					conn_type = 1;
					return socket;
				}

				socket = conn_Way2();
				if(null != socket){
					Log.d(TAG, "way 2");
					conn_type = 2;
					return socket;
				}

				socket = conn_Way4();
				if(null != socket){
					Log.d(TAG, "way 4");
					conn_type = 4;
					return socket;
				}
				return null;
			case 4:
				Log.d(TAG, "way 4 type 4");
				socket = conn_Way4();
				if(null != socket){
					Log.d(TAG, "way 4");
					conn_type = 4;
					return socket;
				}

				if ( ConnectConfigs.isFORBID_MUTI_CONNTYPES() )
					return socket;

				socket = conn_Way1();
				if(null != socket){
					Log.d(TAG, "way 1");
					conn_type = 1;
					return socket;
				}

				socket = conn_Way2();
				if(null != socket){
					Log.d(TAG, "way 2");
					conn_type = 2;
					return socket;
				}

				socket = conn_Way3();
				if(null != socket){
					Log.d(TAG, "way 3");
					conn_type = 3;
					return socket;
				}
				return null;
		}
		// Reached only for conn_type 5 to 15, without any connect attempt.
		return null;
	}

	/**
	 * INSECURE METHOD: USE UUID AND DON'T ASK FOR BONDING
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public BluetoothSocket conn_Way1() throws IOException {
		// createInsecureRfcommSocketToServiceRecord needs API level 10, so older platforms return
		// null and call moves to the next method.
		if (Build.VERSION.SDK_INT < 10) {
			return null;
		}
		BluetoothSocket sockets = null;

		mBluetoothAdapter.cancelDiscovery();
		sockets = device.createInsecureRfcommSocketToServiceRecord(uuid);
		Log.e(TAG, "new method for creating socket");

		if (sockets == null) {
			Log.e(TAG, "Bluetooth Socket is null!");
			return null;
		}

		try {
			mBluetoothAdapter.cancelDiscovery();
			// connect blocks until the link is up or fails; on IOException the socket is closed
			// and null lets call try the next method.
			sockets.connect();
			return sockets;
		} catch (IOException e) {
			Log.d(TAG, "connect to " + device + "failed" + "using insecure bonding UUID");
			e.printStackTrace();
			try {
				sockets.close();
			} catch (IOException e1) {
				Log.d(TAG, "unable close socket during connect failed, " + e1);
			}
			return null;
		}
	}

	/**
	 * SECURE METHOD: USE UUID AND ASK FOR BONDING
	 */
	public BluetoothSocket conn_Way2() throws IOException {
		BluetoothSocket sockets = null;

		mBluetoothAdapter.cancelDiscovery();
		sockets = device.createRfcommSocketToServiceRecord(uuid);
		Log.e(TAG, "new method for creating socket");

		if (sockets == null) {
			Log.e(TAG, "Bluetooth Socket is null!");
			return null;
		}

		try {
			mBluetoothAdapter.cancelDiscovery();
			sockets.connect();
			return sockets;
		} catch (IOException e) {
			Log.d(TAG, "connect to " + device + "failed" + "using secure bonding UUID");
			e.printStackTrace();
			try {
				sockets.close();
			} catch (IOException e1) {
				Log.d(TAG, "unable close socket during connect failed, " + e1);
			}
			return null;
		}
	}

	/**
	 * INSECURE METHOD: USE FIXED PORT AND DON'T ASK FOR BONDING
	 */
	public BluetoothSocket conn_Way3() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		BluetoothSocket sockets = null;

		mBluetoothAdapter.cancelDiscovery();
		Method m;
		// A missing createInsecureRfcommSocket(int) throws NoSuchMethodException out of call, so
		// conn_Way4 is not tried after it.
		m = device.getClass().getMethod("createInsecureRfcommSocket", new Class[] { int.class });
		sockets = (BluetoothSocket) m.invoke(device, channel);
		Log.e(TAG, "new method for creating socket");

		if (sockets == null) {
			Log.e(TAG, "Bluetooth Socket is null!");
			return null;
		}

		try {
			mBluetoothAdapter.cancelDiscovery();
			sockets.connect();
			return sockets;
		} catch (Exception e) {
			Log.e(TAG, "connect to " + device + " failed using Insure bonding port.");
			e.printStackTrace();
			try {
				sockets.close();
				Thread.sleep(5000);
			} catch (Exception ex) {
				Log.d(TAG, "unable close socket during connect failed, " + ex);
			}
			return null;
		}
	}

	/**
	 * SECURE METHOD: USE FIXED PORT AND ASK FOR BONDING
	 */
	public BluetoothSocket conn_Way4() throws IllegalAccessException, InterruptedException, NoSuchMethodException,
			InvocationTargetException {
		BluetoothSocket sockets = null;

		mBluetoothAdapter.cancelDiscovery();
		Method m;
		m = device.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
		sockets = (BluetoothSocket) m.invoke(device, channel);
		Log.e(TAG, "new method for creating socket");

		if (sockets == null) {
			Log.e(TAG, "Bluetooth Socket is null!");
			return null;
		}

		try {
			mBluetoothAdapter.cancelDiscovery();
			sockets.connect();
			return sockets;
		} catch (IOException e) {
			Log.d(TAG, "connect to " + device + " failed using secure bonding port");
			e.printStackTrace();
			try {
				sockets.close();
				// Only IOException is caught here, so an interrupt during this 5 s sleep
				// propagates out of call as the declared InterruptedException.
				Thread.sleep(5000);
			} catch (IOException e1) {
				Log.d(TAG, "unable close socket during connect failed, " + e1);
			}
			return null;
		}
	}

}
