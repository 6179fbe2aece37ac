/*
 * Drives a Bluetooth card reader through a framed byte protocol, using one static singleton that
 * getInstance or sharedJHLEMV sets up and registers with the adapter for data and connection
 * events. Command methods build a payload whose first byte is a command code. They pass it to
 * WriteCmdData, which adds a two-byte length and a trailing XOR byte, sends the frame and arms a
 * response timer. onDataReceived gathers reply chunks in a shared static buffer until the declared
 * length has arrived, then onReceive dispatches on the first byte to parsers that report to the
 * registered listener. Adapter, device, flags, buffer, timers and encryption settings are all
 * static and shared, and mWaitLock keeps command building apart from reply handling.
 */
package com.renritec.controller;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Binder;
import android.os.Build;
import android.util.Log;

import com.jf.template.impl.CSwiperStateChangedListener;
import com.renritec.bluetooth.ibridge.BluetoothIBridgeAdapter;
import com.renritec.bluetooth.ibridge.BluetoothIBridgeDevice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Timer;

/**
 * The adapter calls back into this object for connection events and raw bytes only after
 * getInstance or sharedJHLEMV has registered the singleton as both receivers; an instance created
 * any other way receives nothing.
 */
public class JHLSwiperController implements BluetoothIBridgeAdapter.EventReceiver, BluetoothIBridgeAdapter.DataReceiver {

    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
    public static final int EXCHANGE_NOT_OPEN = -1;
    public static final int SUCCESS = 0;
    /**
     * Holds 0 when setAmount is given 0x20000001 and 1 for any other type; onStartCSwiper writes
     * it as the last field of its track request.
     */
    private static int itransactType;

    private static final int TRACK_ENCRY_DATA = 1; // 二磁道数据类型
    private static final int MAC_KEY_ID = 4; // MAC密钥索引
    private static final int MAIN_KEY_ID = 1;// 主密钥索引
    /**
     * Track encryption mode written at byte 4 of every track request; SetEncryMode is the only
     * shown writer, so a change applies to requests built after it.
     */
    private static int TRACK_ENCRY_MODEM = 5; // 二磁道加密工艺
    /**
     * Written at byte 5 of every track request and read by WriteMainKey, where the value 3 selects
     * a different flag byte; no shown code assigns it, so it stays 2.
     */
    private static int PASSWORD_ENCRY_MODEM = 2; // 密码密钥加密工艺
    /**
     * Placed by GetMac as the second-to-last payload byte; SetEncryMode can replace it.
     */
    private static int TRACK_MAC_DATA = 2; // 二磁道MAC方式
    /**
     * Placed by GetMac as the last payload byte; SetEncryMode also derives WORK_ENCRY_MODEM from
     * it, giving 0 when this is 1 and 1 for any other value.
     */
    private static int MAC_3DES_DATA = 1; // 对获取的MAC加密， 0 不加密，1 加密
    /**
     * Mode byte that WriteWorkKey stores after the key bytes.
     */
    private static int WORK_ENCRY_MODEM = 1; // 工作密钥加密工艺
    /**
     * Final byte of the WriteMainKey payload.
     */
    private static int MAINKEY_ENCRY_MODEM = 0; // 主密钥加密工艺
    /**
     * Command byte that opens the InputPassword payload, and one of the reply codes onReceive
     * hands to DisCmdData.
     */
    private static final int PASSWORD_INPUT_FLAG = 0x19; // 密码输入标志判断

    /**
     * Discovered devices that passed the name filter; onDeviceFound appends to it, clearDevices
     * replaces it with its still-connected members, and closeResource walks it to disconnect.
     */
    static ArrayList<BluetoothIBridgeDevice> mDevices;
    /**
     * Monitor shared by the command methods and onReceive, so a reply is not dispatched while
     * another thread is building a command under the same lock.
     */
    private static Object mWaitLock = new Object();
    private static ArrayList<BluetoothIBridgeDevice> mDevicesList;
    private static Context mContext;
    /**
     * Set to true by onConnectBluetooth and returned by isBTConnecting.
     */
    public static boolean bConnting;
    /**
     * Device that WriteCmdData sends to and the disconnect methods close; connectBT and
     * onConnectBluetooth set it to a newly created classic device, and onDeviceConnected replaces
     * it with the object the adapter reports.
     */
    private static BluetoothIBridgeDevice connectDevice;
    private static ServiceBinder mBinder;

    public static final String TEST_ACTION = "TEST_ACTION";

    /**
     * Delay in milliseconds before the scan timer fires; scanBTDevice overwrites the 10 second
     * default with its argument times 1000.
     */
    private static int WAIT_SCANTIMEO = 1000 * 10;

    /**
     * Gives code that holds this binder access to the shared static adapter.
     */
    public class LocalBinder extends Binder {
        BluetoothIBridgeAdapter getBluetoothAdapter() {
            return mAdapter;
        }
    }

    /**
     * Scan timer. scanBTDevice cancels any earlier one before scheduling ConnectThread, and
     * stopScanBT cancels it so the task does not run after a manual stop.
     */
    static Timer mExTimer = null;

    /**
     * 清空断开的设备列表
     */
    private void clearDevices() {
        // Builds a new list holding only the non-null, still-connected devices and swaps it in, so
        // each scan starts with live connections only; three found devices with one still
        // connected leave a one-element list. When there is no list yet, it just creates an empty
        // one.
        if (mDevices != null) {
            ArrayList<BluetoothIBridgeDevice> devices = new ArrayList<BluetoothIBridgeDevice>();
            for (BluetoothIBridgeDevice device : mDevices) {
                if (device != null && device.isConnected()) {
                    devices.add(device);
                }
            }
            // Locks the old list, the same object onDeviceFound locks while adding, so the swap
            // waits for an add already in progress.
            synchronized (mDevices) {
                mDevices = devices;
            }
        } else {
            mDevices = new ArrayList<BluetoothIBridgeDevice>();
        }
    }

    /**
     * Scan counter that scanBTDevice sets to 0 at the start of every scan.
     */
    static int nSacnTypes = 0;
    //过滤蓝牙设备，根据name过滤
    public static final String[] DEVICE_ADDRESS_FILETER = null;

    /**
     * 如果存在设备,是不需要再添加到新的设备里面
     *
     * @param device
     * @return true 存在 false 不存在
     */
    private boolean deviceExisted(BluetoothIBridgeDevice device) {
        // Compares the device by equals against every entry of mDevices, so it needs mDevices to
        // exist already (getInstance, sharedJHLEMV or clearDevices create it); a null device
        // counts as absent.
        if (device == null) {
            return false;
        }
        Iterator<BluetoothIBridgeDevice> iterator = mDevices.iterator();
        while (iterator.hasNext()) {
            BluetoothIBridgeDevice next = iterator.next();
            if (next != null) {
                if (next.equals(device)) {
                    System.out.println("" + next);
                    return true;
                }
            }
        }
        return false;
    }

    // 设备名称前缀过滤列表
    private static ArrayList<String> FilterList = new ArrayList<String>();

    // 支持蓝牙过滤功能，前n位匹配；没有匹配任何前缀的设备返回 true（被过滤）
    private boolean deviceFileter(BluetoothIBridgeDevice device) {
        // Returns false, meaning keep, as soon as one prefix in FilterList is empty or matches the
        // start of the device name ignoring case, and true only after every prefix fails. With
        // prefix "JHL", a device named "jhl-1234" is kept because its upper-cased first three
        // characters equal "JHL". A device named "AB" is shorter than the prefix, so that prefix
        // is passed over.
        if (device == null) {
            return false;
        }

        // An empty prefix list keeps every device; this is the case when DEVICE_ADDRESS_FILETER is
        // null, since scanBTDevice then adds nothing.
        if (FilterList.size() == 0) {
            return false;
        }

        if (FilterList != null) {
            Iterator<String> iterator = FilterList.iterator();
            while (iterator.hasNext()) {
                String filte = iterator.next();
                if (filte.length() > 0) {
                    // A device missing its name or address cannot be tested, so it counts as not
                    // matching this prefix.
                    if (device.getDeviceName() == null || device.getDeviceAddress() == null) {
                        continue;
                    }
                    // The length test runs before subSequence, so a name shorter than the prefix
                    // moves on to the next prefix instead of throwing
                    // StringIndexOutOfBoundsException.
                    if (device.getDeviceName().length() == 0 || device.getDeviceName().length() < filte.length()
                            || device == null
                            || !device.getDeviceName().toUpperCase()
                            .subSequence(0, filte.length()).equals(filte.toUpperCase())) {
                        continue;
                    }
                }
                // Reached either for an empty prefix, which matches every name, or for a prefix
                // the name starts with.
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * 重新搜索设备
     *
     * @return 0
     */
    public int scanBTDevice(int nTimero) {
        //增加默认过滤处理
        String[] pFilte = DEVICE_ADDRESS_FILETER;
        // Clears the shared receive state, turns Bluetooth on if needed, replaces the scan timer
        // and prunes the device list to live connections. It then reloads the prefix filter from
        // DEVICE_ADDRESS_FILETER and schedules ConnectThread for nTimero seconds later. Discovery
        // starts only after all that, so devices found during this scan are checked against the
        // new prefixes. nTimero 15 schedules the task 15000 ms out. The method returns 0 in every
        // case, even with no adapter.
        nSacnTypes = 0;
        mRxBytes = 0;
        nTotallen = 0;
        Arrays.fill(Readbuffer, (byte) 0);
        //打开蓝牙
        if (mAdapter != null && !mAdapter.isEnabled()) {
            // After asking the radio to turn on, it waits one second before going on, so discovery
            // is not requested immediately after the enable call.
            mAdapter.setEnabled(true);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (mExTimer != null) {
            mExTimer.cancel();
            mExTimer.purge();
            mExTimer = null;
        }
        // Devices found in an earlier scan are dropped here unless still connected; onDeviceFound
        // adds them again when they are rediscovered.
        clearDevices();
        FilterList.clear();
        if (pFilte != null) {
            for (String item : pFilte) {
                FilterList.add(item);
            }
        }
        WAIT_SCANTIMEO = nTimero * 1000;
        // The timer thread is a daemon, so a pending scan timeout alone does not keep the JVM
        // running.
        mExTimer = new Timer(true);
        mExTimer.schedule(new ConnectThread(this), WAIT_SCANTIMEO);

        nSacnTypes = 0;
        if (mAdapter != null) {
            mAdapter.startDiscovery();
        }
        return 0;
    }

    /**
     * 停止搜索设备
     *
     * @return 0
     */
    public int stopScanBT() {
        // Cancels discovery and the scan timer; returns 0 whether or not an adapter or timer
        // exists.
        if (mAdapter != null) {
            mAdapter.stopDiscovery();
        }
        if (mExTimer != null) {
            mExTimer.cancel();
            mExTimer = null;
        }
        return 0;
    }

    /**
     * 连接蓝牙设备
     *
     * @param ndevice  搜索到的蓝牙设备
     * @param nTimeOut 连接超时
     * @return 0 成功发起连接或已连接，-1 蓝牙未初始化
     */
    public int connectBT(BluetoothDevice ndevice, int nTimeOut) {
        // Clearing jftransLogo means a later decode appends nothing after "FF" in its KSN unless
        // onStartCSwiper sets the value again. A connection is started only when none is flagged:
        // the method creates a classic device from the address of ndevice and asks the adapter to
        // connect. The outcome arrives later in onDeviceConnected or onDeviceConnectFailed.
        // Returns 0 when a connection was requested or already exists, and -1 when no adapter is
        // set.
        jftransLogo = "";
        if (!bConnDevice) {
            if (mAdapter != null) {
                connectDevice = BluetoothIBridgeDevice.createBluetoothIBridgeDevice(ndevice.getAddress(),
                        BluetoothIBridgeDevice.DEVICE_TYPE_CLASSIC);
                mAdapter.connectDevice(connectDevice);
                return 0;
            }
            return -1;
        }
        return 0;
    }

    /**
     * 请求设备信息，结果通过 onGetKsnCompleted 回调
     */
    public String onGetKsn() {
        // Sends the GETSNVERSION command and returns an empty string at once; the device details
        // arrive later through YJEMVReturnDeviceInfo, which calls onGetKsnCompleted.
        GetSnVersion();
        return "";
    }

    /**
     * 打印数据（未实现）
     */
    public boolean onPrintData(String serial) {
        return false;
    }

    /**
     * Does the same as disconnectBT. When a connection is flagged, it writes a zero-length buffer
     * to connectDevice, asks the adapter to disconnect and clears the flag. The flag is cleared
     * even without an adapter, and the result is always 0.
     */
    public int DisConnectBlueDevice() {
        if (!bConnDevice) {
            return 0;
        }
        if (mAdapter != null) {
            byte[] trasditionTask = new byte[0];
            mAdapter.send(connectDevice, trasditionTask, trasditionTask.length);
            mAdapter.disconnectDevice(connectDevice);
        }
        bConnDevice = false;
        return 0;
    }

    /**
     * 断开蓝牙连接
     *
     * @return 断开结果
     */
    public int disconnectBT() {
        // The flag is cleared here instead of waiting for onDeviceDisconnected, so WriteCmdData
        // refuses new commands right away.
        if (!bConnDevice) {
            return 0;
        }
        if (mAdapter != null) {
            byte[] trasditionTask = new byte[0];
            mAdapter.send(connectDevice, trasditionTask, trasditionTask.length);
            mAdapter.disconnectDevice(connectDevice);
        }
        bConnDevice = false;
        return 0;
    }

    /**
     * 将string 转化为ascii
     *
     * @param value
     * @return
     */
    public static String str2HexStr(String value) {

        // Encodes the string's bytes, in the platform default charset, as upper-case hex pairs
        // separated by single spaces; "A1" gives bytes 0x41 and 0x31 and so "41 31".
        char[] chars = "0123456789ABCDEF".toCharArray();

        StringBuilder sb = new StringBuilder("");

        byte[] bs = value.getBytes();

        int bit;

        for (int i = 0; i < bs.length; i++) {

            // Masking with 0xF0 before the shift keeps negative bytes in range: the byte 0xC3 is
            // -61 in Java, masks to 0xC0 and shifts to 12, which selects 'C'.
            bit = (bs[i] & 0x0f0) >> 4;

            sb.append(chars[bit]);

            bit = bs[i] & 0x0f;

            sb.append(chars[bit]);

            sb.append(' ');

        }

        // Drops the space appended after the last pair.
        return sb.toString().trim();

    }

    /**
     * 显示接口（空实现）
     *
     * @param text 显示的字符串
     */
    public synchronized void lcdDisplay(String text) {
        // Takes the lock and returns without sending anything to the device.
        synchronized (mWaitLock) {

        }
    }

    /**
     * 获取控制器实例
     * @param context
     * @return
     */
    public static synchronized JHLSwiperController getInstance(Context context) {
        // Keeps the application context and creates the singleton on first use. Every call then
        // rebuilds the service binder, fetches the shared adapter again, registers the singleton
        // for data and events, binds the service and clears the receive buffer. The device lists
        // are created only when missing, so devices found earlier survive repeated calls.
        mContext = context.getApplicationContext();
        if (mInstance == null) {
            mInstance = new JHLSwiperController();
        }
        mBinder = new ServiceBinder(mContext);
        mAdapter = BluetoothIBridgeAdapter.sharedInstance(mContext);
        if (!mAdapter.isEnabled()) {
            mAdapter.setEnabled(true);
        }
        // API level 10 and above turns the link key authentication requirement off; older levels
        // turn it on.
        if (Build.VERSION.SDK_INT >= 10) {
            mAdapter.setLinkKeyNeedAuthenticated(false);
        } else {
            mAdapter.setLinkKeyNeedAuthenticated(true);
        }

        // Without these two registrations, the adapter never invokes onDataReceived or the event
        // callbacks below.
        mAdapter.registerDataReceiver(mInstance);
        mAdapter.registerEventReceiver(mInstance);
        if (mDevices == null) {
            mDevices = new ArrayList<BluetoothIBridgeDevice>();
        }
        if (mDevicesList == null) {
            mDevicesList = new ArrayList<BluetoothIBridgeDevice>();
        }
        // The shared BluetoothStateReceiver is attached to each newly created binder before the
        // service is bound.
        mBinder.registerBluetoothAdapterListener(serviceListener);
        mBinder.doBindService();
        mRxBytes = 0;
        nTotallen = 0;
        Arrays.fill(Readbuffer, (byte) 0);
        return mInstance;
    }

    /**
     * 蓝牙连接口
     * @param mCallBackData 连接监听
     * @param mContext
     * @return
     */
    public static JHLSwiperController sharedJHLEMV(CSwiperStateChangedListener mCallBackData,
                                                                    Context mContext) {
        // Does the same setup as getInstance, but stores the given context as passed instead of
        // its application context, and also installs the listener that receives every result; each
        // call replaces the previous listener.
        JHLSwiperController.mContext = mContext;
        if (mInstance == null) {
            mInstance = new JHLSwiperController();
        }
        JHLSwiperController.mCallBackData = mCallBackData;
        mBinder = new ServiceBinder(JHLSwiperController.mContext);
        mAdapter = BluetoothIBridgeAdapter.sharedInstance(JHLSwiperController.mContext);
        if (!mAdapter.isEnabled()) {
            mAdapter.setEnabled(true);
        }
        if (Build.VERSION.SDK_INT >= 10) {
            mAdapter.setLinkKeyNeedAuthenticated(false);
        } else {
            mAdapter.setLinkKeyNeedAuthenticated(true);
        }

        mAdapter.registerDataReceiver(mInstance);
        mAdapter.registerEventReceiver(mInstance);
        if (mDevices == null) {
            mDevices = new ArrayList<BluetoothIBridgeDevice>();
        }
        if (mDevicesList == null) {
            mDevicesList = new ArrayList<BluetoothIBridgeDevice>();
        }
        mBinder.registerBluetoothAdapterListener(serviceListener);
        mBinder.doBindService();
        mRxBytes = 0;
        nTotallen = 0;
        Arrays.fill(Readbuffer, (byte) 0);
        return mInstance;
    }
    /**
     * Singleton created by getInstance or sharedJHLEMV; the adapter registrations and
     * setBluetoothAdapter refer to it.
     */
    static JHLSwiperController mInstance;

    /**
     * Receives all results. onReceive ignores every reply while this is null, which is why the
     * parsers it calls can use it without their own checks.
     */
    static CSwiperStateChangedListener mCallBackData;

    /**
     * Connection flag. It becomes true in onDeviceConnected, and false after a failed connect, a
     * disconnect event, an explicit disconnect, onBluetoothOn with a listener set, or a power-off
     * reply. WriteCmdData returns -1 while it is false.
     */
    public static boolean bConnDevice;


    static BluetoothIBridgeAdapter mAdapter;

    /**
     * Attached to every ServiceBinder the setup methods create, and detached in closeResource.
     */
    private static ServiceBinder.BluetoothAdapterListener serviceListener = new BluetoothStateReceiver();

    /**
     * Turns the diagnostic output on; the send, receive and password logs record only a command
     * byte and a length.
     */
    public static boolean PrintLog = true;

    // 定时器
    static Timer mExchangeTimer = null;
    /**
     * Response wait in milliseconds, recomputed by WriteCmdData for each command; mExchangeTimer
     * runs BlueHandler after it unless a complete reply or the next command cancels the timer
     * first.
     */
    private static int WAIT_TIMEOUT = 3000;

    /**
     * 设置蓝牙适配器，为空时注销事件监听
     */
    final void setBluetoothAdapter(BluetoothIBridgeAdapter adapter) {
        // A non-null adapter replaces the shared one and gets the singleton as event receiver
        // only, not as data receiver; null detaches the singleton from the current adapter and
        // clears the field.
        if (adapter != null) {
            mAdapter = adapter;
            mAdapter.registerEventReceiver(mInstance);
        } else if (mAdapter != null) {
            mAdapter.unregisterEventReceiver(mInstance);
            mAdapter = null;
        }
    }

    /**
     * Link state codes; getJHLEMVState only ever returns YJEMVState_CommLinkUninitialized.
     */
    public static final int YJEMVState_CommLinkUninitialized = 1;
    public static final int YJEMVState_Idle = 3;
    public static final int YJEMVState_Printing = 5;
    public static final int YJEMVState_Busy = 2;
    public static final int YJEMVState_WaitingForResponse = 4;
    public static final int YJEMVBatteryStatus_Low = 6; // 低电
    public static final int YJEMVBatteryStatus_CriticallyLow = 7; // 极低电
    public static final int onYJEMVBTConnected = 1;
    public static final int onYJEMVBTDisconnected = 2;
    public static final int onYJEMVBTScanTimeout = 5;
    public static final int onYJEMVBTConnectTimeout = 6;
    public static final int onYJEMVBluetoothPowerOff = 7;
    public static final int onYJEMVBTFindNewPeripheral = 8;
    public static final int onYJEMVWaitingForCard = 0xb3;
    public static final int JHLEMVErrorType_BadSwipe = 73;
    public static final int JHLEMVBatteryStatus_Low = 71; // 低电
    public static final int JHLEMVErrorType_SWIPE_POWER_OFF = 70;
    private static long lcash;



    /**
     * 外部传入刷卡参数
     *
     * @param cash        交易金额
     * @param szTLV       后台参数
     * @param transactType 交易类型
     */
    public void setAmount(String cash, String szTLV, String transactNo, int transactType) {
        // Only cash and transactType are read. cash must be plain decimal digits for
        // Long.parseLong, so "1200" gives 1200, and onStartCSwiper later formats that value into
        // its amount field.
        lcash = Long.parseLong(cash);
        itransactType = (transactType == 0x20000001) ? 0 : 1;
    }

    // 接收数据缓存
    private static int mRxBytes = 0;
    /**
     * Reassembly state shared by all callers: mRxBytes counts the buffered bytes, this array holds
     * them, and nTotallen is the length read from the first two bytes. Sending a command,
     * scanning, setup and a completed frame all reset the three together.
     */
    private static byte[] Readbuffer = new byte[1024];
    private static int nTotallen = 0;

    /**
     * 拼接分包收到的数据，收齐一帧后交给 onReceive 处理
     */
    @Override
    public void onDataReceived(BluetoothIBridgeDevice device, byte[] buffer, int sizes) {

        // Appends each chunk to the shared buffer. Once two bytes are present, it reads a
        // big-endian length, and when that many bytes have arrived after the header, it passes
        // everything after the two header bytes to onReceive. Chunks 00 05 22 and then 00 01 02 AA
        // give mRxBytes 3 with nTotallen 5, then mRxBytes 7, which reaches 5 + 2, so onReceive
        // gets the five bytes 22 00 01 02 AA. Null input, a non-positive size, or a size past the
        // end of buffer is dropped.
        if (buffer == null || sizes <= 0 || sizes > buffer.length) {
            return;
        }
        // A chunk that would overflow the 1024-byte buffer drops it together with everything
        // gathered so far, so the next frame starts clean.
        if (sizes > Readbuffer.length - mRxBytes) {
            // 超出接收缓存的报文无法处理，丢弃
            mRxBytes = 0;
            nTotallen = 0;
            Arrays.fill(Readbuffer, (byte) 0);
            return;
        }
        int received = mRxBytes;
        System.arraycopy(buffer, 0, Readbuffer, mRxBytes, sizes);
        mRxBytes += sizes;
        // The length is read only when the count first crosses two bytes, so later chunks of the
        // same frame do not read it again.
        if (received < 2 && mRxBytes >= 2) {
            nTotallen = (Readbuffer[0] & 0x00ff); //数据长度
            nTotallen <<= 8;
            nTotallen |= (Readbuffer[1] & 0x00ff);
        }
        // A zero length means the two header bytes have not arrived yet, so the method waits for
        // more chunks.
        if (nTotallen == 0) {
            return;
        }

        //接收到所有数据，清空数据
        if (nTotallen + 2 <= mRxBytes) {
            // The copy runs up to mRxBytes rather than the declared length, so bytes received
            // beyond it in the same chunk are passed on as well.
            byte[] data = new byte[mRxBytes - 2];
            System.arraycopy(Readbuffer, 2, data, 0, mRxBytes - 2);
            try {
                onReceive(data);
            } catch (IndexOutOfBoundsException e) {
                // The parsers index fixed offsets, so a short or malformed frame can throw
                // IndexOutOfBoundsException; it is logged here and the frame is dropped.
                Log.e("onDataReceived", "malformed frame len=" + data.length);
            } finally {
                // Runs whether or not parsing succeeded: it empties the buffer and cancels the
                // response timer, so BlueHandler does not fire for a command that got its reply.
                mRxBytes = 0;
                nTotallen = 0;
                Arrays.fill(Readbuffer, (byte) 0);
                if (mExchangeTimer != null) {
                    mExchangeTimer.cancel();
                    mExchangeTimer = null;
                }
            }
        }
    }

    // 16进制 To ascii码
    public static String hexStr2Str(String hexStr) {
        // Turns pairs of upper-case hex digits into bytes and then into a string in the default
        // charset; "4A48" gives "JH". Any other character gives indexOf -1, and an odd trailing
        // digit is ignored.
        String str = "0123456789ABCDEF";
        char[] hexs = hexStr.toCharArray();
        byte[] bytes = new byte[hexStr.length() / 2];
        int n;
        for (int i = 0; i < bytes.length; i++) {
            n = str.indexOf(hexs[2 * i]) * 16;
            n += str.indexOf(hexs[2 * i + 1]);
            bytes[i] = (byte) (n & 0xff);
        }
        return new String(bytes);
    }

    /**
     * 获取设备信息
     */
    public synchronized void getDeviceInfo() {
        // Sends the single byte GETSNVERSION; the reply goes through onReceive to
        // YJEMVReturnDeviceInfo.
        synchronized (mWaitLock) {
            WriteCmdData(new byte[]{(byte) GETSNVERSION});
        }
    }

    /**
     * 读取卡号
     */
    public synchronized void getCardNumber() {
        // Sends the single byte BRUSHDATA; onReceive routes the reply to DisCmdData.
        synchronized (mWaitLock) {
            WriteCmdData(new byte[]{(byte) BRUSHDATA});
        }
    }

    /**
     * Sends the 0x99 cancel command through MagnCancel; cancelPinInput sends the same frame.
     */
    public synchronized void cancelWaitForCard() {
        synchronized (mWaitLock) {
           MagnCancel();
        }
    }

    /**
     * Returns an empty string without talking to the device.
     */
    public synchronized String getApiVersion() {
        synchronized (mWaitLock) {

            return "";
        }
    }

    public boolean isDevicePresent() {
        return bConnDevice;
    }

    public synchronized void cancelPinInput() {
        synchronized (mWaitLock) {
           MagnCancel();
        }
    }

    /**
     * Takes the lock and returns; neither argument is read.
     */
    public synchronized void sendPayResult(String result, boolean bOnlineonline) {
        synchronized (mWaitLock) {
        }
    }

    /**
     * Always reports YJEMVState_CommLinkUninitialized, whatever the connection flag says.
     */
    public synchronized int getJHLEMVState() {
        synchronized (mWaitLock) {
            return YJEMVState_CommLinkUninitialized;

        }
    }

    public synchronized boolean isBTConnected() {
        return bConnDevice;
    }

    public synchronized boolean isBTConnecting() {
        return bConnting;
    }

    public synchronized boolean buleToothIsEnable() {
        if (mAdapter != null) {
            return mAdapter.isEnabled();
        }
        return false;
    }
    public void setCSwiperStateChangedListener(CSwiperStateChangedListener listener) {
        mCallBackData = listener;
    }

    /**
     * 设置加密方式
     *
     * @param trackMode 磁道加密工艺
     * @param mac3des   对获取的MAC加密， 0 不加密，1 加密
     * @param trackMac  二磁道MAC方式
     * @return trackMode 小于0时返回 false
     */
    public static boolean SetEncryMode(int trackMode, int mac3des, int trackMac) {
        // A negative trackMode changes nothing and returns false. Otherwise all three settings are
        // stored, and WORK_ENCRY_MODEM is derived from mac3des: SetEncryMode(5, 1, 2) leaves
        // WORK_ENCRY_MODEM at 0, while any mac3des other than 1 sets it to 1. Only commands built
        // afterwards see the new values.
        if (trackMode >= 0) {
            TRACK_ENCRY_MODEM = trackMode;
            MAC_3DES_DATA = mac3des;
            if (mac3des == 1) {
                WORK_ENCRY_MODEM = 0;
            } else {
                WORK_ENCRY_MODEM = 1;
            }
            TRACK_MAC_DATA = trackMac;
            return true;
        }
        return false;
    }

    /**
     * 计算LRC
     *
     * @param message 数据
     * @return 校验码
     */
    private static byte LrcCompute(byte[] message, int flag) {
        // XORs every byte of the array; flag is not read. WriteCmdData passes the whole frame with
        // its last slot still 0, so that slot does not change the result. For 00 02 40 00 the
        // result is 0x00 ^ 0x02 ^ 0x40 = 0x42.
        byte LRC_H = 0;
        for (int i = 0; i < message.length; i++) {
            LRC_H = (byte) (LRC_H ^ message[i]);
        }
        return LRC_H;
    }

    /**
     * Static synchronized, so it locks the class: two sends cannot interleave their frame setup
     * even when a caller does not hold mWaitLock.
     */
    public static synchronized int WriteCmdData(byte[] date) {
        int ndata = date.length;
        byte[] send = new byte[ndata + 3];
        //发送包括长度的数据

        int nlen = ndata + 1;
        // The length counts the payload plus the check byte, not the two length bytes. A one-byte
        // payload 0x40 gives nlen 2, so the frame is 00 02 40 followed by the XOR byte 0x42.
        send[0] = (byte) (nlen / (0xff + 1));
        send[1] = (byte) (nlen % (0xff + 1));
        System.arraycopy(date, 0, send, 2, ndata);
        // This test comes after the frame is built but before any shared state is touched, so a
        // refused send leaves the buffer and the running timer as they were.
        if (!bConnDevice) {
            return -1;
        }
        // The check byte covers the length bytes as well as the payload.
        send[send.length - 1] = LrcCompute(send, send.length - 1);
        if (PrintLog) {
            // 报文可能含密码或密钥，只记录命令字和长度
            Log.e("WriteCmdData", "cmd=" + (send[2] & 0xff) + " len=" + send.length);
        }

        // Stops the previous command's timer and clears the receive state, so a late reply to that
        // command is not merged with the reply to this one.
        if (mExchangeTimer != null) {
            mExchangeTimer.cancel();
            mExchangeTimer = null;
        }
        mRxBytes = 0;
        nTotallen = 0;

        Arrays.fill(Readbuffer, (byte) 0);
        WAIT_TIMEOUT = 3000;

        // Checks the device object itself as well as the flag; -1 is returned when it reports no
        // connection. If no adapter is set, the method returns 0 without sending or arming a
        // timer.
        if (connectDevice.isConnected()) {
            if (mAdapter != null) {
                mAdapter.send(connectDevice, send, send.length);
                // The wait is chosen by command byte. A track request waits 20 × 3000 = 60000 ms,
                // matching the 60 second cap the track requests write at byte 23; GETSNVERSION
                // waits 3000 ms and every other command 4000 ms. With an empty payload, as
                // MACParameter sends, send[2] is the check byte itself, so the choice rests on
                // that byte.
                if ((send.length > 0) && ((send[2] & 0x000000FF) == GETTRACKDATA_CMD)) {
                    WAIT_TIMEOUT = 20 * WAIT_TIMEOUT;
                } else if ((send.length > 0) && ((send[2] & 0x000000FF) == GETSNVERSION)) {
                    WAIT_TIMEOUT = 3000;
                } else {
                    WAIT_TIMEOUT = 4000;
                }
                // A daemon timer, so a pending response timeout alone does not keep the JVM
                // running.
                mExchangeTimer = new Timer(true);
                mExchangeTimer.schedule(new BlueHandler(), WAIT_TIMEOUT);
            }
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * 通过ASICII码显示
     *
     * @param pValue
     */
    public static String toStringHex(String pValue) {
        // Parses hex pairs, in either case, into bytes and decodes them as UTF-8; "4A48" gives
        // "JH". A pair that fails to parse is printed and left as byte 0, and a trailing odd digit
        // is ignored.
        byte[] baKeyword = new byte[pValue.length() / 2];
        for (int i = 0; i < baKeyword.length; i++) {
            try {
                baKeyword[i] = (byte) (0xff & Integer.parseInt(pValue.substring(i * 2, i * 2 + 2), 16));
            } catch (Exception e) {
                // Decoding continues past a bad pair, so one bad pair changes a single character
                // instead of ending the conversion.
                e.printStackTrace();
            }
        }
        try {
            pValue = new String(baKeyword, "utf-8");// 使用这个构造器 对其进行重新编码
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return pValue;
    }

    /**
     * 获取随机码
     */
    private synchronized void GetRanDom(int nstart, int nend, int ncount, byte[] randomBytes) {
        // Fills the first ncount bytes of randomBytes. Each value is drawn with nextInt(nend),
        // folded into the span nend - nstart + 1 and shifted by nstart. With the (0, 0xff)
        // arguments DeviceEncryData uses, the fold leaves every draw unchanged because draws stay
        // below 256. The array must hold at least ncount bytes.
        for (int i = 0; i < ncount; i++) {
            int tmp = new Random().nextInt(nend);
            tmp = tmp % (nend - nstart + 1) + nstart;
            randomBytes[i] = (byte) tmp;
            System.out.println(tmp);
        }
    }

    public static final int SWIPE_DOWNGRADE = 176;
    public static final int JHLEMVErrorType_SWIPE_DOWNGRADE = 176;
    public static final int JHLEMVErrorType_SWIPE_WAIT_BRUSH = 179; //刷卡提示

    /**
     * 输入正确密码
     *
     * @param passwd 密码字符串
     * @param len    密码字符串长度
     */
    public static synchronized int InputPassword(String passwd, int len) {
        // Builds the 10-byte payload 0x19, 0x08, the digit count, the digits packed two per byte,
        // then 0xFF padding. "123456" with len 6 packs to 12 34 56, so the payload is 19 08 06 12
        // 34 56 FF FF FF FF. The 8-byte block holds the count plus at most seven packed bytes, so
        // at most 14 digits fit.
        synchronized (mWaitLock) {
            byte[] data = new byte[10];
            byte[] data_temp = new byte[8];
            byte[] initpin = new byte[8];
            data[0] = (byte) PASSWORD_INPUT_FLAG;
            data[1] = (byte) 0x08;
            int pswd_len = len;
            if (pswd_len % 2 != 0) {
                passwd += "";
                pswd_len += 1;
            }
            Arrays.fill(initpin, (byte) 0xFF);
            Arrays.fill(data_temp, (byte) 0xFF);
            // hexStr2Bytes packs each pair of digit characters into one byte.
            byte[] passwda = hexStr2Bytes(passwd);  //密码输入值
            // The first byte of the block is the caller's len, written before the packed digits.
            data_temp[0] = (byte) len;
            System.arraycopy(passwda, 0, data_temp, 1, pswd_len / 2);
            System.arraycopy(data_temp, 0, data, 2, 8);
            if (PrintLog) {
                // 不输出密码数据
                Log.e("InputPassword", "len=" + data.length);
            }
            return WriteCmdData(data);
        }
    }

    /**
     * 连接设备事件
     */
    public void onConnectBluetooth(int state, String address) {
        // Unlike connectBT, this does not check for an existing connection. It sets the connecting
        // flag and tells the listener that bonding has started before the asynchronous connect,
        // whose outcome arrives in onDeviceConnected or onDeviceConnectFailed; state is not read.
        if (mAdapter != null) {
            bConnting = true;
            connectDevice = BluetoothIBridgeDevice.createBluetoothIBridgeDevice(address,
                    BluetoothIBridgeDevice.DEVICE_TYPE_CLASSIC);
            if (mCallBackData != null) {
                mCallBackData.onBluetoothBounding();
            }
            mAdapter.connectDevice(connectDevice);
        }
    }

    /**
     * 单磁道刷卡
     *
     * @param cash            未使用
     * @param cardsequencecdf 流水号
     * @param TLV             参数
     * @param timeout         超时
     */
    public void onStartCSwiper(int cash, byte[] cardsequencecdf, byte[] TLV, int timeout) {
        // Builds the 63-byte track request. Byte 0 is the command, bytes 1 to 3 are flags, bytes 4
        // to 7 hold the modes and key index, bytes 8 to 19 the amount text, 20 to 22 the time, and
        // 23 the timeout in seconds. Byte 24 is 0x10, bytes 25 to 40 hold the zero-padded TLV, and
        // byte 41 is the serial length n, followed by the serial. After the serial come 0x0C, 12
        // bytes of lcash text, 0x01 and the transaction type. The last index is 56 + n, so the
        // serial may hold at most 6 bytes; cash is not read.
        synchronized (mWaitLock) {

            jftransLogo="";
            String cardsequencecd = new String(TLV);
            String strHex = "";
            String hex = "";
            // Turns the serial bytes into text for jftransLogo, which DisBrushCmdData later
            // appends to the KSN after "FF".
            for (int i = 0; i < cardsequencecdf.length; i++) {
                hex = String.format("", cardsequencecdf[i]);
                strHex = strHex + hex;
            }
            if (strHex.length() > 1) {
                jftransLogo = toStringHex(strHex);
            }
            byte[] data = new byte[63];
            data[0] = (byte) GETTRACKDATA_CMD;
            data[1] = (byte) (1 & 0xFF);
            data[2] = (byte) (0 & 0xFF);
            data[3] = (byte) (1 & 0xFF);
            data[4] = (byte) (TRACK_ENCRY_MODEM);
            data[5] = (byte) (PASSWORD_ENCRY_MODEM);
            data[6] = (byte) (TRACK_ENCRY_DATA);
            data[7] = (byte) (MAIN_KEY_ID);

            Formatter format = new Formatter();
            format.format("", 0L);
            byte[] amount = format.toString().getBytes();
            // Exactly 12 bytes are copied, so the formatted amount text must be at least 12 bytes
            // long.
            System.arraycopy(amount, 0, data, 8, 12);


            SimpleDateFormat format2 = new SimpleDateFormat("");
            byte[] timeData = hexStringToByte(format2.format(new Date()));
            // Three time bytes come from hexStringToByte, so the formatted date text must yield at
            // least six hex digits.
            System.arraycopy(timeData, 0, data, 20, 3);

            long time = timeout;
            // A timeout under 10000 ms or over 60000 ms becomes 60000: 5000 gives 60 seconds at
            // byte 23, and 30000 gives 30.
            if ((time < 10000) || (time > 60000))
                time = 60000;
            data[23] = (byte) (time / 1000);

            data[24] = (byte) (0x10);
            // addZeroForNum pads the TLV text on the right to 16 characters; only the first 16
            // bytes are copied, so longer text is cut.
            byte[] tempData = addZeroForNum(cardsequencecd, 16).getBytes();
            System.arraycopy(tempData, 0, data, 25, 16);
            // Later offsets depend on this count: with a 6-byte serial the 0x0C marker lands at 48
            // and the type at 62, the same layout startPOS writes.
            data[41] = (byte) (cardsequencecdf.length);
            System.arraycopy(cardsequencecdf, 0, data, 42, data[41]);
            data[42 + data[41]] = (byte) (0x0C); //ASCII  十进制
            Formatter formatp2 = new Formatter();
            formatp2.format("", lcash);
            tempData = formatp2.toString().getBytes();
            // lcash is the value stored by setAmount, not the cash argument.
            System.arraycopy(tempData, 0, data, 43 + data[41], 12);
            data[55 + data[41]] = (byte) (0x01);
            data[56 + data[41]] = (byte) itransactType;
            if (PrintLog) {
                StringBuilder sb = new StringBuilder();
                for (int j = 0; j < data.length; j++) {
                    sb.append(String.format("", data[j]));
                }
                Log.e("startPOS", sb.toString());
            }
            WriteCmdData(data);
        }
    }

    /**
     * 发起刷卡交易
     *
     * @param TLV            参数
     * @param cardsequencecd 流水号
     * @param cash           交易金额
     * @param transactType   交易类型
     */
    public synchronized void startPOS(String TLV, String cardsequencecd, long cash, int transactType) {
        // Builds the same 63-byte track request as onStartCSwiper, with a fixed 60 second timeout,
        // the caller's cash and type, and a serial fixed at 6 bytes. Unlike onStartCSwiper, it
        // leaves jftransLogo unchanged.
        synchronized (mWaitLock) {
            byte[] data = new byte[63];
            data[0] = (byte) GETTRACKDATA_CMD;
            data[1] = (byte) (1 & 0xFF);
            data[2] = (byte) (0 & 0xFF);
            data[3] = (byte) (1 & 0xFF);
            data[4] = (byte) (TRACK_ENCRY_MODEM);
            data[5] = (byte) (PASSWORD_ENCRY_MODEM);
            data[6] = (byte) (TRACK_ENCRY_DATA);
            data[7] = (byte) (MAIN_KEY_ID);

            Formatter format = new Formatter();
            format.format("", 0L);
            byte[] amount = format.toString().getBytes();
            System.arraycopy(amount, 0, data, 8, 12);

            SimpleDateFormat format2 = new SimpleDateFormat("");
            byte[] timeData = hexStringToByte(format2.format(new Date()));
            System.arraycopy(timeData, 0, data, 20, 3);

            data[23] = (byte) 60;
            data[24] = (byte) (0x10);
            // TLV must yield at least 16 bytes, and cardsequencecd at least 6, or arraycopy
            // throws.
            System.arraycopy(TLV.getBytes(), 0, data, 25, 16);
            data[41] = (byte) 6;
            System.arraycopy(cardsequencecd.getBytes(), 0, data, 42, 6);
            data[48] = (byte) (0x0C);
            Formatter formatp2 = new Formatter();
            formatp2.format("", cash);
            System.arraycopy(formatp2.toString().getBytes(), 0, data, 49, 12);
            data[61] = (byte) (0x01);
            data[62] = (byte) transactType;
            if (PrintLog) {
                StringBuilder sb = new StringBuilder();
                for (int j = 0; j < data.length; j++) {
                    sb.append(String.format("", data[j]));
                }
                Log.e("startPOS", sb.toString());
            }
            WriteCmdData(data);
        }
    }

    /**
     * 停止刷卡
     */
    public void stopCSwiper() {
    }

    //得到msg的byte[]类型
    private static byte[] hexStringToByte(String hex) {
        // Converts pairs of upper-case hex digits with toByte; "1A2B" gives 1A 2B. A trailing odd
        // digit is ignored.
        int len = (hex.length() / 2);
        byte[] result = new byte[len];
        char[] achar = hex.toCharArray();
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            result[i] = (byte) (toByte(achar[pos]) << 4 | toByte(achar[pos + 1]));
        }
        return result;
    }

    /**
     * Decodes each pair with Integer.decode, so both letter cases work; "1234" gives 12 34. A
     * non-hex pair throws NumberFormatException, and the pair count is printed first.
     */
    private static byte[] hexStr2Bytes(String src) {

        int len = src.length() / 2;
        System.out.println(len);
        byte[] ret = new byte[len];

        for (int i = 0; i < len; i++) {
            ret[i] = Integer.decode("0x" + src.substring(i * 2, i * 2 + 1) + src.substring(i * 2 + 1, i * 2 + 1 + 1)).byteValue();
        }

        return ret;
    }




    /**
     * Gives the digit's value from 0 to 15, or -1 for anything outside upper-case hex.
     */
    private static byte toByte(char c) {
        byte b = (byte) "0123456789ABCDEF".indexOf(c);
        return b;
    }

    /**
     * Builds the short 24-byte track request: the same first 24 bytes as onStartCSwiper, but with
     * the caller's amount and flag bytes 1 and 2 both 1. The four Magn variants differ only in
     * those two flags (1,1), (1,0), (0,1) and (0,0), and in their log tag. A timeout outside 20000
     * to 60000 ms becomes 60 seconds, so 15000 gives 60 and 45000 gives 45.
     */
    public synchronized int MagnAmountPasswordCard(long timeout, long lcash) {
        byte[] data = new byte[24];
        data[0] = (byte) GETTRACKDATA_CMD;
        data[1] = (byte) (1 & 0xFF);
        data[2] = (byte) (1 & 0xFF);
        data[3] = (byte) (1 & 0xFF);
        data[4] = (byte) (TRACK_ENCRY_MODEM);
        data[5] = (byte) (PASSWORD_ENCRY_MODEM);
        data[6] = (byte) (TRACK_ENCRY_DATA);
        data[7] = (byte) (MAIN_KEY_ID);

        Formatter format = new Formatter();
        format.format("", lcash);
        byte[] amount = format.toString().getBytes();
        System.arraycopy(amount, 0, data, 8, 12);


        SimpleDateFormat format2 = new SimpleDateFormat("");
        byte[] timeData = hexStringToByte(format2.format(new Date()));
        System.arraycopy(timeData, 0, data, 20, 3);

        long time = timeout;
        if ((time < 20000) || (time > 60000))
            time = 60000;
        data[23] = (byte) (time / 1000);
        if (PrintLog) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < data.length; j++) {
                sb.append(String.format("", data[j]));
            }
            Log.e("MagnAmountPasswordCard", sb.toString());
        }
        return WriteCmdData(data);
    }

    /**
     * Flags 1 and 0 at bytes 1 and 2; otherwise the same as MagnAmountPasswordCard.
     */
    public synchronized int MagnAmountNoPasswordCard(long timeout, long lcash) {
        byte[] data = new byte[24];
        data[0] = (byte) GETTRACKDATA_CMD;
        data[1] = (byte) (1 & 0xFF);
        data[2] = (byte) (0 & 0xFF);
        data[3] = (byte) (1 & 0xFF);
        data[4] = (byte) (TRACK_ENCRY_MODEM);
        data[5] = (byte) (PASSWORD_ENCRY_MODEM);
        data[6] = (byte) (TRACK_ENCRY_DATA);
        data[7] = (byte) (MAIN_KEY_ID);

        Formatter format = new Formatter();
        format.format("", lcash);
        byte[] amount = format.toString().getBytes();
        System.arraycopy(amount, 0, data, 8, 12);


        SimpleDateFormat format2 = new SimpleDateFormat("");
        byte[] timeData = hexStringToByte(format2.format(new Date()));
        System.arraycopy(timeData, 0, data, 20, 3);

        long time = timeout;
        if ((time < 20000) || (time > 60000))
            time = 60000;
        data[23] = (byte) (time / 1000);
        if (PrintLog) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < data.length; j++) {
                sb.append(String.format("", data[j]));
            }
            Log.e("MagnAmountNoPasswordCard", sb.toString());
        }
        return WriteCmdData(data);
    }

    /**
     * Flags 0 and 1 at bytes 1 and 2; otherwise the same as MagnAmountPasswordCard.
     */
    public synchronized int MagnNoAmountPasswordCard(long timeout, long lcash) {
        byte[] data = new byte[24];
        data[0] = (byte) GETTRACKDATA_CMD;
        data[1] = (byte) (0 & 0xFF);
        data[2] = (byte) (1 & 0xFF);
        data[3] = (byte) (1 & 0xFF);
        data[4] = (byte) (TRACK_ENCRY_MODEM);
        data[5] = (byte) (PASSWORD_ENCRY_MODEM);
        data[6] = (byte) (TRACK_ENCRY_DATA);
        data[7] = (byte) (MAIN_KEY_ID);

        Formatter format = new Formatter();
        format.format("", lcash);
        byte[] amount = format.toString().getBytes();
        System.arraycopy(amount, 0, data, 8, 12);


        SimpleDateFormat format2 = new SimpleDateFormat("");
        byte[] timeData = hexStringToByte(format2.format(new Date()));
        System.arraycopy(timeData, 0, data, 20, 3);

        long time = timeout;
        if ((time < 20000) || (time > 60000))
            time = 60000;
        data[23] = (byte) (time / 1000);
        if (PrintLog) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < data.length; j++) {
                sb.append(String.format("", data[j]));
            }
            Log.e("MagnNoAmountPasswordCard", sb.toString());
        }
        return WriteCmdData(data);
    }

    /**
     * Flags 0 and 0 at bytes 1 and 2; its log prints only the first 16 payload bytes.
     */
    public synchronized int MagnNoAmountNoPasswordCard(long timeout, long lcash) {
        byte[] data = new byte[24];
        data[0] = (byte) GETTRACKDATA_CMD;
        data[1] = (byte) (0 & 0xFF);
        data[2] = (byte) (0 & 0xFF);
        data[3] = (byte) (1 & 0xFF);
        data[4] = (byte) (TRACK_ENCRY_MODEM);
        data[5] = (byte) (PASSWORD_ENCRY_MODEM);
        data[6] = (byte) (TRACK_ENCRY_DATA);
        data[7] = (byte) (MAIN_KEY_ID);

        Formatter format = new Formatter();
        format.format("", lcash);
        byte[] amount = format.toString().getBytes();
        System.arraycopy(amount, 0, data, 8, 12);


        SimpleDateFormat format2 = new SimpleDateFormat("");
        byte[] timeData = hexStringToByte(format2.format(new Date()));
        System.arraycopy(timeData, 0, data, 20, 3);

        long time = timeout;
        if ((time < 20000) || (time > 60000))
            time = 60000;
        data[23] = (byte) (time / 1000);
        if (PrintLog) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < 16; j++) {
                sb.append(String.format("", data[j]));
            }
            Log.e("MagnNoAmountNoPasswordCard", sb.toString());
        }
        return WriteCmdData(data);
    }

    /**
     * starttype 1 to 4 picks one of the four variants above; any other value sends nothing and
     * returns 0.
     */
    public synchronized int MagnCard(long timeout, long lamount, int starttype) {
        if (starttype == 0x01) {
            return MagnAmountPasswordCard(timeout, lamount);
        } else if (starttype == 0x02) {
            return MagnAmountNoPasswordCard(timeout, lamount);
        } else if (starttype == 0x03) {
            return MagnNoAmountPasswordCard(timeout, lamount);
        } else if (starttype == 0x04) {
            return MagnNoAmountNoPasswordCard(timeout, lamount);
        } else {
            return 0;
        }

    }

    /**
     * One-byte cancel command used by cancelWaitForCard and cancelPinInput; its reply code has no
     * case in onReceive.
     */
    public synchronized int MagnCancel() {
        byte[] data = new byte[1];
        data[0] = (byte) 0x99;
        return WriteCmdData(data);
    }

    /**
     * Fills 16 bytes with GetRanDom and returns 0; it sends nothing, and neither argument is read.
     */
    public synchronized int DeviceEncryData(byte[] mbyData, long timeout) {
        synchronized (mWaitLock) {
            byte[] initpin = new byte[16];
            GetRanDom(0, 0xff, 16, initpin);
            return 0;
        }
    }

    /**
     * Same frame as GetDeviceInfo; the reply is parsed by YJEMVReturnDeviceInfo.
     */
    public synchronized int GetSnVersion() {
        synchronized (mWaitLock) {
            return WriteCmdData(new byte[]{(byte) GETSNVERSION});
        }
    }

    public synchronized int GetDeviceInfo() {
        synchronized (mWaitLock) {
            return WriteCmdData(new byte[]{(byte) GETSNVERSION});
        }
    }

    /**
     * The reply arrives under the Battery code and is routed to DisCmdData.
     */
    public synchronized int ReadBattery() {
        synchronized (mWaitLock) {
            return WriteCmdData(new byte[]{(byte) Battery});
        }
    }

    public synchronized int ReadTernumber() {
        synchronized (mWaitLock) {
            return WriteCmdData(new byte[]{(byte) GETTERNO});
        }
    }

    /**
     * The payload is SETTERNO followed by the first 23 bytes of terNo, which must hold at least 23
     * bytes.
     */
    public synchronized int WriteTernumber(byte[] terNo) {
        synchronized (mWaitLock) {
            byte[] data = new byte[24];
            data[0] = (byte) SETTERNO;
            System.arraycopy(terNo, 0, data, 1, 23);
            return WriteCmdData(data);
        }
    }

    public synchronized int GainParameter() {
        synchronized (mWaitLock) {
            return WriteCmdData(new byte[]{(byte) GAINPARAMETER});
        }
    }

    /**
     * An empty payload yields the three-byte frame 00 01 01: the length is 1 and the check byte is
     * 0x00 ^ 0x01. WriteCmdData then picks the 4000 ms wait.
     */
    public synchronized int MACParameter() {
        synchronized (mWaitLock) {
            return WriteCmdData(new byte[]{});
        }
    }

    public synchronized int PINParameter() {
        synchronized (mWaitLock) {
            return WriteCmdData(new byte[]{});
        }
    }

    public synchronized int TrackParameter() {
        synchronized (mWaitLock) {
            return WriteCmdData(new byte[]{});
        }
    }

    /**
     * 计算MAC
     *
     * @param macData 参与MAC运算的数据
     */
    public synchronized int GetMac(byte[] macData) {
        // Payload: GETMAC, the MAC key index, the data length as two big-endian bytes, the data,
        // then TRACK_MAC_DATA and MAC_3DES_DATA. Eight data bytes give a 14-byte payload with
        // length bytes 00 08; the reply is routed to DisCmdData under GETMAC.
        synchronized (mWaitLock) {
            int len = macData.length;
            byte[] data = new byte[len + 6];
            data[0] = (byte) GETMAC;
            data[1] = (byte) MAC_KEY_ID;
            data[2] = (byte) (len / 256);
            data[3] = (byte) (len % 256);
            System.arraycopy(macData, 0, data, 4, len);
            data[len + 4] = (byte) TRACK_MAC_DATA;
            data[len + 5] = (byte) MAC_3DES_DATA;
            return WriteCmdData(data);
        }
    }

    /**
     * 写主密钥
     */
    public synchronized int WriteMainKey(byte[] key) {
        // Payload: MAINKEY, 0x01, the key length, the key, a flag byte, then MAINKEY_ENCRY_MODEM;
        // a 16-byte key gives 21 bytes. The flag is 0x81 only when PASSWORD_ENCRY_MODEM is 3, so
        // with its current value 2 it is 0x01. The length is stored in one byte, so keys longer
        // than 255 bytes wrap.
        synchronized (mWaitLock) {
            int len = key.length;
            int ndata = len + 4;
            byte[] data = new byte[ndata + 1];
            data[0] = (byte) MAINKEY;
            data[1] = (byte) 0x01;
            data[2] = (byte) len;
            System.arraycopy(key, 0, data, 3, len);
            if (PASSWORD_ENCRY_MODEM == 3) {
                data[len + 3] = (byte) 0x81;
            } else {
                data[len + 3] = (byte) 0x01;
            }
            data[ndata] = (byte) MAINKEY_ENCRY_MODEM;
            return WriteCmdData(data);
        }
    }

    /**
     * 写工作密钥
     */
    public synchronized int WriteWorkKey(byte[] key) {
        // Payload: WORKEY, the key bytes, and a mode byte written at index 61. In a payload of key
        // length + 2 bytes, that index is the last slot only for a 60-byte key; a shorter key puts
        // index 61 outside the array.
        synchronized (mWaitLock) {
            int len = key.length;
            byte[] data = new byte[len + 1 + 1];
            data[0] = (byte) WORKEY;
            System.arraycopy(key, 0, data, 1, len);
            data[61] = (byte) WORK_ENCRY_MODEM;
            return WriteCmdData(data);
        }
    }

    /**
     * Sends SETAIDPAMR followed by the first len bytes of aid; len must not exceed aid's length.
     */
    public synchronized int WriteEmvAidParm(int len, byte[] aid) {
        synchronized (mWaitLock) {
            byte[] data = new byte[len + 1];
            data[0] = (byte) SETAIDPAMR;
            System.arraycopy(aid, 0, data, 1, len);
            return WriteCmdData(data);
        }
    }

    /**
     * Sends SETPUBKEYPARM followed by the first len bytes of capk.
     */
    public synchronized int WriteEmvCapkParm(int len, byte[] capk) {
        synchronized (mWaitLock) {
            byte[] data = new byte[len + 1];
            data[0] = (byte) SETPUBKEYPARM;
            System.arraycopy(capk, 0, data, 1, len);
            return WriteCmdData(data);
        }
    }

    public synchronized int ClearCapkParm() {
        synchronized (mWaitLock) {
            return WriteCmdData(new byte[]{(byte) ClEARPUBKEY});
        }
    }

    /**
     * Two-byte payload: CLEARAID followed by a zero byte.
     */
    public synchronized int ClearEmvAidParm() {
        synchronized (mWaitLock) {
            byte[] data = new byte[2];
            data[0] = (byte) CLEARAID;
            return WriteCmdData(data);
        }
    }

    public synchronized int IC_GetStatus() {
        synchronized (mWaitLock) {
            return WriteCmdData(new byte[]{(byte) IC_GETSTATUS});
        }
    }

    public synchronized int IC_Open() {
        synchronized (mWaitLock) {
            return WriteCmdData(new byte[]{(byte) IC_OPEN});
        }
    }

    public synchronized int IC_Close() {
        synchronized (mWaitLock) {
            return WriteCmdData(new byte[]{(byte) IC_CLOSE});
        }
    }

    /**
     * Payload: IC_WRITEAPDU, the APDU length in one byte, then the APDU; a 5-byte APDU gives 7
     * bytes, and lengths above 255 wrap in the length byte.
     */
    public synchronized int IC_WriteApdu(byte[] apdu) {
        synchronized (mWaitLock) {
            byte[] data = new byte[apdu.length + 2];
            data[0] = (byte) IC_WRITEAPDU;
            data[1] = (byte) apdu.length;
            System.arraycopy(apdu, 0, data, 2, apdu.length);
            return WriteCmdData(data);
        }
    }

    public synchronized int ProofIcData(int buffer_size, byte[] data) {
        synchronized (mWaitLock) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < buffer_size; j++) {
                sb.append(String.format("", data[j]));
            }


            String mChallenge = sb.toString();
            // A leading "00" pair is removed before the tag walk starts.
            if (mChallenge.substring(0, 2).equals("00")) {
                mChallenge = mChallenge.substring(2);
            }
            String Tag_89 = "";
            String Tag_91 = "";
            String Tag_71 = "";
            String Tag_72 = "";
            // Walks tag, length, value entries until at most two characters remain. Each branch
            // reads a length pair in hex and drops the whole entry from the front.
            while (mChallenge.length() > 2) {
                String tag = mChallenge.substring(0, 2);
                tag = tag.toUpperCase();
                if (tag.equals("")) {
                    tag = mChallenge.substring(0, 4);
                    String temp_len = mChallenge.substring(4, 6);
                    int blen = Integer.parseInt(Integer.valueOf(temp_len, 16).toString());
                    mChallenge = mChallenge.substring(blen * 2 + 6);
                } else if (tag.equals("91")) {
                    tag = mChallenge.substring(0, 2);
                    String temp_len = mChallenge.substring(2, 4);
                    int blen = Integer.parseInt(Integer.valueOf(temp_len, 16).toString());
                    Tag_91 = mChallenge.substring(2, blen * 2 + 4);
                    mChallenge = mChallenge.substring(blen * 2 + 4);
                } else if (tag.equals("89")) {
                    tag = mChallenge.substring(0, 2);
                    String temp_len = mChallenge.substring(2, 4);
                    int blen = Integer.parseInt(Integer.valueOf(temp_len, 16).toString());
                    Tag_89 = mChallenge.substring(2, blen * 2 + 4);
                    mChallenge = mChallenge.substring(blen * 2 + 4);
                } else if (tag.equals("71")) {
                    tag = mChallenge.substring(0, 2);
                    String temp_len = mChallenge.substring(2, 4);
                    int blen = Integer.parseInt(Integer.valueOf(temp_len, 16).toString());
                    Tag_71 = mChallenge.substring(2, blen * 2 + 4);
                    mChallenge = mChallenge.substring(blen * 2 + 4);
                } else if (tag.equals("72")) {
                    tag = mChallenge.substring(0, 2);
                    String temp_len = mChallenge.substring(2, 4);
                    int blen = Integer.parseInt(Integer.valueOf(temp_len, 16).toString());
                    Tag_72 = mChallenge.substring(2, blen * 2 + 4);
                    mChallenge = mChallenge.substring(blen * 2 + 4);
                } else if (tag.equals("95") || tag.equals("") || tag.equals("") || tag.equals("") || tag.equals("82")) {
                    tag = mChallenge.substring(0, 2);
                    String temp_len = mChallenge.substring(2, 4);
                    int blen = Integer.parseInt(Integer.valueOf(temp_len, 16).toString());
                    mChallenge = mChallenge.substring(blen * 2 + 4);
                } else {
                    tag = mChallenge.substring(0, 4);
                    String temp_len = mChallenge.substring(4, 6);
                    int blen = Integer.parseInt(Integer.valueOf(temp_len, 16).toString());
                    mChallenge = mChallenge.substring(blen * 2 + 6);
                }

            }

            // A tag that never appeared is sent as a single 00 byte.
            if (Tag_89.length() == 0) {
                Tag_89 = "00";
            }
            if (Tag_91.length() == 0) {
                Tag_91 = "00";
            }
            if (Tag_71.length() == 0) {
                Tag_71 = "00";
            }
            if (Tag_72.length() == 0) {
                Tag_72 = "00";
            }
            // "3030" becomes the bytes 0x30 0x30 ahead of the four tags. With only Tag_91 =
            // "02AABB" found, the payload is 23 30 30 00 02 AA BB 00 00; 0x23 is ProofIcParm, so
            // the reply returns under that code.
            byte[] temp_arry = hexStr2Bytes("3030" + Tag_89 + Tag_91 + Tag_71 + Tag_72);
            byte[] Label_hex = new byte[1 + temp_arry.length];
            Label_hex[0] = (byte) 0x23;
            System.arraycopy(temp_arry, 0, Label_hex, 1, temp_arry.length);
            return WriteCmdData(Label_hex);
        }
    }

    /**
     * 接收返回数据
     * @param data 返回报文
     */
    private void DisCmdData(byte[] data) {
        // Handles replies that onReceive routes here by command byte; most cases read the status
        // at data[1], so a one-byte reply throws, and onDataReceived catches it. onReceive only
        // calls this with a listener set.
        switch (data[0]) {
            // 0xA0 is outside the byte range, so the cast turns it into -96 to match the signed
            // command byte; a status of 3 tells the listener to wait for a swipe.
            case (byte) SWIPREAD:  //等待刷卡
                if (data[1] == (byte) 0x03) {  //Ready
                    if (mCallBackData != null) {
                        mCallBackData.onWaitingForCardSwipe();
                    }
                }
                break;
            case Battery: {  //电量
                if (data[1] == (byte) 0x00) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(String.format("", data[2]));
                    String level = String.valueOf(Integer.parseInt(sb.toString(), 16));
                }
                break;
            }
            case GETTERNO:  //读取终端编码
                if (data[1] == (byte) 0x00) {
                    String str = "";
                    for (int i = 0; i < 23; i++) {
                        str = str + String.format("", data[i + 2]);
                    }
                    str = toStringHex(str);
                }
                break;
            case GAINPARAMETER:
                if (data[1] == (byte) 0x00) {
                    String str = "";
                    for (int i = 0; i < data[1]; i++) {
                        str = str + String.format("", data[i + 2]);
                    }
                }
                break;
            case GETMAC:
                if (data[1] == (byte) 0x00) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 2; i < 10; i++) {
                        sb.append(String.format("", data[i]));
                    }
                    sb.toString();
                }
                break;
            case ICBRUSH:  //读取卡号
            case BRUSHDATA:
                if (data[1] == (byte) 0x00) {
                    String str = "";
                    int len = data[2];
                    if (data.length >= (3 + len)) {
                        for (int i = 0; i < len; i++) {
                            str = str + String.format("", data[i + 3]);
                        }
                        str = hexStr2Str(str);
                    }
                }
                break;
            case IC_OPEN:
            case IC_WRITEAPDU:
                if (data[1] == (byte) 0x00) {
                    String str = "";
                    int len = data[2];
                    for (int i = 2; i < len + 3; i++) {
                        str = str + String.format("", data[i]);
                    }
                }
                break;
            case ProofIcParm:
                if (data[1] == (byte) 0x00) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 2; i < data.length; i++) {
                        sb.append(String.format("", data[i]));
                    }
                    sb.toString();
                }
                break;
            case CHECK_IC:
                // The listener is not null here, because onReceive dispatches only when one is
                // set.
                mCallBackData.onDetectIC();
                break;
            default:
                break;
        }
    }

    /**
     * 返回命令数据报文
     *
     * @param data 报文
     */
    public void onReceive(final byte[] data) {
        // Drops every reply while no listener is registered. The response timer is already
        // cancelled by then, because onDataReceived does that after each frame.
        if (PrintLog) {
            // 报文可能含卡数据，只记录命令字和长度
            Log.e("onReceive Bluetooth", "cmd=" + (data[0] & 0xff) + " len=" + data.length);
        }

        synchronized (mWaitLock) {
            if (mCallBackData != null) {
                // Switches on the signed command byte: constants up to 0x7F match directly, while
                // SWIPREAD needs its (byte) cast.
                switch (data[0]) {
                    case (byte) SWIPREAD:
                    case Battery:
                    case GAINPARAMETER:
                    case ICBRUSH:
                    case PASSWORD_INPUT_FLAG:
                    case BRUSHDATA:
                    case IC_GETSTATUS:
                    case IC_OPEN:
                    case IC_CLOSE:
                    case IC_WRITEAPDU:
                    case ProofIcParm:
                    case CHECK_IC:
                    case GETMAC:
                    case GETTERNO:
                        DisCmdData(data);
                        break;
                    case GETTRACKDATA_CMD:   //交易返回数据
                        // Masking gives 0 to 255, so the int constants can match: 0xE1 arrives as
                        // the byte -31, and only the masked value 225 equals
                        // JHLEMVErrorType_SWIPE_CANCEL. A status of 0 hands the whole reply to
                        // DisBrushCmdData.
                        int result = data[1] & 0xff;
                        if (data[1] == (byte) 0x00) {
                            DisBrushCmdData(data);
                            return;
                        } else if (result == JHLEMVErrorType_SWIPE_POWER_OFF) {
                            //蓝牙已断开
                            bConnDevice = false;
                            this.DisConnectBlueDevice();
                            if (mCallBackData != null) {
                                mCallBackData.onInterrupted();
                            }
                        } else if (result == SWIPE_Card_STOP) {
                            if (mCallBackData != null) {
                                mCallBackData.onError(104, "");
                            }
                        } else if (result == JHLEMVErrorType_SWIPE_CANCEL) {
                            //刷卡被取消
                            if (mCallBackData != null) {
                                mCallBackData.onTradeCancel();
                            }
                        } else if (result == JHLEMVErrorType_SWIPE_TIMEOUT_STOP) {
                            //超时停止
                            if (mCallBackData != null) {
                                mCallBackData.onSwipeCardTimeout();
                            }
                        } else if (result == JHLEMVErrorType_SWIPE_IC_FAILD) {
                            //IC卡失败
                            if (mCallBackData != null) {
                                mCallBackData.onError(227, "");
                            }
                        } else if (result == JHLEMVErrorType_SWIPE_NOICPARM) {
                            //没有IC卡参数
                            if (mCallBackData != null) {
                                mCallBackData.onError(228, "");
                            }
                        } else if (result == JHLEMVErrorType_SWIPE_SWIPE_STOP) {
                            //刷卡停止
                            if (mCallBackData != null) {
                                mCallBackData.onSwipeCardTimeout();
                            }
                        } else if (result == JHLEMVErrorType_SWIPE_IC_REMOVE) {
                            //IC卡被拔出
                            if (mCallBackData != null) {
                                mCallBackData.onError(230, "");
                            }
                        } else if (result == SWIPE_LOW_POWER) { //电量低
                            if (mCallBackData != null) {
                                mCallBackData.onInterrupted();
                            }
                        }
                        break;
                    case GETSNVERSION:
                        YJEMVReturnDeviceInfo(data);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Status codes carried in byte 1 of a track reply and mapped to listener calls in onReceive.
     */
    public static final int JHLEMVErrorType_SWIPE_CANCEL = 0xE1;
    public static final int JHLEMVErrorType_SWIPE_TIMEOUT_STOP = 0xE2;
    public static final int JHLEMVErrorType_SWIPE_IC_FAILD = 0xE3;
    public static final int JHLEMVErrorType_SWIPE_NOICPARM = 0xE4;
    public static final int JHLEMVErrorType_SWIPE_SWIPE_STOP = 0xE5;
    public static final int JHLEMVErrorType_SWIPE_IC_REMOVE = 0xE6;

    /**
     * Command codes: the first payload byte of a request, and the byte onReceive switches on in
     * replies.
     */
    public static final int GETSNVERSION = 0x40;
    public static final int GETTERNO = 0x41;
    public static final int SETTERNO = 0x42;

    public static final int ICBRUSH = 0x18;
    public static final int BRUSHDATA = 0x12;

    public static final int GETCARDDATA = 0x20;
    public static final int ProofIcParm = 0x23;
    public static final int GETTRACKDATA_CMD = 0x22;
    public static final int GETENCARDDATA = 0xFF;
    public static final int CHECK_IC = 0x24;
    public static final int ClEARPUBKEY = 0x39;
    public static final int CLEARAID = 0x3a;
    public static final int WORKEY = 0x38;  //写工作秘钥
    public static final int MAINKEY = 0x34;
    public static final int GETMAC = 0x37;
    public static final int IC_GETSTATUS = 0x13;
    public static final int IC_OPEN = 0x14;      //IC卡复位
    public static final int IC_CLOSE = 0x15;
    public static final int IC_WRITEAPDU = 0x16;
    public static final int SETPUBKEYPARM = 0x32;
    public static final int SETAIDPAMR = 0x33;
    public static final int Battery = 0x45;

    public static final int GAINPARAMETER = 0x50;

    public static final int SWIPREAD = 0xA0;

    public static final int SWIPE_Card_STOP = 0x68;
    public static final int SWIPE_LOW_POWER = 0x4C;

    //刷卡接口失败定义
    public static final int SWIPE_SUCESS = 0x00;
    public static final int SWIPE_STOP = -27;
    public static final int SWIPE_CANCEL = -31;
    public static final int SWIPE_TIMEOUT_STOP = -30;
    public static final int SWIPE_IC_FAILD = -29;
    public static final int SWIPE_NOICPARM = -28;
    public static final int SWIPE_IC_REMOVE = -26;

    public static final int SWIPE_ICCARD_INSETR = 0xB1;
    public static final int SWIPE_ICCARD_SWINSETR = 0xB2;

    public static final int BLUE_CONNECT_FAIL = 0;
    public static final int BLUE_CONNECT_SUCESS = 1;
    public static final int BLUE_DISCONNECTD = 2;
    public static final int BLUE_POWER_STATE_ON = 3;
    public static final int BLUE_POWER_STATE_OFF = 4;
    public static final int BLUE_BONDING = 5;
    public static final int BLUE_BONDED = 6;
    public static final int BLUE_WRITE_FAILD = 7;
    public static final int BLUE_SCAN_NODEVICE = -1; //未扫描到设备
    public static final int BLUE_SDK_ERROR = 71;
    public static final int BLUE_POWER_OFF = 0x46;
    public static final int BLUE_DEVICE_ERROR = 0x48;

    private String jftransLogo = "";

    /**
     * 解析自定义刷卡数据
     *
     * @param data
     */
    public synchronized void DisBrushCmdData(byte[] data) {
        // Decodes a successful track reply into onDecodeCompleted. Bytes 4 and 5 hold a big-endian
        // length that must be 10 to 1024, otherwise onDecodeError(73) is reported. Byte 2 picks
        // the layout: 0xFB or 0xFF for the first branch, 0xFC, 0xFA or 0xFD for the second; any
        // other value makes no callback. Field positions come from length bytes in the header, and
        // each field is turned into text.
        String strKSn = "";
        byte[] sbData = new byte[data.length];
        System.arraycopy(data, 0, sbData, 0, data.length);
        // Masking after the shift keeps the sign out: bytes 0x01 and 0x20 give 288.
        int ndatalen = (sbData[4] << 8) & 0xff00;
        ndatalen |= (sbData[5] & 0xff);
        if ((ndatalen > 1024) || (ndatalen < 10)) {
            if (mCallBackData != null) {
                mCallBackData.onDecodeError(73);
            }
            return;
        }
        int databytes = 0;

        // First layout: six one-byte lengths at indexes 6 to 11, with fields starting at index 12.
        if (((sbData[2] & 0xff) == 0xFB) || ((sbData[2] & 0xff) == 0xff)) {  //IC 刷卡数据
            if (mCallBackData != null) {
                mCallBackData.onDetectTrack();
            }
            byte cardNumlen = sbData[6];
            byte exp = sbData[7];
            byte weixincardNumlen = sbData[8];
            byte PinBlocklen = sbData[9];
            byte CardIcLen = sbData[10];
            byte TrackLen = sbData[11];
            int ntotal = (cardNumlen + exp + weixincardNumlen + PinBlocklen + CardIcLen + TrackLen);
            String szPinBlock = "", szCardIc = "", szTracks = "", szcardNum = "", szExp = "", szKsn = "";
            String szfieldsignup = "";
            String szfieldic = "";
            databytes = 12;

            if (mCallBackData != null) {
                mCallBackData.onDecodingStart();
            }
            // The summed field lengths must not exceed the declared length, or onDecodeError(73)
            // is reported.
            if (ndatalen < ntotal) {
                if (mCallBackData != null) {
                    mCallBackData.onDecodeError(73);
                }
                return;
            }
            //卡号
            for (int i = 0; i < cardNumlen + exp + weixincardNumlen; i++) {
                // Takes the first three lengths together as one block. With lengths 8, 2, 0, 8, 0
                // and 20, this block covers indexes 12 to 21, szExp 22 to 29, szCardIc 30 to 49,
                // and the marker test then reads index 53.
                szcardNum = szcardNum + String.format("", sbData[databytes + i]);
            }
            databytes = databytes + exp + cardNumlen + weixincardNumlen;

            //有效期
            for (int i = 0; i < PinBlocklen; i++) {
                szExp = szExp + String.format("", sbData[databytes + i]);
            }
            databytes += PinBlocklen;

            //拓展域
            for (int i = 0; i < CardIcLen; i++) {
                szPinBlock = szPinBlock + String.format("", sbData[databytes + i]);
            }
            databytes += CardIcLen;

            //卡信息域   FIELD 55
            for (int i = 0; i < TrackLen; i++) {
                szCardIc = szCardIc + String.format("", sbData[databytes + i]);
            }
            databytes += TrackLen;
            if (szCardIc.length() > 2) {
                szfieldic = toStringHex(szCardIc);
            }
            // Skips three bytes between the last field and the optional KSN marker.
            databytes += 3;
            // A 0x0C marker means the next 12 bytes are the KSN; without it, the following reads
            // start at the marker position.
            if ((sbData[databytes] & 0xff) == 0x0c) {
                databytes += 1;
                //ksn序列号
                for (int i = 0; i < 12; i++) {
                    szKsn = szKsn + String.format("", sbData[databytes + i]);
                }
                szKsn = szKsn.toLowerCase();
                // An all-0xFF KSN is passed on unchanged; any other KSN gets "FF" and jftransLogo
                // appended.
                if (!szKsn.equals("ffffffffffffffffffffffff")) {
                    szKsn = szKsn + "FF" + jftransLogo;
                }
                databytes += 12;
                szKsn = szKsn.toUpperCase();
            }

            for (int i = 0; i < 4; i++) {
                szfieldsignup = szfieldsignup + String.format("", sbData[databytes + i]);
            }
            // The four sign-up bytes are converted to text only when their hex form exceeds two
            // characters.
            szfieldsignup = szfieldsignup.length() > 2 ? toStringHex(szfieldsignup) : "";
            databytes += 4;
            for (int i = 0; i < 8; i++) {
                strKSn = strKSn + String.format("", sbData[i + databytes]);
            }

            if (mCallBackData != null) {
                // szTracks is never filled in this branch, so it is passed empty; "0" and false
                // mark this layout, as opposed to "1" and true in the second.
                mCallBackData.onDecodeCompleted("", szPinBlock.toUpperCase(), szcardNum.toUpperCase(),
                        cardNumlen, exp, weixincardNumlen, szExp.toUpperCase(), szfieldic,
                        szfieldsignup, "", "0", strKSn.toUpperCase(), szTracks.toUpperCase(),
                        false, szKsn.toUpperCase(), "");
            }
        } else if (((sbData[2] & 0xff) == 0xfC) || ((sbData[2] & 0xff) == 0xFa) || ((sbData[2] & 0xff) == 0xfD)) {
            //获取长度
            byte cardNumlen = sbData[6];
            // Second layout: lengths at indexes 6, 7, 10 and 11, a two-byte big-endian length at 8
            // and 9, and the field 55 length at 12; fields start at index 13.
            byte exp = sbData[7];
            int PinBlock = ((sbData[8] << 8) & 0xff00);
            PinBlock |= ((sbData[9] & 0xff));

            byte CardIcLen = sbData[10];
            byte TracksLen = sbData[11];

            //字段55
            byte field55Len = sbData[12];
            // With lengths 8, 2, 0, 0, 8 and 23, the card number takes indexes 13 to 20, szExp 21
            // to 22, szPinBlock 23 to 30, field 55 31 to 50, and the marker test reads index 54.
            String szCardNum = "", szExp = "", szFiledDic = "", szTracks = "", szPinBlock = "", szKsn = "", szFieldSignUp = "", szField55 = "";
            String szEncryField55 = "";
            //卡号

            for (int i = 0; i < cardNumlen; i++) {
                szCardNum = szCardNum + String.format("", sbData[13 + i]);
            }
            databytes = 13 + cardNumlen;
            //有效期
            for (int i = 0; i < exp; i++) {
                szExp = szExp + String.format("", sbData[databytes + i]);
            }
            databytes += exp;
            //电子现金拓展域
            for (int i = 0; i < PinBlock; i++) {
                szFiledDic = szFiledDic + String.format("", sbData[databytes + i]);
            }
            databytes += PinBlock;

            for (int i = 0; i < CardIcLen; i++) {
                szTracks = szTracks + String.format("", sbData[databytes + i]);
            }
            databytes += CardIcLen;

            for (int i = 0; i < TracksLen; i++) {
                szPinBlock = szPinBlock + String.format("", sbData[databytes + i]);
            }
            databytes += TracksLen;

            //卡信息域   FIELD 55
            for (int i = 0; i < field55Len - 3; i++) {
                // Reads field55Len - 3 bytes and then skips 3 more, so the field 55 block uses
                // field55Len bytes in all but keeps only the first field55Len - 3.
                szField55 = szField55 + String.format("", sbData[databytes + i]);
            }
            szEncryField55 = (szField55.length() > 2 ? toStringHex(szField55) : "").toLowerCase();   //ascii temp
            databytes += field55Len - 3;

            databytes += 3;
            if ((sbData[databytes] & 0xff) == 0x0c) {
                databytes += 1;
                //ksn序列号
                for (int i = 0; i < 12; i++) {
                    szKsn = szKsn + String.format("", sbData[databytes + i]);
                }
                szKsn = szKsn.toLowerCase();
                if (!szKsn.equals("ffffffffffffffffffffffff")) {
                    szKsn = szKsn + "FF" + jftransLogo;
                }
                databytes += 12;
                szKsn = szKsn.toUpperCase();
            }

            for (int i = 0; i < 4; i++) {
                szFieldSignUp = szFieldSignUp + String.format("", sbData[databytes + i]);
            }
            szFieldSignUp = szFieldSignUp.length() > 2 ? toStringHex(szFieldSignUp) : "";
            databytes += 4;
            for (int i = 0; i < 8; i++) {
                strKSn = strKSn + String.format("", sbData[databytes + i]);
            }
            if (mCallBackData != null) {
                // The 0xFD call and the call below pass the same arguments.
                if ((sbData[2] & 0xff) == 0xFD) {
                    mCallBackData.onDecodeCompleted("", szPinBlock.toUpperCase(), szCardNum.toUpperCase(), 0,
                            cardNumlen, 0, szExp.toUpperCase(), szEncryField55, szFieldSignUp, "",
                            "1", strKSn.toUpperCase(), szFiledDic.toUpperCase() + szTracks.toUpperCase(),
                            true, szKsn, "");
                    return;
                }
                mCallBackData.onDecodeCompleted("", szPinBlock.toUpperCase(), szCardNum.toUpperCase(), 0,
                        cardNumlen, 0, szExp.toUpperCase(), szEncryField55, szFieldSignUp, "",
                        "1", strKSn.toUpperCase(), szFiledDic.toUpperCase() + szTracks.toUpperCase(),
                        true, szKsn, "");
            }
        }
    }

    /**
     * Walks length-prefixed fields after a zero status byte: device id, uid, battery level, power
     * level, battery percentage, terminal id (blank when longer than 20 bytes) and psam number.
     * Before each field it checks that the field fits in the frame. A short frame stops the walk
     * and reports what has been gathered so far. Each path calls onGetKsnCompleted once with
     * TerminalId + psamno, so "T01" and "P9" report "T01P9". respMap is filled but not passed
     * anywhere.
     */
    private void YJEMVReturnDeviceInfo(byte[] serviceData) {
        int serviceDataLength = serviceData.length;
        Map<String, String> respMap = new HashMap<String, String>();

        String BattertyLev = "";
        String TerminalId = "";
        String psamno = "";
        String uid = "";
        String szDeviceId = "";
        String betertyPercentage = "";
        // A non-zero status skips parsing and reports an empty string.
        if ((serviceData[1] == 0x00) && (serviceData.length >= 2)) {
            int nlen = serviceData[2];
            int ispos = 3 + nlen;
            if (ispos >= serviceDataLength) {
                respMap.put("terminalId", TerminalId);
                respMap.put("psamNo", psamno);
                respMap.put("uid", uid);
                respMap.put("batteryLevel", BattertyLev);
                respMap.put("batteryPercentage", betertyPercentage);
                respMap.put("devsn", szDeviceId);
                mCallBackData.onGetKsnCompleted(TerminalId + psamno);
                return;
            }
            for (int i = 0; i < nlen; i++) {
                szDeviceId = szDeviceId + String.format("", serviceData[3 + i]);
            }
            szDeviceId = toStringHex(szDeviceId);
            respMap.put("devsn", szDeviceId);

            nlen = serviceData[ispos];
            ispos += 1;
            if ((ispos + nlen) >= serviceDataLength) {
                respMap.put("terminalId", TerminalId);
                respMap.put("psamNo", psamno);
                respMap.put("uid", uid);
                respMap.put("batteryLevel", BattertyLev);
                respMap.put("batteryPercentage", betertyPercentage);
                mCallBackData.onGetKsnCompleted(TerminalId + psamno);
                return;
            }
            String szUid = "";
            for (int i = 0; i < nlen; i++) {
                szUid = szUid + String.format("", serviceData[ispos + i]);
            }
            toStringHex(szUid);

            ispos += nlen;
            if (ispos + 2 <= serviceDataLength) {
                nlen = serviceData[ispos];
                ispos += 1;
                if ((ispos + nlen) >= serviceDataLength) {
                    respMap.put("terminalId", TerminalId);
                    respMap.put("psamNo", psamno);
                    respMap.put("uid", uid);
                    respMap.put("batteryLevel", BattertyLev);
                    respMap.put("batteryPercentage", betertyPercentage);
                    mCallBackData.onGetKsnCompleted(TerminalId + psamno);
                    return;
                }
                String szBatteryLev = "";
                for (int i = 0; i < nlen; i++) {
                    szBatteryLev = szBatteryLev + String.format("", serviceData[ispos + i]);
                }
                toStringHex(szBatteryLev);
                ispos += nlen;
                nlen = serviceData[ispos];
                if ((ispos + nlen) >= serviceDataLength) {
                    respMap.put("terminalId", TerminalId);
                    respMap.put("psamNo", psamno);
                    respMap.put("uid", uid);
                    respMap.put("batteryLevel", BattertyLev);
                    respMap.put("batteryPercentage", betertyPercentage);
                    mCallBackData.onGetKsnCompleted(TerminalId + psamno);
                    return;
                }

                if (ispos + 2 <= serviceDataLength) {
                    nlen = serviceData[ispos];
                    ispos += 1;
                    if ((ispos + nlen) >= serviceDataLength) {
                        respMap.put("terminalId", TerminalId);
                        respMap.put("psamNo", psamno);
                        respMap.put("uid", uid);
                        respMap.put("batteryLevel", BattertyLev);
                        respMap.put("batteryPercentage", betertyPercentage);
                        mCallBackData.onGetKsnCompleted(TerminalId + psamno);
                        return;
                    } else {
                        String powerlev = "";
                        for (int i = 0; i < nlen; i++) {
                            powerlev = powerlev + String.format("", serviceData[ispos + i]);
                        }
                        toStringHex(powerlev);
                    }
                }
                ispos += nlen;
                nlen = serviceData[ispos];
                ispos += 1;
                if ((ispos + nlen) >= serviceDataLength) {
                    respMap.put("terminalId", TerminalId);
                    respMap.put("psamNo", psamno);
                    respMap.put("uid", uid);
                    respMap.put("batteryLevel", BattertyLev);
                    respMap.put("batteryPercentage", betertyPercentage);
                    mCallBackData.onGetKsnCompleted(TerminalId + psamno);
                    return;
                } else {
                    betertyPercentage = "0";
                    for (int i = 0; i < nlen; i++) {
                        betertyPercentage = betertyPercentage + String.format("", serviceData[ispos + i]);
                    }
                    int ialiDeacc = Integer.parseInt(betertyPercentage.toString(), 16);
                    betertyPercentage = String.format("", ialiDeacc);
                    respMap.put("batteryPercentage", betertyPercentage);
                }
                ispos += nlen;
                nlen = serviceData[ispos];
                ispos += 1;
                if ((ispos + nlen) >= serviceDataLength) {
                    respMap.put("terminalId", TerminalId);
                    respMap.put("psamNo", psamno);
                    respMap.put("uid", uid);
                    respMap.put("batteryLevel", BattertyLev);
                    mCallBackData.onGetKsnCompleted(TerminalId + psamno);
                    return;
                } else {
                    // A terminal id length above 20 is treated as no id.
                    if (nlen > 20) {
                        TerminalId = "";
                    } else {
                        for (int i = 0; i < nlen; i++) {
                            TerminalId = TerminalId + String.format("", serviceData[ispos + i]);
                        }
                        TerminalId = toStringHex(TerminalId);
                    }
                    respMap.put("terminalId", TerminalId);
                }
                ispos += nlen;
                nlen = serviceData[ispos];
                ispos += 1;
                // The psam field is the last one, so here the field may end exactly at the frame
                // end, which the earlier >= tests do not allow.
                if ((ispos + nlen) <= serviceDataLength) {
                    for (int i = 0; i < nlen; i++) {
                        psamno = psamno + String.format("", serviceData[ispos + i]);
                    }
                    psamno = toStringHex(psamno);
                }
                respMap.put("psamNo", psamno);
            }
            respMap.put("uid", uid);
            respMap.put("batteryLevel", BattertyLev);
            mCallBackData.onGetKsnCompleted(TerminalId + psamno);
        } else {
            respMap.put("terminalId", TerminalId);
            respMap.put("psamNo", psamno);
            respMap.put("uid", uid);
            respMap.put("batteryLevel", BattertyLev);
            respMap.put("devsn", szDeviceId);
            mCallBackData.onGetKsnCompleted(TerminalId + psamno);
        }
    }

    /**
     * 字符串右侧补0至指定长度
     */
    public String addZeroForNum(String str, int strLength) {
        // Pads on the right with '0' up to strLength: "1234" with 8 gives "12340000"; a longer
        // string comes back unchanged.
        int strLen = str.length();
        while (strLen < strLength) {
            StringBuffer sb = new StringBuffer();
            sb.append(str).append("0");// 右补0
            str = sb.toString();
            strLen = str.length();
        }
        return str;
    }

    /**
     * 断开所有已连接设备并释放蓝牙资源
     */
    public void closeResource() {
        // Only devices recorded by onDeviceFound are visited, so connectDevice is disconnected
        // here only if the list holds it. The receivers are then detached, the adapter is
        // destroyed and the service is unbound; getInstance fetches the adapter again and
        // registers the singleton anew.
        for (BluetoothIBridgeDevice device : mDevices) {
            if (device != null && device.isConnected()) {
                if (mAdapter != null) {
                    byte[] trasditionTask = new byte[0];
                    mAdapter.send(device, trasditionTask, trasditionTask.length);
                    mAdapter.disconnectDevice(device);
                }
            }
        }
        if (mAdapter != null) {
            mAdapter.unregisterDataReceiver(this);
            mAdapter.unregisterEventReceiver(this);
            mAdapter.destroy();
        }
        mBinder.doUnbindService();
        mBinder.unregisterBluetoothAdapterListener(serviceListener);
    }

    /**
     * Closes everything, then pauses 300 ms before returning.
     */
    public void release() {
        try {
            closeResource();
            Thread.sleep(300L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards decoding-start and audio-detected to the listener; state is not read.
     */
    public void onDetecteAudio(int state) {
        if (mCallBackData != null) {
            mCallBackData.onDecodingStart();
            mCallBackData.onAudioDetected();
        }
    }

    /**
     * No action: the connection flag is left as it is when the radio goes off.
     */
    @Override
    public void onBluetoothOff() {
    }

    /**
     * When a listener is set, it disconnects connectDevice and clears the connection flag; without
     * a listener nothing changes.
     */
    @Override
    public void onBluetoothOn() {
        if (mCallBackData != null) {
            if (mAdapter != null) {
                mAdapter.disconnectDevice(connectDevice);
            }
            bConnDevice = false;
        }
    }

    @Override
    public void onDeviceBondNone(BluetoothIBridgeDevice device) {
    }

    @Override
    public void onDeviceBonded(BluetoothIBridgeDevice device) {
    }

    @Override
    public void onDeviceBonding(BluetoothIBridgeDevice device) {
    }

    /**
     * Clears the connection flag and reports onConnectTimeout for any failure reason.
     */
    @Override
    public void onDeviceConnectFailed(BluetoothIBridgeDevice device, String exceptionMessage) {
        if (PrintLog) {
            System.out.println("" + device.getDeviceName() + "===" + device.getDeviceAddress());
        }
        if (mCallBackData != null) {
            bConnDevice = false;
            mCallBackData.onConnectTimeout();
        }
        bConnDevice = false;
    }

    /**
     * Stores the device object the adapter reports, so later sends use it, sets the flag, and
     * tells the listener the device is bound.
     */
    @Override
    public void onDeviceConnected(BluetoothIBridgeDevice device) {
        connectDevice = device;
        if (PrintLog) {
            System.out.println("" + device.getDeviceName() + "===" + device.getDeviceAddress());
        }
        if (mCallBackData != null) {
            bConnDevice = true;
            mCallBackData.onBluetoothBounded();
        }
        bConnDevice = true;
    }

    /**
     * Only clears the flag; the listener is not told about the disconnect.
     */
    @Override
    public void onDeviceDisconnected(BluetoothIBridgeDevice device, String exceptionMessage) {
        if (PrintLog) {
            System.out.println("" + device.getDeviceName() + "===" + device.getDeviceAddress());
        }
        bConnDevice = false;
    }

    /**
     * Devices already listed are ignored. New ones are added under the list lock only when the
     * name filter keeps them and they have a name.
     */
    @Override
    public void onDeviceFound(BluetoothIBridgeDevice device) {
        if (PrintLog) {
            System.out.println("" + device.getDeviceName() + "===" + device.getDeviceAddress());
        }
        if (!deviceExisted(device)) {
            synchronized (mDevices) {
                if (!deviceFileter(device) && device.getDeviceName() != null) {
                    mDevices.add(device);
                    if (PrintLog) {
                        System.out.println("\u589e\u52a0\u5230\u8fd4\u56de\u5217\u8868: ===" + device.getDeviceName()
                                + "===" + device.getDeviceAddress());
                    }
                }
            }
        }
    }

    @Override
    public void onDiscoveryFinished() {
    }

    @Override
    public void onLeServiceDiscovered(BluetoothIBridgeDevice device, String exceptionMessage) {
    }

    @Override
    public void onWriteFailed(BluetoothIBridgeDevice device, String exceptionMessage) {
    }
}
