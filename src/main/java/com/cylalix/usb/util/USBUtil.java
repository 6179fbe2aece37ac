/*
 * Holds the USB reader state in static fields and runs the low-level device calls. The constructor
 * registers a receiver for detach and permission broadcasts, gets UsbManager, then starts two
 * endless threads. DeviceScanThread offers smart card readers to the handler every 3 s while
 * deviceConnected is false. CardMonitorThread polls for a card every 1.5 s while usbConnected is
 * true. Every USBApi call runs under the static lock and needs a recorded device with granted
 * permission; otherwise it returns -1.
 */
package com.cylalix.usb.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cylalix.usbsdk.USBApi;

import java.util.HashMap;
import java.util.Iterator;

public class USBUtil implements IUSBMsg{

    /**
     * Set by getUsbDevicePermission before permission is granted, which is why every call also
     * checks hasPermission.
     */
    static public UsbDevice       mUsbDevice;
    /**
     * Opened by connect and closed and nulled by disConnect.
     */
    static public UsbDeviceConnection mUsbDeviceConnection;
    private  Context                    context;
    private  BroadcastReceiver receiver;
    private  Handler            handler;
    public  static UsbManager  mUsbManager;
    /**
     * Used for both the PendingIntent and the receiver's filter, so the permission result is
     * delivered to this class's receiver.
     */
    public static String       ACTION_USB_PERMISSION = "com.cylalix.USB.USB_PERMISSION";
    /**
     * Set to true as soon as a reader is offered, which stops further scans. The handler clears it
     * on connect failure or disconnect.
     */
    public  static boolean             deviceConnected;
    /**
     * Gates CardMonitorThread. It is set after a successful open and cleared on connect failure or
     * a polling exception.
     */
    public  static boolean             usbConnected = false;
    public static int[]                 VID;
    public static int[]                 PID;
    /**
     * Shared monitor for all USBApi calls. CardMonitorThread takes it and then calls checkCard and
     * powerOnIcc, which take it again. Java monitors are reentrant, so this nesting does not
     * block.
     */
    public static Object lock = new Object();
    int initUSB = 0;
    private static final int BYTE_BUFF_MAX = 1024;
    /**
     * 初始化相关环境和参数
     * @param context
     * @param handler
     */
    public USBUtil(final Context context, final Handler handler, final int[] VIDS, final int[] PIDS) {
        Log.d("usblistener", "start listen usb : USBUtil");
        deviceConnected = false;
        VID = VIDS;
        PID = PIDS;
        this.context = context;
        this.handler = handler;
        // The receiver is registered before the threads start, so a permission broadcast triggered
        // by the first scan can be received.
        this.receiver = new USBReceiver(handler);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        intentFilter.addAction(ACTION_USB_PERMISSION);
        context.registerReceiver(receiver, intentFilter);
        // Assigned before the threads start, because both threads use mUsbManager straight away.
        mUsbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        new DeviceScanThread().start();
        new CardMonitorThread().start();
    }

    /**
     * Linear search; an empty array returns false.
     */
    private boolean arrayElement(int[] nums, int n){
        boolean ret = false;
        int i = 0;
        for( i=0;i<nums.length;i++){
            if (n == nums[i]){
                ret = true;
                break;
            }
        }
        return ret;
    }
    /**
     * 发送apdu命令
     *
     * @param sendbuf
     *            发送的命令
     * @param sendLen
     *            发送的命令长度
     * @param recvBuf
     *            返回的响应命令
     * @param timeout
     *            超时时间
     * @param needAll
     *            传给 USBApi.transCommand 的标志
     */
    public int transCommand(final byte[] sendbuf, final int sendLen,
                            final byte[] recvBuf, final long timeout, boolean needAll) {
        int ret = -1;
        // Returns -1 when no device is recorded or permission is not yet granted; otherwise it
        // returns USBApi's result. The final flag is false here and true in transCommandRedirect.
        if (mUsbDevice != null && mUsbManager.hasPermission(mUsbDevice))
        {
            synchronized (lock) {
                ret = USBApi.transCommand(sendbuf, sendLen, recvBuf, timeout,
                        mUsbDevice,mUsbDeviceConnection,
                        needAll,false);
                return ret;
            }
        } else{
            return ret;
        }
    }
    /**
     * 上电
     *
     * @param recvBuf
     *            返回复位信息
     *
     * @return 数据长度
     */
    public  int powerOnIcc(final byte[] recvBuf,final long timeout) {
        int ret = -1;
        // Same guard and -1 result as transCommand.
        if (mUsbDevice != null && mUsbManager.hasPermission(mUsbDevice)) {
            synchronized (lock) {
                ret = USBApi.powerOnIcc(recvBuf,timeout,mUsbDevice,
                        mUsbDeviceConnection);
                return ret;
            }
        } else{
            return ret;
        }
    }
    /**
     * 下电
     *
     * @param recvBuf
     *            返回的信息
     * @param timeout
     *            超时时间
     * @return 数据长度
     */
    public int powerOffIcc(final byte[] recvBuf,final long timeout) {
        int ret = -1;
        // Same guard and -1 result as transCommand.
        if (mUsbDevice != null && mUsbManager.hasPermission(mUsbDevice)) {
            synchronized (lock) {
                ret = USBApi.powerOffIcc(recvBuf,timeout,mUsbDevice,
                        mUsbDeviceConnection);
                return ret;
            }
        } else{
            return ret;
        }
    }

    public boolean unRegisterReceiver(){
        try{
            context.unregisterReceiver(receiver);
            return true;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }
    public boolean connect(UsbDevice usbDevice){
        try{
            Log.d("USBUtils","连接的usb设备"+usbDevice.getDeviceName()+
                    "vid:"+usbDevice.getVendorId()+",pid:"+usbDevice.getProductId());
            // Returns false on an exception or when the device cannot be opened.
            mUsbDeviceConnection = mUsbManager.openDevice(usbDevice);
            return mUsbDeviceConnection != null;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }
    public boolean disConnect(){
        // Returns true when there was nothing to close, and nulling the field makes a repeated
        // call harmless.
        try{
            if (mUsbDeviceConnection != null) {
                mUsbDeviceConnection.close();
                mUsbDeviceConnection = null;
            }
            return true;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }
    public void getUsbDevicePermission(final UsbDevice usbDevice) {
        // The device is stored first, so the connect-success path opens this same device after
        // permission is granted.
        mUsbDevice = usbDevice;
        PendingIntent pendingIntent = null;
        Intent intent = new Intent(ACTION_USB_PERMISSION);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        mUsbManager.requestPermission(usbDevice, pendingIntent);
    }

    /**
     * Static and used by CardMonitorThread. It queries with a 2000 ms timeout and returns -1
     * without a device or permission.
     */
    public static int checkCard() {
        int ret = -1;
        if (mUsbDevice != null && mUsbManager.hasPermission(mUsbDevice)) {
            synchronized (lock) {
                ret = USBApi.queryCard(2000,mUsbDevice, mUsbDeviceConnection);
            }
        }
        return ret;
    }

	private boolean isSmartCardReader(UsbDevice device) {
        // Only interface 0 is checked, and a device with no interfaces throws here. Readers with a
        // vendor-specific interface class are not matched.
        int n = device.getInterfaceCount();
        int iClass = device.getInterface(0).getInterfaceClass();
        if(device.getInterface(0).getInterfaceClass()!=UsbConstants.USB_CLASS_VENDOR_SPEC)
            Log.d("USBUtils","interface："+n+", usb设备类型:"+iClass);//智能卡为11

        if (iClass == UsbConstants.USB_CLASS_CSCID)// 智能卡
            return true;
        return false;
    }


    class DeviceScanThread extends Thread {
        @Override
        public void run() {
            super.run();
            // Never ends. An exception skips the 3 s sleep, so the next pass starts at once.
            while (true) {// 枚举usb设备，判断可用设备
                try {
                    if (!USBUtil.deviceConnected) {
                        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
                        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
                        UsbDevice device = null;
                        while (deviceIterator.hasNext()) {
                            device = deviceIterator.next();
                            if(device.getInterface(0).getInterfaceClass()!=UsbConstants.USB_CLASS_VENDOR_SPEC)
                                Log.d("USBUtils","枚举的设备:"+device);
                            // Each matching reader in one pass posts its own message 1, so with
                            // two readers the later permission request replaces mUsbDevice.
                            if (isSmartCardReader(device)) {// 是否是智能卡读卡器
                                // 发送连接usb卡设备
                                USBUtil.deviceConnected = true;
                                handler.obtainMessage(1,device).sendToTarget();
                            }
                        }
                    }
                    Thread.sleep(3000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }
    class CardMonitorThread extends Thread{

        @Override
        public void run() {
            super.run();
            while(true){
                try {
                    // queryCard code 1 powers the card on into a 50-byte buffer (result ignored)
                    // and posts message 6. Code 2 posts message 7, and any other code does
                    // nothing.
                    if (usbConnected) {
                        synchronized (lock) {
                            int n = checkCard();
                            switch(n){
                                case 1://插卡
                                    byte[] atr = new byte[50];
                                    powerOnIcc(atr,3000);
                                    Message msg = handler.obtainMessage(6);
                                    msg.sendToTarget();
                                    break;
                                case 2:
                                    Message msg2 = handler.obtainMessage(7);
                                    msg2.sendToTarget();
                                    break;
                            }

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Stops polling until a later connect success sets the flag again.
                    usbConnected = false;
                }
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Static variant of transCommand with needAll false and the final flag true, so it can be
     * called without a USBUtil instance.
     */
    public static int transCommandRedirect(final byte[] sendbuf, final int sendLen,
                                           final byte[] recvBuf, final long timeout) {
        int ret = -1;
        if (mUsbDevice != null && mUsbManager.hasPermission(mUsbDevice))
        {
            synchronized (lock) {
                ret = USBApi.transCommand(sendbuf, sendLen, recvBuf, timeout,
                        mUsbDevice,mUsbDeviceConnection,
                        false,true);
                return ret;
            }
        } else{
            return ret;
        }
    }

}
