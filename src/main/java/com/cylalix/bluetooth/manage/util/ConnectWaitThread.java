/*
 * Polls BlueToothUtil.ACL_BT_CONN_STATE for up to 8000 ms after btManager.connect succeeded. When
 * the flag turns true it dismisses the dialog and posts message 2; if the window runs out it posts
 * message 3.
 */
package com.cylalix.bluetooth.manage.util;

import android.os.Handler;
import android.os.SystemClock;

class ConnectWaitThread extends Thread {
	final ConnectThread connectThread;

	ConnectWaitThread(ConnectThread connectThread) {
		this.connectThread = connectThread;
	}

	@Override
	public void run() {
		long waitTS = SystemClock.elapsedRealtime();
		while (SystemClock.elapsedRealtime() - waitTS <= 8000) {
			if (BlueToothUtil.ACL_BT_CONN_STATE) {
				this.connectThread.clickListener.util.dismissDialog(BlueToothUtil.mDialog, true);
				this.connectThread.clickListener.util.handler.obtainMessage(2, "蓝牙连接成功").sendToTarget();
				return;
			}
		}
		this.connectThread.clickListener.util.handler.obtainMessage(3, "蓝牙连接失败").sendToTarget();
	}
}
