/*
 * On a dialog button click, stops discovery and starts a ConnectThread, so the connect attempt
 * runs off the clicking thread.
 */
package com.cylalix.bluetooth.manage.util;

import android.content.DialogInterface;

class ConnectClickListener implements DialogInterface.OnClickListener {
	final BlueToothUtil util;

	ConnectClickListener(BlueToothUtil util) {
		this.util = util;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		BlueToothConfig.cancelDiscovery();
		new ConnectThread(this).start();
	}
}
