package com.cylalix.bluetooth.manage.inter;

import com.cylalix.comm.inter.ICommunication;

/**
 * The Bluetooth transport, with the card's power and the reader's parameters.
 */
public interface BlueToothManageInterface<T, V, D> extends ICommunication<T, V, D> {
	boolean isConnected();

	/**
	 * The card's ATR, or null.
	 */
	byte[] powerOn();

	/**
	 * Ends the card power that powerOn gave. True on success.
	 */
	boolean powerOff();

	boolean setDeviceParam();
}
