/*
 * Implements DcBleAPI by forwarding each call, with its arguments unchanged, to a single
 * BlueService built from the given Context.
 */
package com.zaldalia.p27.lib.bluetooth4;

import android.content.Context;

import java.util.List;

public class DcBleAPIImpl implements DcBleAPI {

	/**
	 * This field is static, so constructing another instance replaces the BlueService that every
	 * instance forwards to.
	 */
	private static BlueService  blueService;

	public DcBleAPIImpl(Context context) {
		blueService = new BlueService(context);
	}

	@Override
	public void connect(String mac) {
		blueService.Connect(mac);

	}

	@Override
	public void disConnect(String mac) {
		blueService.disConnect(mac);

	}

	@Override
	public void setDcBleListener(DcBleListener dcBleListener) {
		blueService.setDcBleListener(dcBleListener);
	}

	@Override
	public void startScan(List<String> list, long scanTime) {
		blueService.StartScan(list, scanTime);
	}

	@Override
	public void stopScan() {
		blueService.StopScan();
		
	}

	

	@Override
	public byte[] writeCharacteristic(byte[] vals, int delay) {
		// Hands back exactly what BlueService.WriteCharacteristic returns.
		return blueService.WriteCharacteristic(vals, delay);
	}
}
