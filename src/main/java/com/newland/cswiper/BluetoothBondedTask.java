/*
 * Runnable that forwards a "Bluetooth device bonded" notice to the owner's listener through
 * onBluetoothBounded.
 */
package com.newland.cswiper;

class BluetoothBondedTask implements Runnable{
	final CSwiperImpl owner;
	BluetoothBondedTask(CSwiperImpl owner){
		this.owner = owner;
	}
	@Override
	public void run() {
		owner.listener.onBluetoothBounded();
	}	
}
