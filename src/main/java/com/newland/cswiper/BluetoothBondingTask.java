/*
 * Runnable that forwards a "Bluetooth bonding in progress" notice to the owner's listener through
 * onBluetoothBounding.
 */
package com.newland.cswiper;

class BluetoothBondingTask implements Runnable{
	final CSwiperImpl owner;
	BluetoothBondingTask(CSwiperImpl owner){
		this.owner = owner;
	}
	@Override
	public void run() {
		owner.listener.onBluetoothBounding();
	}
}
