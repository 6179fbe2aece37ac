/*
 * Runs the connect attempt for the device held in BlueToothUtil.reader, posting message 6 first if
 * the dialog shows. On success it hands waiting to ConnectWaitThread; with no reader it just
 * dismisses the dialog.
 */
package com.cylalix.bluetooth.manage.util;

class ConnectThread extends Thread {
	final ConnectClickListener clickListener;

	ConnectThread(ConnectClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public void run() {
		if (this.clickListener.util.reader != null) {
			if (BlueToothConfig.isDialogVisible()) {
				this.clickListener.util.handler.obtainMessage(6).sendToTarget();
			}
			if (this.clickListener.util.btManager.connect(this.clickListener.util.reader)) {
				new ConnectWaitThread(this).start();
				return;
			}
			this.clickListener.util.handler.obtainMessage(3, "蓝牙设备连接失败").sendToTarget();
			return;
		}
		this.clickListener.util.dismissDialog(BlueToothUtil.mDialog, false);
	}
}
