/*
 * Clears the selected reader, disconnects through BlueToothApi and closes the dialog. It then
 * empties the shared device list, refreshes its adapter and restarts discovery so the list
 * refills.
 */
package com.cylalix.bluetooth.manage.util;

import android.content.DialogInterface;

import com.cylalix.bluetoothsdk.BlueToothApi;

class DisconnectClickListener implements DialogInterface.OnClickListener {
	final BlueToothUtil util;

	DisconnectClickListener(BlueToothUtil util) {
		this.util = util;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.util.reader = null;
		BlueToothApi.disconnectDevice();
		BlueToothConfig.cancelDiscovery();
		this.util.dismissDialog(BlueToothUtil.mDialog, false);
		BlueToothUtil.items.clear();
		BlueToothUtil.adapter.notifyDataSetChanged();
		BlueToothConfig.startDiscovery();
	}
}
