/*
 * Runnable that picks one callback from the owner's state, testing the conditions in order. A
 * connected owner has its state reset and is told unavailable. An invalid state posts not-ready.
 * An empty device address triggers connectDevice, which reports DEVICE_CONNECT_FAILED if it
 * throws. Any other address posts unavailable.
 */
package com.newland.cswiper;

class StateCheckTask implements Runnable{
	final CSwiperImpl owner;
	StateCheckTask(CSwiperImpl owner){
		this.owner = owner;
	}
	@Override
	public void run() {
		if (owner.connected) {
			owner.resetState();
			owner.handler.post(owner.unavailableRunnable);
		} else if (!owner.isStateValid()) { // 检查监听状态
			owner.handler.post(owner.notReadyRunnable);
		} else if (owner.deviceAddress.equals("")) {
			try {
				owner.connectDevice();
			} catch (Exception e) {
				e.printStackTrace();
				owner.lastError = SwiperError.DEVICE_CONNECT_FAILED;
				owner.handler.post(owner.errorRunnable);
			}
		} else {
			owner.handler.post(owner.unavailableRunnable);
		}
	}
}
