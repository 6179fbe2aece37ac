/*
 * Records the device picked in the dialog list as BlueToothUtil.reader, which ConnectThread later
 * connects to. It stops discovery first, and which must index an existing entry of items.
 */
package com.cylalix.bluetooth.manage.util;

import android.content.DialogInterface;

class DeviceSelectListener implements DialogInterface.OnClickListener {
	final BlueToothUtil util;

	DeviceSelectListener(BlueToothUtil util) {
		this.util = util;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		BlueToothConfig.cancelDiscovery();
		System.out.println("whichButton:" + which);
		System.out.println("keys[whichButton]:" + BlueToothUtil.items.get(which).getName());
		this.util.reader = BlueToothUtil.items.get(which).getDevice();
		System.out.println("reader" + this.util.reader);
	}
}
