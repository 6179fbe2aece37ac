package com.cylalix.bluetooth.manage.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.cylalix.bluetooth.manage.abs.BlueToothConnHandler;
import com.cylalix.bluetooth.manage.inter.BlueToothManageInterface;
import com.cylalix.bluetoothsdk.BlueToothApi;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Watches discovery and the reader's link (ACL) for the SDK, and offers the found devices in a
 * dialog: pick one, then connect or disconnect.
 */
public class BlueToothUtil {
	private static final String TAG = "BlueToothUtil";
	/** Whether the system reports the reader's ACL link up. */
	public static boolean ACL_BT_CONN_STATE = false;
	/**
	 * items, adapter and mDialog are static: there is one device dialog for all instances.
	 */
	public static final List<DeviceItem> items = new ArrayList<DeviceItem>();
	static ArrayAdapter<DeviceItem> adapter;
	static AlertDialog mDialog;

	final BlueToothManageInterface<Boolean, Context, Object> btManager;
	final Handler handler;
	/** The device picked in the dialog. */
	BluetoothDevice reader;
	private final Context context;
	private ProgressDialog progressDialog;

	/**
	 * ACTION_FOUND is handed on for every device as message 1. ACL events count only for the
	 * address in BlueToothConfig.currentBtAddress.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				handler.obtainMessage(1, device).sendToTarget();
			} else if (device == null || !device.getAddress().equals(BlueToothConfig.currentBtAddress)) {
				return;
			} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				ACL_BT_CONN_STATE = true;
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				ACL_BT_CONN_STATE = false;
				// The flag is cleared before message 4 is posted, so the handler already reads the
				// link as down.
				handler.obtainMessage(4).sendToTarget();
			}
		}
	};

	/**
	 * The receiver is registered at once. unRegisteReceiver must run on this same context to
	 * release it.
	 */
	public BlueToothUtil(BlueToothManageInterface<Boolean, Context, Object> btManager, Context context,
			BlueToothConnHandler handler) {
		this.btManager = btManager;
		this.context = context;
		this.handler = handler;
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		context.registerReceiver(receiver, filter);
	}

	public static boolean cancelDiscovery() {
		return BlueToothConfig.cancelDiscovery();
	}

	/**
	 * A second call, or a call after registering failed, throws from unregisterReceiver. That is
	 * logged, so the method can be called repeatedly.
	 */
	public void unRegisteReceiver() {
		try {
			context.unregisterReceiver(receiver);
		} catch (Exception e) {
			Log.w(TAG, "receiver not registered", e);
		}
	}

	/**
	 * Drops the link; the system's ACL report then tells that it is down.
	 */
	public void closeBluetoothConnection() {
		// Message 5 is posted before the link is dropped.
		handler.obtainMessage(5).sendToTarget();
		BlueToothApi.disconnectDevice();
	}

	/**
	 * One ProgressDialog is reused. The user cannot cancel it, so closeProgressDialog has to end
	 * it.
	 */
	public void showProgressDialog(String message) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setCancelable(false);
		}
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	public void closeProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Shows the devices found so far, or refreshes the list of the dialog already showing.
	 */
	public void listDevice(Context context, Map<String, BluetoothDevice> devices, BlueToothConnHandler handler) {
		// items is static and backs the adapter, so it is refilled in place. A new list would
		// leave a showing dialog's adapter on the old rows.
		items.clear();
		for (BluetoothDevice device : devices.values()) {
			items.add(new DeviceItem(device));
		}
		// A dialog that is already showing keeps its adapter and listeners; only its rows are
		// refreshed.
		if (mDialog != null && mDialog.isShowing()) {
			adapter.notifyDataSetChanged();
			return;
		}
		adapter = new ArrayAdapter<DeviceItem>(context, android.R.layout.select_dialog_singlechoice, items);
		// -1: no row is checked at first.
		mDialog = new AlertDialog.Builder(context).setTitle("选择蓝牙设备")
				.setSingleChoiceItems(adapter, -1, new DeviceSelectListener(this))
				.setPositiveButton("连接", new ConnectClickListener(this))
				.setNegativeButton("断开", new DisconnectClickListener(this))
				.setOnCancelListener(new CancelListener(this)).create();
		mDialog.show();
	}

	/**
	 * An AlertDialog closes after each of its buttons. To keep it open (close false) the flag that
	 * its dismiss reads is cleared; to close it, the flag is set again before dismissing.
	 */
	void dismissDialog(DialogInterface dialog, boolean close) {
		if (dialog == null) {
			return;
		}
		try {
			Field showing = Dialog.class.getDeclaredField("mShowing");
			showing.setAccessible(true);
			showing.set(dialog, close);
		} catch (Exception e) {
			// If the field cannot be set, a button closes the dialog as usual even when close is
			// false.
			Log.w(TAG, "dialog state not reachable", e);
		}
		if (close) {
			dialog.dismiss();
		}
	}

	/**
	 * A row of the device dialog.
	 */
	public static class DeviceItem {
		private final BluetoothDevice device;

		DeviceItem(BluetoothDevice device) {
			this.device = device;
		}

		public String getName() {
			return device.getName();
		}

		public BluetoothDevice getDevice() {
			return device;
		}

		@Override
		public String toString() {
			// Name above address. A device with no name shows as "null".
			return getName() + "\n" + device.getAddress();
		}
	}
}
