/*
 * Stops Bluetooth discovery through BlueToothConfig whenever the dialog it is attached to is
 * cancelled.
 */
package com.cylalix.bluetooth.manage.util;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnCancelListener {
	final BlueToothUtil util;

	CancelListener(BlueToothUtil util) {
		this.util = util;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		BlueToothConfig.cancelDiscovery();
	}

}
