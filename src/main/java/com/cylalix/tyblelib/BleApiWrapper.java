/*
 * Thin front over a DeviceBLEApi: every call is passed on to the held instance, and when none is
 * held it returns false, null or the fixed error code. The constructor creates the instance, init
 * replaces or drops it, and release only disconnects it, leaving it in place.
 */
package com.cylalix.tyblelib;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

public class BleApiWrapper<T, V, D> {
private DeviceBLEApi api = null;
private static int errorCode = -15;
	
	public BleApiWrapper(){
		api = new DeviceBLEApi();
	}
	
	public int transCommand(byte[] sendData, int sendLen, byte[] recevData, long timeOut){
		if (api != null) {
			return api.transCommand(sendData, sendLen, recevData, timeOut);
		}else {
			return errorCode;
		}
	}
	
	public Boolean init(Context context, Object... params){
		if (api != null) {
			api.disConnect();
			api = null;
		}
		// With no parameters, or a first parameter other than the string BleDevice, api stays
		// null, so later calls fail until init succeeds.
		if(null == params || params.length == 0){
			return false;
		}else if("BleDevice".equals(params[0])){
			api = new DeviceBLEApi();
			return api.init(null);
		}
		return false;
	}
	
	public boolean disConnect(){
		if (api != null) {
			return api.disConnect();
		}else {
			return false;
		}
	}
	
	public boolean connect(Object... params){
		String address = null;
		if (api != null) {
			if (params == null) {
				return false;
			}
			if (params.length >= 1) {
				address = (String) params[0];
			}
			return api.connect(address);
		}else {
			return false;
		}
	}
	
	public BluetoothDevice[] scan(int millTimeout){
		if (api !=null ){
			return api.scan(millTimeout);
		}else {
			return null;
		}
	}
	
	public String getVersion(){
		return "V1.00.00.R3948";
	}
	
	public void release(){
		if (api != null) {
			api.disConnect();
		}
	}

	public boolean isConnected() {
		return api != null && api.isConnected();
	}
}
