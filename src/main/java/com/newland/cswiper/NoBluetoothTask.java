/*
 * Runnable that tells the owner's listener no Bluetooth is available through onDetectNoBlueTooth.
 */
package com.newland.cswiper;

class NoBluetoothTask implements Runnable{
	final CSwiperImpl owner;
	NoBluetoothTask(CSwiperImpl owner){
		this.owner = owner;
	}
	@Override
	public void run() {
		owner.listener.onDetectNoBlueTooth();
	}
}
