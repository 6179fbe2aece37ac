/*
 * Serializable holder for one scanned Bluetooth device: its name, address, signal strength kept as
 * text, and raw scan record, filled either field by field or all at once.
 */
package com.jalnomex.lib.model;

import java.io.Serializable;

/**
 * 蓝牙设备信息 <br/>
 * <p>
 * 类名称： JfBlueDevice  <br/>
 * 类描述：该类用于包装蓝牙设备  <br/>
 */
public class JfBlueDevice implements Serializable{
	public static final long serialVersionUID = -8395384722813322207L;
	public String  deviceName;
    public String  address;
    public  String  mRssi;
    /**
     * The constructor stores the caller's array reference as it is, so later changes to that array
     * show here.
     */
    public byte[]  scanRecord;

    
    public JfBlueDevice(){
	}
    
    public JfBlueDevice(String name,String add,String rssi,byte[] record){
    	this.deviceName = name;
    	this.address    = add;
    	this.mRssi      = rssi;
    	this.scanRecord = record;
    }
    
	public String getAddress() {
		return address;
	}

	public String getDeviceName() {
		return deviceName;
	}

   
    
}
