/*
 * Opens a terminal connection through Controler in Bluetooth or audio mode and hands the caller a
 * fresh MposDevicemf through the given listener. The constructor points Controler's static
 * listener at a PlugEventForwarder, so terminal events flow back through this driver, and current
 * keeps the last connected device.
 */
package com.mf.mpos.yeepay;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.yeepay.mpos.support.MposDevice;
import com.yeepay.mpos.support.MposDeviceEventListener;
import com.yeepay.mpos.support.MposDriver;

public class MposDrivermf implements MposDriver
{

	Context cxt;
	static String TAG = "MposDrivermf";
	public MposDrivermf(Context cxt)
	{
		this.cxt = cxt;
		initDriver();
		Controler.listener = new PlugEventForwarder(this);
	}
	MposDevice current = null;
	
	MposDeviceEventListener currentlistener;
	@Override
	public void connectionDevice(String aibTag,MposDeviceEventListener listener)
	{
		
		// Controler is initialised again on every call, so its mode follows the connect method
		// used last.
		Controler.Init(cxt, CommEnum.CONNECTMODE.BLUETOOTH, 0);
		currentlistener = listener;
		
		if(Controler.connectPos(aibTag).bConnected)
		{
			if(current!=null)
				current.destory();
			// The adapter's name for this address becomes the device name, which MposDevicemf uses
			// to decide LCD and PIN keyboard support.
			BluetoothDevice dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(aibTag);
			
			current = new MposDevicemf(dev.getName());
			listener.success(current);
			
		}else
		{
			listener.fail("连接失败");
		}
		
	
	}
	
	
	@Override
	@SuppressLint("HandlerLeak")
	public void connectionDeviceByAudio( final MposDeviceEventListener listener)
	{
		Controler.Init(cxt, CommEnum.CONNECTMODE.AUDIO,0);
		currentlistener = listener;
		
		if(Controler.connectPos("").bConnected)
		{
			if(current!=null)
				current.destory();
				
			current = new MposDevicemf("");
			listener.success(current); 
			}else
			{
				listener.fail("连接失败");
			}
	
	}
	
	@Override
	public MposDevice getCurrentDevice()
	{
		return current;
	}

	Handler mHandler = null;
	@Override
	public boolean initDriver()
	{
		return true;
	}
	public static void test(Context cxt)
	{
		MposDrivermf zfzf = new MposDrivermf(cxt);
		// Builds a driver and connects to one fixed address with a DeviceEventLogger as listener.
		zfzf.connectionDevice("88:1B:99:03:1C:BF", new DeviceEventLogger());
		
	}

}
