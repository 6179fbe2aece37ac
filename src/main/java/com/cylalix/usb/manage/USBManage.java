/*
 * Drives a USB smart card reader for the device layer. init keeps the vendor and product ID lists
 * and a listener, then listenUSBDevice builds a USBUtil whose threads and broadcast receiver post
 * messages to the inner UsbEventHandler. That handler requests permission, opens the connection
 * and relays attach, detach and card events to the listener. transCommand, reset, cancel, connect
 * and disConnect all go through the static utils, so init must have run before any of them.
 */
package com.cylalix.usb.manage;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.cylalix.usb.util.OnOpenListener;
import com.cylalix.usb.util.OnOpenListenerNothing;
import com.cylalix.audio.manage.util.ReflectUtils;
import com.cylalix.usb.util.USBConnHandler;
import com.cylalix.usb.util.USBUtil;
import com.cylalix.usbsdk.USBApi;
import com.cylalix.bluetoothsdk.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class USBManage<T, V, D> implements USBManageInterface<Boolean, Context, Object> {
    /**
     * Filled on the first getInstance call and returned after that. Objects made with new, as
     * AndroidDeviceApi does, are separate from it.
     */
    private static USBManageInterface instance = null;
    private static final String     TAG = "USBManage";
    /**
     * Static, so every USBManage shares the reader most recently set up by listenUSBDevice.
     */
    public static USBUtil           utils = null;
    private int[]                   VID;
    private int[]                   PID;
    private OnOpenListener          listener;
    private Context                 mContext;
    /**
     * File name for writelog, built in init from the package name.
     */
    private String path = null;

	public static USBManageInterface getInstance() {
		if (instance == null) {
			instance = new USBManage();
		}
		return instance;
	}

    /**
     * Deletes any existing file at sFileName, creates it again and writes content ten times.
     * Errors are logged and the stream is closed in finally.
     */
    private void writelog(String sFileName,byte[] content){
        File zipFile = new File(sFileName);
         FileOutputStream out = null;
         if(zipFile.exists()){
        	 zipFile.delete();
         }
         if(!zipFile.exists()){
                try{
                        zipFile.createNewFile();
                        out = new FileOutputStream(zipFile);
                        for(int i=0;i<10;i++)
                                out.write(content);
                }catch(Exception e){
                        Log.e(TAG, "create file error!" + e.getMessage());
                }finally{
                        if(out != null){
                                try{
                                        out.close();
                                }catch(IOException e){
                                        e.printStackTrace();
                                }
                        }
                }
         }
    }
	@Override
	public Object callMethod(Object[] params) {
		// Needs exactly four elements: a String, a target object, an Object[] and a Class<?>[],
		// passed in that order to ReflectUtils.callMethod. Any other count returns null.
		if (params == null || params.length != 4) {
			return null;
		}
		try {
			return ReflectUtils.callMethod((String) params[0], params[1], (Object[])params[2], (Class<?>[])params[3]);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public boolean cancel() {
		// USBApi.mtimeout is zeroed, then this thread spins for 1000 ms of elapsedRealtime before
		// sending.
		USBApi.mtimeout = 0;

		long lgTime=SystemClock.elapsedRealtime();
		while (SystemClock.elapsedRealtime()- lgTime <= 1000) {

		}
		byte[] sendbuf  = new byte[300];
		// Sends no command (null, length 0) with needAll true and reads up to 300 bytes within
		// 3000 ms.
		int ret = utils.transCommand(null, 0, sendbuf, 3000,true);
		Log.d(TAG,"cancel return" + Utils.bytesToHexString(sendbuf, ret));

        // Success needs exactly 10 bytes back with a first byte of hex "81". A -1 result (no
        // device or no permission) gives false.
        if(ret == 10 && Utils.bytesToHexString(sendbuf, 1).equals("81")){
            return true;
        }else{
            return false;
        }
	}

	@Override
	public boolean connect(Object object) {
		return utils.connect((UsbDevice) object);
	}

	@Override
	public boolean disConnect() {
		boolean ret = false;
		// utils.disConnect returns true even when no connection was open, so onClosed can fire on
		// a repeated call.
		if (utils.disConnect()) {
			listener.onClosed();
			ret = true;
		}
		return ret;
	}

	@Override
	public Boolean init(Context paramter, Object... contents) {
        // contents[0] is the type string and is not read here. An OnOpenListener is taken only
        // when exactly four elements are given. A short array or a wrong type throws and is
        // caught, so init returns false.
        boolean ret = false;
        try{
            Log.d("usblistener", "start listen usb : initUSB");
            mContext = paramter;
            path = "data/data/"+mContext.getPackageName();
            VID = (int[]) contents[1];
            PID = (int[]) contents[2];
            if (contents != null && contents.length == 4) {
                listener = (OnOpenListener) contents[3];
            } else {
                listener = new OnOpenListenerNothing();
            }
            ret = listenUSBDevice(paramter);
        }catch(Exception e){
            e.printStackTrace();
        }
        return ret;
 	}

    /**
     * USB 设备枚举和权限处理
     */
    class UsbEventHandler extends USBConnHandler {
        /**
         * USB 设备连接成功
         */
        public void onUSBDevice_ConnectSuccess(){
            // Runs for message 2. Opens the device recorded by getUsbDevicePermission, and only
            // when openDevice succeeds does it notify the listener and set usbConnected, which
            // starts CardMonitorThread's polling.
            if (connect(utils.mUsbDevice)) {
                listener.onOpened();
                utils.usbConnected = true;
                Toast.makeText(mContext, "USB连接成功", Toast.LENGTH_LONG).show();
            }
        }
        /**
         * USB 设备连接失败
         */
        public void onUSBDevice_ConnectFail(){
            // Runs for message 3. Clearing deviceConnected lets DeviceScanThread offer a reader
            // again on its next pass.
            listener.onDenied();
            utils.deviceConnected = false;
            utils.usbConnected  = false;
            Toast.makeText(mContext, "没有USB权限，连接失败", Toast.LENGTH_LONG).show();
        }

        public void onUSBDevice_Found(UsbDevice usbDevice) {
            // Runs for message 1. The permission result comes back through the
            // ACTION_USB_PERMISSION broadcast.
            utils.getUsbDevicePermission(usbDevice);
        }

        public void onUSBDevice_Disconnect(){
            // Runs for message 4. Clearing deviceConnected restarts scanning, and disConnect then
            // closes the connection and calls onClosed.
            listener.onDetached();
            utils.deviceConnected = false;
            utils.usbConnected  = true;
            Toast.makeText(mContext, "USB设备连接断开", Toast.LENGTH_LONG).show();
            disConnect();
        }

        @Override
        public void onCardOn() {
            listener.onCardOn();
        }

        @Override
        public void onCardOff() {
            listener.onCardOff();
        }
    }

    public boolean listenUSBDevice(final Context context) {
        boolean ret = false;
        try {
            Log.d("usblistener", "start listen usb : listenUSBDevice");
            // Uses mContext rather than the context argument, so init must set mContext before
            // this call. The USBUtil constructor registers a receiver and starts two background
            // threads.
            utils = new USBUtil(mContext , new UsbEventHandler(), VID, PID);
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns false at once unless a reader has been offered. Otherwise it powers the card on and
     * then off, and succeeds only when both report a positive length. The ATR and power-off
     * replies are logged as hex.
     */
    public boolean reset() {
        boolean resetFlag = false;
        if (!utils.deviceConnected)
            return resetFlag;

        try{
            byte[] atr = new byte[300];
            int len = utils.powerOnIcc(atr,3000);
            String strInfo = "";
            if(len > 0)	{
                strInfo = Utils.bytesToHexString(atr,len);
                byte[] abyEmpty = new byte[300];
                int glen = utils.powerOffIcc(abyEmpty, 3000);
                if( glen > 0){
                    resetFlag = true;
                    strInfo += Utils.bytesToHexString(abyEmpty, glen);
                }
            }
            Log.d(TAG, "复位信息："+strInfo);
        }catch(Exception e){
            e.printStackTrace();
        }

        return resetFlag;
    }

	@Override
	public int transCommand(byte[] sendbuf, int sendLen, byte[] recvBuf, long timeout) {
        long lgTime=SystemClock.elapsedRealtime();

        // Unless the first vendor ID is 0xa625, the outgoing command is written to the file at
        // path before it is sent. A null VID skips the write.
        if (VID != null &&VID[0] != 0xa625)	{
        	writelog(path,sendbuf);
        }
		int ret = 0;
        // needAll is false here; cancel is the one path in this class that sends true.
        ret = utils.transCommand(sendbuf, sendLen, recvBuf, timeout, false);
        lgTime = SystemClock.elapsedRealtime();

		return ret;
	}

	public boolean unListenUSBDevice() {
		return utils.unRegisterReceiver();
	}

}
