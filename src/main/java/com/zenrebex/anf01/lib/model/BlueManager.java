/*
 * Drives a Bluetooth device through a framed command protocol: a singleton holds the adapter, a
 * broadcast receiver, a discovery timeout and one ConnectDevice link. Command methods pack their
 * arguments as hex TLV strings, build a frame with PackageOrder.getLRCSendOrder and the shared
 * orderSSC counter, and send it through sendOrder, which XOR-checks the reply in verifyReVBytes.
 * Callers then read the echoed command at indexes 1 and 2, a status at 4 and 5, and TLV data from
 * 6. Map results carry a code under key "0000"; most boolean ones go through praseRes2Bool. Fields
 * such as sendMsg, orderSSC and the readUserInfo paging state are shared, so calls should not
 * overlap.
 */
package com.zenrebex.anf01.lib.model;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

import com.zenrebex.anf01.lib.bluetooth3.ConnectDevice;
import com.zenrebex.anf01.lib.inter.BlueStateListener;
import com.zenrebex.anf01.lib.util.PackageOrder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.zenrebex.anf01.lib.util.AFCharUtils.ByteToCharArray;
import static com.zenrebex.anf01.lib.util.AFCharUtils.StringToByteArray;
import static com.zenrebex.anf01.lib.util.AFCharUtils.byte2char;
import static com.zenrebex.anf01.lib.util.AFCharUtils.checkOutStr_XOR;
import static com.zenrebex.anf01.lib.util.AFCharUtils.dealMoneyStr;
import static com.zenrebex.anf01.lib.util.AFCharUtils.hexString2ByteArray;
import static com.zenrebex.anf01.lib.util.AFCharUtils.praseTLVStr;
import static com.zenrebex.anf01.lib.util.AFCharUtils.showLogD;
import static com.zenrebex.anf01.lib.util.AFCharUtils.showLogE;
import static com.zenrebex.anf01.lib.util.AFCharUtils.showLogI;
import static com.zenrebex.anf01.lib.util.AFCharUtils.showLogW;
import static com.zenrebex.anf01.lib.util.AFCharUtils.showResult16Str;

/**
 * 蓝牙管理
 */

public class BlueManager {
    /**
     * Stored only by the first creatBlueManager call; regisitBluetoothReceiver and unRegistReceive
     * both use it, so registering and unregistering go through the same context even if later
     * callers pass another one.
     */
    static Context mContext;
    private static final String TAG = "BlueManager";
    /**
     * The one shared instance; creatBlueManager fills it and onDestroy sets it back to null, so
     * the next creatBlueManager builds and registers a new one.
     */
    public static BlueManager blueManager = null;

    /**
     * Replaced as a whole by setUUIDFilterList each time it is called.
     */
    List<String> uuidList = null;//指定搜索的蓝牙设备
    /**
     * Discovered devices; emptied at the start of every startDiscovery and handed out as the same
     * live list by getDeviceList, so a caller's reference is cleared too. ifAddressExist searches
     * it.
     */
    List<AFBleDevice> devices = new ArrayList<>();
    /**
     * Taken once when the instance is built; on Android getDefaultAdapter returns null on hardware
     * without Bluetooth.
     */
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Replaced on every creatBlueManager call, so the most recent caller receives the scan and
     * connection callbacks.
     */
    BlueStateListener blueStateListener;
    /**
     * The link every frame goes through; created once in creatBlueManager and used by both
     * sendOrder and sendOrder_onlySend.
     */
    ConnectDevice connectDevice;
    //通信参数
    private boolean isScanning = false;//是否正在搜索设备
    /**
     * Read as the guard at the top of the command methods; startConnect resets it to false before
     * a new connection attempt.
     */
    boolean isConnected = false;//是否连接
    AFBleDevice conDevice;//当前连接的设备
    /**
     * Sequence number placed in each frame; dealSSC advances it before many commands. Being a
     * char, arithmetic on it wraps modulo 65536.
     */
    private char orderSSC = 0;//指令计数器
    private Map<Integer, String> sendDataMap = new HashMap<>();
    private int packCount = 0;
    private int packCurrent = 0;

    /**
     * Last frame built; each command overwrites it just before sending, so its value only matters
     * within one call.
     */
    private byte[] sendMsg = null;//待发送的指令

    /**
     * Packet size in bytes, shared by writeUserInfo chunking and readUserInfo paging.
     */
    private int packLen = 256;//每次发送数据最大长度
    /**
     * curPack, countLen, pyAddress, curLen and dLen form the paging state of readUserInfo; the
     * public readUserInfo() resets them and the private overload advances them one packet at a
     * time.
     */
    private int curPack = 1;//当前是第几包
    private int countLen = 0;//整体信息长度
    private int pyAddress = 0;//偏移地址
    private int curLen = 0;//当前处理到第N个字节长度
    private int dLen = 0;//要处理的长度
    /**
     * Collects readUserInfo text across packets and is itself the map returned to the caller; any
     * failure clears it, dropping partial data.
     */
    private Map<String, String> infoMap = new HashMap<>();

    /**
     * Returns the singleton, creating it on first use. Only that first call records the context,
     * builds ConnectDevice and registers the receiver; later calls keep the original context and
     * only swap in the new listener.
     */
    public static BlueManager creatBlueManager(Context mContext,
                                               BlueStateListener blueStateListener) {

        // The context is static and stored when the instance is created. unRegistReceive uses
        // that same context.
        // Singleton: the receiver is registered only when the instance is first created.
        if (blueManager == null) {
            BlueManager.mContext = mContext;
            showLogD(TAG, "blueManager is null...");
            blueManager = new BlueManager();
            blueManager.connectDevice = new ConnectDevice();
            if (blueManager.isRegist) {
                blueManager.unRegistReceive();
            }
            blueManager.isRegist = true;
            blueManager.regisitBluetoothReceiver();
        }
        // Runs on every call, whether the instance was just built or already existed.
        blueManager.blueStateListener = blueStateListener;

        return blueManager;
    }

    /**
     * True while mReceiver is registered; unRegistReceive checks it because Android's
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     */
    private boolean isRegist = false;

    /**
     * Private, so instances come only from creatBlueManager.
     */
    private BlueManager() {
    }

    /**
     * Receives the broadcast actions added in regisitBluetoothReceiver and is handed this
     * instance.
     */
    private BroadcastReceiver mReceiver = new BluetoothStateReceiver(this);

    /**
     * Does nothing when isRegist is false; it does not clear the flag itself, which is why
     * onDestroy resets it right after the call.
     */
    private void unRegistReceive() {
        if (isRegist)
            mContext.unregisterReceiver(mReceiver);
    }

    /**
     * Order matters: the receiver is unregistered while isRegist is still true, then the flag is
     * cleared. Only one of stopDiscovery or disconnectDevice runs: while a scan is active,
     * disconnectDevice is not called. Clearing blueManager last makes the next creatBlueManager
     * build a fresh instance.
     */
    public void onDestroy() {
        unRegistReceive();
        isRegist = false;
        if (isScanning) {
            stopDiscovery();
        } else if (isConnected) {
            disconnectDevice();
        }
        blueManager = null;
    }

    // 获取当前连接
    public AFBleDevice getConnectedDevice() {
        // Returns null whenever isConnected is false, even if conDevice still holds the last
        // device.
        if (isConnected)
            return conDevice;
        else
            return null;
    }

    public List<AFBleDevice> getDeviceList() {
        // The live list, not a copy; the next startDiscovery empties it.
        return devices;
    }

    public boolean isConnected() {
        return isConnected;
    }

    // 是否已经存在列表中
    final boolean ifAddressExist(String addr) {
        // Case-insensitive address match; an empty list returns false, and a null addr throws
        // NullPointerException as soon as there is one element to compare.
        for (AFBleDevice device : devices) {
            if (addr.equalsIgnoreCase(device.getAddress())) {
                return true;
            }
        }
        return false;
    }

    // 注册蓝牙广播接收器
    private void regisitBluetoothReceiver() {
        // The flag is set before registering, so a later onDestroy will unregister.
        this.isRegist = true;
        // Device found, bond change, scan-mode change, adapter state, pairing request, ACL
        // disconnect and discovery start and finish broadcasts all go to mReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);// 配对请求intent
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered with the static context, the same one unRegistReceive later uses.
        mContext.registerReceiver(mReceiver, filter);
    }

    /**
     * BlueHandler is given this instance; startDiscovery posts STOP_BTH_DISCOVERY to it when the
     * scan time runs out.
     */
    Handler mHandler = new BlueHandler(this);

    /**
     * Message what-code posted after the discovery time passes.
     */
    private static final int STOP_BTH_DISCOVERY = 1;

    /**
     * 扫描超时
     *
     * @param time
     */
    public void startDiscovery(long time) {
        // Clears results first so each scan starts from an empty list, then marks scanning, starts
        // adapter discovery and posts STOP_BTH_DISCOVERY to mHandler after time milliseconds. Each
        // call queues its own delayed message.
        if (devices != null)
            devices.clear();
        int scanMode = time < 15000 ? -1 : time == 15000 ? 0 : 1;

        isScanning = true;
        showLogD(TAG, "正在搜索>>>蓝牙版本:3.0");
        bluetoothAdapter.startDiscovery();
        // Handler delays are in milliseconds, so time is a millisecond value here.
        mHandler.sendEmptyMessageDelayed(STOP_BTH_DISCOVERY, time);
    }

    /**
     * Acts only while isScanning, so a second call, or one after the scan ended, neither cancels
     * discovery nor calls the listener; each stop of an active scan reports scanDeviceState(0,
     * null) once.
     */
    public void stopDiscovery() {
        showLogD(TAG, "stopDiscovery...");
        if (isScanning) {
            isScanning = false;
            bluetoothAdapter.cancelDiscovery();
            blueStateListener.scanDeviceState(0, null);
        }
    }

    // 未连接设备时通知
    private void toastNoDeviceCon() {
        // Notifies the listener only when nothing is connected; disconnectDevice calls it first.
        if (!isConnected)
            blueStateListener.deviceNoConnect();
    }

    /**
     * Sends without reading or checking any reply. A timeout of zero or less becomes 30, in the
     * units ConnectDevice uses. Returns the count from sendData_onlySend, which
     * cancleTrans_onlySend treats as success when above zero.
     */
    private int sendOrder_onlySend(byte[] endBytes, int timeOut) {
        if (timeOut <= 0)
            timeOut = 30;

        if (endBytes != null) {
            showLogD(TAG, "sendOrder_onlySend::endBytes::" + showResult16Str(endBytes));
        } else {
            showLogE(TAG, "sendBytes is null...");
        }
        return connectDevice.sendData_onlySend(endBytes, timeOut);
    }

    /**
     * 向蓝牙写数据
     *
     * @param endBytes
     * @return
     */
    private byte[] sendOrder(byte[] endBytes, int timeOut) {
        // Sends a frame and returns the reply's data part. A two-byte reply of ASCII '0','7' is
        // returned as is, before verification, so callers can map it to "0002"; any other reply
        // goes through verifyReVBytes and becomes null when its length or XOR check fails. A null
        // from ConnectDevice also yields null.
        if (timeOut <= 0)
            timeOut = 30;

        if (endBytes != null) {
            showLogD(TAG, "sendBytes::" + showResult16Str(endBytes));
        } else {
            showLogE(TAG, "sendBytes is null...");
        }
        String res = showResult16Str(endBytes);
        // timeOut is passed through after the default is applied; its unit is whatever sendData
        // uses.
        byte[] revBytes = this.connectDevice.sendData(endBytes, timeOut);
        if (revBytes == null)
            return null;
        res = showResult16Str(revBytes);
        if (revBytes.length == 2 && revBytes[0] == 0x30 && revBytes[1] == 0x37) {
            return revBytes;
        } else {
            showLogD(TAG, "revBytes::" + showResult16Str(revBytes));
        }
        revBytes = verifyReVBytes(revBytes);
        showLogD(TAG, "verifyReVBytes>>>revBytes::" + showResult16Str(revBytes));
        return revBytes;
    }

    // 校验LRC并取出数据部分
    private byte[] verifyReVBytes(byte[] revBytes) {
        if (revBytes == null || revBytes.length < 4)
            return null;
        char lenH = byte2char(revBytes[2]);
        char lenL = byte2char(revBytes[3]);
        showLogD(TAG, "lenH::" + (int) lenH + ">>>lenL::" + (int) lenL);
        // Example: lenH 1 and lenL 4 give 256 + 4 = 260 data bytes.
        int dataLen = (lenH << 8) + lenL;
        showLogD(TAG, "dataLen::" + dataLen);
        int checkLen = dataLen + 4;
        // Shorter replies are rejected; longer ones pass and bytes beyond the checked range are
        // ignored.
        if (revBytes.length - 2 < checkLen) {
            showLogD(TAG, "数据长度错误...");
            return null;
        }
        byte[] checkBytes = new byte[checkLen];
        System.arraycopy(revBytes, 2, checkBytes, 0, checkLen);
        // The checked range is turned into a String through ByteToCharArray and passed to
        // checkOutStr_XOR; a false result discards the whole reply.
        if (!checkOutStr_XOR(new String(ByteToCharArray(checkBytes)))) {
            showLogD(TAG, "LRC 校验失败...");
            return null;
        }
        byte[] dataBytes = new byte[dataLen];
        // The returned part leaves out the length bytes and the two checked bytes that follow the
        // data.
        System.arraycopy(revBytes, 4, dataBytes, 0, dataLen);
        return dataBytes;
    }

    /**
     * Static, so it outlives onDestroy; startConnect sets it before ConnectThread starts.
     */
    static long connectOutTime = 0;

    /**
     * Returns at once: the connection runs on a new thread through ConnectThread. Discovery is
     * stopped first, notifying the listener if a scan was active, and isConnected is cleared so
     * command methods return their not-connected result from this point.
     */
    public void startConnect(String addStr, long connectOutTime) {
        BlueManager.connectOutTime = connectOutTime;
        // 连接之前先关闭搜索
        stopDiscovery();
        this.isConnected = false;
        showLogD(TAG, "开始连接>>>addStr::" + addStr);
        // Each call starts its own thread with the given address.
        new Thread(new ConnectThread(this, addStr)).start();
    }

    /**
     * 断开连接
     */
    public boolean disconnectDevice() {
        // Always calls toastNoDeviceCon first, so the listener hears deviceNoConnect when nothing
        // is connected; in that case true is returned without touching ConnectDevice.
        toastNoDeviceCon();
        if (isConnected)
            return connectDevice.disconnectDevice();
        else
            return true;
    }

    // 解析返回结果，指令号一致且状态为"00"时返回true
    private boolean praseRes2Bool(byte[] result, char cmdH, char cmdL) {
        // After verifyReVBytes, indexes 1 and 2 echo the command bytes, index 3 is the operator
        // and 4 and 5 the status. Null or fewer than 6 bytes gives false, so the raw two-byte
        // '0','7' reply from sendOrder counts as failure.
        boolean flag = true;
        if (result == null || result.length < 6) {
            flag = false;
        } else {
            int i = 1;
            char c1 = byte2char(result[i++]);
            char c2 = byte2char(result[i++]);
            showLogD(TAG,
                    "id::"
                            + showResult16Str(new byte[]{(byte) c1,
                            (byte) c2}));
            if (c1 != cmdH || c2 != cmdL) {
                flag = false;
            } else {
                char op = byte2char(result[i++]);//操作符
                char s1 = byte2char(result[i++]);
                char s2 = byte2char(result[i++]);
                showLogD(TAG, "id::"
                        + showResult16Str(new byte[]{(byte) s1, (byte) s2}));
                // Status is compared as the characters '0' and '0', not as byte value 0.
                if (s1 != '0' || s2 != '0') {
                    flag = false;
                }
            }
        }
        return flag;
    }

    /**
     * 校验返回结果的指令号
     *
     * @param result
     * @return
     */
    private boolean praseOrder(byte[] result, char cmdH, char cmdL) {
        // Same checks as praseRes2Bool up to the command echo; the status at indexes 4 and 5 is
        // not looked at.
        boolean flag = true;
        if (result == null || result.length < 6) {
            flag = false;
        } else {
            int i = 1;
            char c1 = byte2char(result[i++]);
            char c2 = byte2char(result[i++]);
            showLogD(TAG,
                    "id::"
                            + showResult16Str(new byte[]{(byte) c1,
                            (byte) c2}));
            if (c1 != cmdH || c2 != cmdL) {
                flag = false;
            }
        }
        return flag;
    }

    // TLV列表转Map，type 0:按字节转字符串；1:按字符转字符串；其他:保留十六进制
    private Map<String, String> list2Map(ArrayList<TLVModel> list, int type) {
        // A null list gives null. Each TLV's hex value is decoded by type; the key is the tag
        // passed through showResult16Str, one char for tLen 1 and two for tLen 2, and TLVs with
        // any other tag length are skipped. A repeated tag keeps its last value because
        // HashMap.put overwrites; callers look keys up as "82", "9F26" and so on.
        if (list == null)
            return null;
        Map<String, String> map = new HashMap<String, String>();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            TLVModel model = list.get(i);
            int tLen = model.getTLen();
            char tag = model.getTag();
            char tag2 = model.getTag2();
            int len = model.getLen();
            String value;
            if (type == 0) {
                // Type 0 uses new String(byte[]), which decodes with the platform default charset.
                value = new String(hexString2ByteArray(model.getValue()));
            } else if (type == 1) {
                // Type 1 builds the string from ByteToCharArray instead of a charset decoder.
                value = new String(ByteToCharArray(hexString2ByteArray(model.getValue())));
            } else {
                value = model.getValue();
            }
            showLogD(TAG, "tLen::" + tLen + ">>>T::" + Integer.toHexString(tag)
                    + ">>>T2::" + Integer.toHexString(tag2) + ">>>L::" + len
                    + ">>>V::" + value);
            String key;
            if (tLen == 1) {
                key = showResult16Str(StringToByteArray("" + tag));
            } else if (tLen == 2) {
                key = showResult16Str(StringToByteArray("" + tag + tag2));
            } else {
                continue;
            }
            map.put(key, value);
        }
        return map;
    }

    // 组装55域中的一项TLV
    private String pack55PartTlv(String tag, String value) {
        // Always a single length byte equal to value.length() / 2, without the 81 or 82 long forms
        // packSendTLV uses. An empty value still emits the tag with length 0, so every listed tag
        // appears in field 55 even when the card did not return it.
        return tag + showResult16Str(StringToByteArray("" + (char) (value.length() / 2)))
                + value;
    }

    // 组装发送的TLV
    private String packSendTLV(String tag, String value) {
        // value is a hex string, so value.length() / 2 is its byte count. Up to 254 hex chars (127
        // bytes) the length is one byte; 256 to 510 chars (128 to 255 bytes) get the prefix "81"
        // and one byte. Example: "1234" gives the tag, byte count 2, then "1234".
        int length = value.length();
        if (length <= 254) {
            return tag + showResult16Str(StringToByteArray("" + (char) (length / 2)))
                    + value;
        }
        if (256 <= length && length <= 510) {
            return tag + "81"
                    + showResult16Str(StringToByteArray("" + (char) (length / 2)))
                    + value;
        }
        // Longer values use "82" and two length bytes, the byte count's high and low byte.
        int lenH = (length / 2) >> 8;
        // Example: a 600-char value is 300 bytes, so lenH = 1 and lenL = 300 - 256 = 44.
        int lenL = (length / 2) - (lenH << 8);
        return tag + "82"
                + showResult16Str(StringToByteArray("" + (char) lenH))
                + showResult16Str(StringToByteArray("" + (char) lenL))
                + value;
    }

    //取消交易
    public boolean cancleTrans() {
        // Gives the device at most 5, not the default 30 that other commands get from timeout 0;
        // the payload is the single byte from hex "00". Success needs the reply to echo 0x1D, 0x08
        // with status "00".
        if (!isConnected)
            return false;

        // The counter advances before the frame is built, so the frame carries the new value, as
        // in every command that calls dealSSC.
        dealSSC();
        String apduStr = "00";
        byte[] apduBytes = hexString2ByteArray(apduStr);
        // Frame arguments here and elsewhere: the three fixed chars, two command bytes, the
        // sequence number, the payload and a trailing 0x03.
        sendMsg = PackageOrder.getLRCSendOrder('A', 'F', '/', (char) 0x1D, (char) 0x08,
                orderSSC, apduBytes, (char) 0x03);
        byte[] receiveRes = sendOrder(sendMsg, 5);
        showLogD(TAG, "cancleTrans::receiveRes::" + showResult16Str(receiveRes));
        return praseRes2Bool(receiveRes, (char) 0x1D, (char) 0x08);
    }

    //取消交易，onlySend
    public boolean cancleTrans_onlySend() {
        // Same frame as cancleTrans but no reply is read; true means only that sendData_onlySend
        // reported more than zero sent.
        if (!isConnected)
            return false;

        dealSSC();
        String apduStr = "00";
        byte[] apduBytes = hexString2ByteArray(apduStr);
        sendMsg = PackageOrder.getLRCSendOrder('A', 'F', '/', (char) 0x1D, (char) 0x08,
                orderSSC, apduBytes, (char) 0x03);
        // Timeout 0 becomes 30 inside sendOrder_onlySend.
        int sendCount = sendOrder_onlySend(sendMsg, 0);
        showLogD(TAG, "cancleTrans_onlySend::sendCount::" + sendCount);
        if (sendCount > 0)
            return true;
        else
            return false;
    }

    //更新指令序号
    private void dealSSC() {
        // 到0xFF后回到1，否则每次加2
        if (orderSSC == 0xff) {
            orderSSC = 1;
        } else {
            // Example: 2 becomes 4, 4 becomes 6; as a char the value wraps modulo 65536.
            orderSSC += 2;
        }
    }

    //个人化：逐条发送指令
    private boolean initDeviceStep(String[] steps, int step) {
        // Sends steps[step - 1] and recurses only after praseRes2Bool accepts the reply, so the
        // first failure stops the chain with false; true means every entry from step to the end
        // succeeded. step is 1-based and must lie within 1..steps.length. Entries are hex: the
        // first 4 chars are the two command bytes, the rest the payload; entries under 6 chars
        // fail at once.
        if (steps == null)
            return false;
        int count = steps.length;
        showLogW(TAG, "================================================");
        showLogW(TAG, "个人化第" + step + "步开始");
        String stepStr = steps[step - 1];
        if (stepStr.length() < 6) {
            return false;
        }
        // dealSSC runs after the length check, so a rejected entry uses no sequence number.
        dealSSC();
        // Example: "1E0301AB" gives command bytes 0x1E, 0x03 and payload bytes 0x01, 0xAB.
        String cmdStr = stepStr.substring(0, 4);
        byte[] apduBytes = hexString2ByteArray(stepStr.substring(4));
        byte[] cmdBytes = hexString2ByteArray(cmdStr);
        sendMsg = PackageOrder.getLRCSendOrder('A', 'F', '/', byte2char(cmdBytes[0]),
                byte2char(cmdBytes[1]), orderSSC, apduBytes, (char) 0x03);
        // Timeout 0 makes sendOrder use its default of 30.
        byte[] receiveRes = sendOrder(sendMsg, 0);
        showLogD(TAG, "个人化第" + step + "步>>>revBytes::" + showResult16Str(receiveRes));
        if (praseRes2Bool(receiveRes, byte2char(cmdBytes[0]), byte2char(cmdBytes[1]))) {
            showLogI(TAG, "个人化第" + step + "步接收数据成功...");
            int next = step + 1;
            // next == count + 1 means the entry just sent was the last one; recursion depth equals
            // the number of entries.
            if (next == count + 1) {
                return true;
            }
            return initDeviceStep(steps, next);
        }
        showLogE(TAG, "个人化第" + step + "步接收数据错误！！！");
        return false;
    }

    //逐条发送指令，全部成功返回0，否则返回失败的指令序号
    private int sendOrderStep(String[] steps, int step) {
        // Same chain as initDeviceStep but returns an int: 0 when every entry from step to the end
        // succeeded, otherwise the 1-based index of the entry that failed, was under 4 chars, or
        // found the link down. A 4-char entry sends only the command bytes with an empty data
        // string.
        showLogW(TAG, "================================================");
        showLogW(TAG, "开始发送第 " + step + " 条指令");
        if (!isConnected) {
            return step;
        }
        int count = steps.length;
        String stepStr = steps[step - 1];
        if (stepStr.length() < 4) {
            return step;
        }
        String cmdStr = stepStr.substring(0, 4);
        String dataStr = stepStr.substring(4);
        // Advanced after the length check, so a rejected entry uses no sequence number.
        dealSSC();
        byte[] cmdBytes = hexString2ByteArray(cmdStr);
        byte[] apduBytes = hexString2ByteArray(dataStr);
        sendMsg = PackageOrder.getLRCSendOrder('A', 'F', '/', byte2char(cmdBytes[0]),
                byte2char(cmdBytes[1]), orderSSC, apduBytes, (char) 0x03);
        byte[] receiveRes = sendOrder(sendMsg, 0);
        showLogD(TAG, "发送第 " + step + " 条指令结果>>>revBytes::"
                + showResult16Str(receiveRes));
        if (praseRes2Bool(receiveRes, byte2char(cmdBytes[0]), byte2char(cmdBytes[1]))) {
            showLogI(TAG, "发送第 " + step + " 条指令成功...");
            int next = step + 1;
            // next == count + 1 means the last entry has just succeeded.
            if (next == count + 1) {
                return 0;
            }
            return sendOrderStep(steps, next);
        }
        showLogE(TAG, "发送第" + step + "条指令接收数据错误...");
        return step;
    }

    //PBOC标准交易
    public Map<String, String> dealPBOCStandTrans(int transType, String cash,
                                                  byte[] aid) {
        // Runs a card transaction and returns the "0000" code plus card data. The request is TLV
        // 01 holding date (9A, yyMMdd), time (9F21, HHmmss), amount (9F02), zero 9F03, type (9C)
        // and a DF35 tag list, then TLV 02 with the aid in hex. transType 0x04 sends a zero amount
        // and 9C "31"; 0x02 sends the formatted cash and 9C "00"; other values leave 9F02, 9C and
        // DF35 empty.
        showLogD(TAG, "dealPBOCStandTrans...");
        Map<String, String> map = new HashMap<String, String>();
        if (!isConnected) {
            map.put("0000", "0004");
            return map;
        }
        String tag_9a = sdf_Tag_9A.format(new Date());
        String tag_9f21 = sdf_Tag_9F21.format(new Date());
        String tag_9f02 = "";
        String tag_9c = "";// 消费：00；查询：31
        String tag_df35 = "";// 需要返回的tag的清单
        if (transType == 0x04)// 查询
        {
            tag_9f02 = "000000000000";
            tag_9c = "31";
            tag_df35 = "5a9f1e5f345f249f269f279f109f379f36959a9c9f025f2a829f1a9f039f409f349f35849f099F419f33579f219b9f12509f06";
        } else if (transType == 0x02) // 消费
        {
            tag_9f02 = dealMoneyStr(cash);// 金额
            showLogD(TAG, "dealPBOCStandTrans()::v2>>>" + tag_9f02);
            tag_9c = "00";
            tag_df35 = "5a9f1e5f345f249f269f279f109f379f36959a9c9f025f2a829f1a9f039f409f349f35849f099F419f33579f219b9f12509f06";
        }
        // The date and time strings always have content here; the empty checks matter for amount,
        // 9C and DF35, which stay empty for transType values other than 0x04 and 0x02, so those
        // TLVs are left out.
        String tag_9a_msg = tag_9a == null || "".equals(tag_9a) ? ""
                : packSendTLV("9A", tag_9a);
        String tag_9f21_msg = tag_9f21 == null || "".equals(tag_9f21) ? ""
                : packSendTLV("9F21", tag_9f21);
        String tag_9f02_msg = tag_9f02 == null || "".equals(tag_9f02) ? ""
                : packSendTLV("9F02", tag_9f02);
        String tag_9f03_msg = packSendTLV("9F03", "000000000000");
        String tag_9c_msg = "".equals(tag_9c) ? "" : packSendTLV("9C", tag_9c);
        String tag_df35_msg = "".equals(tag_df35) ? "" : packSendTLV("DF35",
                tag_df35);

        // Order inside TLV 01 is 9A, 9F21, 9F02, 9F03, 9C, DF35; empty parts add nothing.
        String par = tag_9a_msg + tag_9f21_msg + tag_9f02_msg + tag_9f03_msg
                + tag_9c_msg + tag_df35_msg;
        showLogD(TAG, "tlvStr::" + par);
        String aidStr1 = showResult16Str(aid);
        String apduStr = packSendTLV("01", par) + packSendTLV("02", aidStr1);
        byte[] apduBytes = hexString2ByteArray(apduStr);
        // No dealSSC call precedes this frame, so it carries the counter value left by the
        // previous command.
        sendMsg = PackageOrder.getLRCSendOrder('A', 'F', '/', (char) 0x1C, (char) 0x05,
                orderSSC, apduBytes, (char) 0x03);
        byte[] receiveRes = sendOrder(sendMsg, 0);

        showLogD(TAG, "receiveRes::" + showResult16Str(receiveRes));
        if (receiveRes == null) {
            map.put("0000", "0001");
            return map;
        }
        // A bare '0','7' reply from sendOrder maps to "0002", the same code as a "07" status
        // below.
        if (receiveRes.length == 2 && receiveRes[0] == 0x30
                && receiveRes[1] == 0x37) {
            map.put("0000", "0002");
            return map;
        }
        // Six bytes are needed to reach the status at indexes 4 and 5; shorter data counts as
        // failure.
        if (receiveRes.length <= 5) {
            map.put("0000", "0001");
            return map;
        }
        char c1 = byte2char(receiveRes[4]);
        char c2 = byte2char(receiveRes[5]);
        // Status mapping: "07" gives "0002", "02" or "06" gives "0003", any other non-"00" status
        // gives "0001".
        if (c1 != '0' || c2 != '0') {
            if (c1 == '0' && c2 == '7') {
                map.put("0000", "0002");
                return map;
            } else if ((c1 == '0' && c2 == '2')
                    || (c1 == '0' && c2 == '6')) {
                map.put("0000", "0003");
                return map;
            }
            map.put("0000", "0001");
            return map;
        }
        // Set before parsing; any later parsing failure overwrites it with "0001".
        map.put("0000", "0000");
        // The payload is everything after the six header bytes.
        int len = receiveRes.length - 6;
        byte[] bt = new byte[len];
        System.arraycopy(receiveRes, 6, bt, 0, len);

        ArrayList<TLVModel> list = praseTLVStr(bt);
        // The outer list needs at least 7 entries because indexes 0 to 6 are read below: index 2
        // holds nested card TLV data, the others are copied under named keys.
        if (list == null || list.size() < 7) {// 异常
            map.put("0000", "0001");
            return map;
        }
        TLVModel tlv3 = list.get(2);
        String val3 = tlv3.getValue();
        // An empty nested value is a failure even though the status was "00".
        if (val3 == null || "".equals(val3)) {// 异常
            map.put("0000", "0001");
            return map;
        }
        bt = hexString2ByteArray(val3);
        // The nested TLVs become map_PBOC with values kept as hex (list2Map type 2), keyed by tags
        // such as "9F26".
        Map<String, String> map_PBOC = list2Map(praseTLVStr(bt), 2);
        if (map_PBOC == null) {// 异常
            map.put("0000", "0001");
            return map;
        }
        String tag_55 = "";
        String tag_82 = "";
        String tag_84 = "";
        String tag_95 = "";
        String tag_9a_ = "";
        String tag_9c_ = "";
        String tag_5f2a = "";
        String tag_9f02_ = "";
        String tag_9f03_ = "";
        String tag_9f10 = "";
        String tag_9f1a = "";
        String tag_9f26 = "";
        String tag_9F1E = "";
        String tag_9f27 = "";
        String tag_9f33 = "";
        String tag_9f34 = "";
        String tag_9f35 = "";
        String tag_9f36 = "";
        String tag_9f37 = "";
        String tag_9f09 = "";
        String tag_9f41 = "";
        String tag_9f74 = "";
        // Field 55 is rebuilt from map_PBOC in a fixed tag order per type; tags missing from the
        // reply become zero-length entries. 0x04 and 0x03 share one 17-tag order starting with
        // 9F33, 0x02 uses a 20-tag order starting with 9F26, and any other type leaves field 55
        // empty.
        if (transType == 0x04) // 查询
        {
            tag_82 = map_PBOC.get("82") == null ? "" : map_PBOC.get("82");
            tag_84 = map_PBOC.get("84") == null ? "" : map_PBOC.get("84");
            tag_95 = map_PBOC.get("95") == null ? "" : map_PBOC.get("95");
            tag_9a_ = map_PBOC.get("9A") == null ? "" : map_PBOC.get("9A");
            tag_9c_ = map_PBOC.get("9C") == null ? "" : map_PBOC.get("9C");
            tag_5f2a = map_PBOC.get("5F2A") == null ? "" : map_PBOC.get("5F2A");
            tag_9f02_ = map_PBOC.get("9F02") == null ? "" : map_PBOC
                    .get("9F02");
            tag_9f03_ = map_PBOC.get("9F03") == null ? "" : map_PBOC
                    .get("9F03");
            tag_9f10 = map_PBOC.get("9F10") == null ? "" : map_PBOC.get("9F10");
            tag_9f1a = map_PBOC.get("9F1A") == null ? "" : map_PBOC.get("9F1A");
            tag_9f26 = map_PBOC.get("9F26") == null ? "" : map_PBOC.get("9F26");
            tag_9f27 = map_PBOC.get("9F27") == null ? "" : map_PBOC.get("9F27");
            tag_9f33 = map_PBOC.get("9F33") == null ? "" : map_PBOC.get("9F33");
            tag_9f34 = map_PBOC.get("9F34") == null ? "" : map_PBOC.get("9F34");
            tag_9f36 = map_PBOC.get("9F36") == null ? "" : map_PBOC.get("9F36");
            tag_9f37 = map_PBOC.get("9F37") == null ? "" : map_PBOC.get("9F37");
            tag_9f74 = map_PBOC.get("9F74") == null ? "" : map_PBOC.get("9F74");
            // Each entry is tag, one length byte, then the hex value.
            String tag_9f33_msg = pack55PartTlv("9F33", tag_9f33);
            String tag_95_msg = pack55PartTlv("95", tag_95);
            String tag_9f1a_msg = pack55PartTlv("9F1A", tag_9f1a);
            String tag_9a_msg_ = pack55PartTlv("9A", tag_9a_);
            String tag_9f37_msg = pack55PartTlv("9F37", tag_9f37);
            String tag_82_msg = pack55PartTlv("82", tag_82);
            String tag_9f36_msg = pack55PartTlv("9F36", tag_9f36);

            String tag_9f26_msg = pack55PartTlv("9F26", tag_9f26);
            String tag_9f10_msg = pack55PartTlv("9F10", tag_9f10);
            String tag_9c_msg_ = pack55PartTlv("9C", tag_9c_);
            String tag_9f02_msg_ = pack55PartTlv("9F02", tag_9f02_);
            String tag_5f2a_msg = pack55PartTlv("5F2A", tag_5f2a);
            String tag_9f03_msg_ = pack55PartTlv("9F03", tag_9f03_);
            String tag_9f34_msg = pack55PartTlv("9F34", tag_9f34);
            String tag_9f27_msg = pack55PartTlv("9F27", tag_9f27);
            String tag_84_msg = pack55PartTlv("84", tag_84);
            String tag_9f74_msg = pack55PartTlv("9F74", tag_9f74);
            tag_55 = tag_9f33_msg + tag_95_msg + tag_9f1a_msg + tag_9a_msg_
                    + tag_9f37_msg + tag_82_msg + tag_9f36_msg + tag_9f26_msg
                    + tag_9f10_msg + tag_9c_msg_ + tag_9f02_msg_ + tag_5f2a_msg
                    + tag_9f03_msg_ + tag_9f34_msg + tag_9f27_msg + tag_84_msg
                    + tag_9f74_msg;
        } else if (transType == 0x02) // 消费
        {
            tag_9f26 = map_PBOC.get("9F26") == null ? "" : map_PBOC.get("9F26");
            tag_9f27 = map_PBOC.get("9F27") == null ? "" : map_PBOC.get("9F27");
            tag_9f10 = map_PBOC.get("9F10") == null ? "" : map_PBOC.get("9F10");
            tag_9f37 = map_PBOC.get("9F37") == null ? "" : map_PBOC.get("9F37");
            tag_9f36 = map_PBOC.get("9F36") == null ? "" : map_PBOC.get("9F36");
            tag_95 = map_PBOC.get("95") == null ? "" : map_PBOC.get("95");
            tag_9a_ = map_PBOC.get("9A") == null ? "" : map_PBOC.get("9A");
            tag_9c_ = map_PBOC.get("9C") == null ? "" : map_PBOC.get("9C");
            tag_9f02_ = map_PBOC.get("9F02") == null ? "" : map_PBOC
                    .get("9F02");
            tag_5f2a = map_PBOC.get("5F2A") == null ? "" : map_PBOC.get("5F2A");
            tag_82 = map_PBOC.get("82") == null ? "" : map_PBOC.get("82");
            tag_9f1a = map_PBOC.get("9F1A") == null ? "" : map_PBOC.get("9F1A");
            tag_9f03_ = map_PBOC.get("9F03") == null ? "" : map_PBOC
                    .get("9F03");
            tag_9f33 = map_PBOC.get("9F33") == null ? "" : map_PBOC.get("9F33");
            tag_9f34 = map_PBOC.get("9F34") == null ? "" : map_PBOC.get("9F34");
            tag_9f35 = map_PBOC.get("9F35") == null ? "" : map_PBOC.get("9F35");
            tag_9F1E = map_PBOC.get("9F1E") == null ? "" : map_PBOC.get("9F1E");
            tag_84 = map_PBOC.get("84") == null ? "" : map_PBOC.get("84");
            tag_9f09 = map_PBOC.get("9F09") == null ? "" : map_PBOC.get("9F09");
            tag_9f41 = map_PBOC.get("9F41") == null ? "" : map_PBOC.get("9F41");
            // tag_55
            String tag_9f26_msg = pack55PartTlv("9F26", tag_9f26);
            String tag_9f27_msg = pack55PartTlv("9F27", tag_9f27);
            String tag_9f10_msg = pack55PartTlv("9F10", tag_9f10);
            String tag_9f37_msg = pack55PartTlv("9F37", tag_9f37);
            String tag_9f36_msg = pack55PartTlv("9F36", tag_9f36);
            String tag_95_msg = pack55PartTlv("95", tag_95);
            String tag_9a_msg_ = pack55PartTlv("9A", tag_9a_);
            String tag_9c_msg_ = pack55PartTlv("9C", tag_9c_);
            String tag_9f02_msg_ = pack55PartTlv("9F02", tag_9f02_);
            String tag_5f2a_msg = pack55PartTlv("5F2A", tag_5f2a);
            String tag_82_msg = pack55PartTlv("82", tag_82);
            String tag_9f1a_msg = pack55PartTlv("9F1A", tag_9f1a);
            String tag_9f03_msg_ = pack55PartTlv("9F03", tag_9f03_);
            String tag_9f33_msg = pack55PartTlv("9F33", tag_9f33);
            String tag_9f34_msg = pack55PartTlv("9F34", tag_9f34);
            String tag_9f35_msg = pack55PartTlv("9F35", tag_9f35);
            String tag_9F1E_msg = pack55PartTlv("9F1E", tag_9F1E);
            String tag_84_msg = pack55PartTlv("84", tag_84);
            String tag_9f09_msg = pack55PartTlv("9F09", tag_9f09);
            String tag_9f41_msg = pack55PartTlv("9F41", tag_9f41);
            tag_55 = tag_9f26_msg + tag_9f27_msg + tag_9f10_msg + tag_9f37_msg
                    + tag_9f36_msg + tag_95_msg + tag_9a_msg_ + tag_9c_msg_
                    + tag_9f02_msg_ + tag_5f2a_msg + tag_82_msg + tag_9f1a_msg
                    + tag_9f03_msg_ + tag_9f33_msg + tag_9f34_msg
                    + tag_9f35_msg + tag_9F1E_msg + tag_84_msg + tag_9f09_msg
                    + tag_9f41_msg;
        } else if (transType == 0x03)
        {
            // Type 0x03 reads and packs the same 17 tags in the same order as 0x04.
            tag_9f33 = map_PBOC.get("9F33") == null ? "" : map_PBOC.get("9F33");
            tag_95 = map_PBOC.get("95") == null ? "" : map_PBOC.get("95");
            tag_9f1a = map_PBOC.get("9F1A") == null ? "" : map_PBOC.get("9F1A");
            tag_9a_ = map_PBOC.get("9A") == null ? "" : map_PBOC.get("9A");
            tag_9f37 = map_PBOC.get("9F37") == null ? "" : map_PBOC.get("9F37");
            tag_82 = map_PBOC.get("82") == null ? "" : map_PBOC.get("82");
            tag_9f36 = map_PBOC.get("9F36") == null ? "" : map_PBOC.get("9F36");

            tag_9f26 = map_PBOC.get("9F26") == null ? "" : map_PBOC.get("9F26");
            tag_9f10 = map_PBOC.get("9F10") == null ? "" : map_PBOC.get("9F10");
            tag_9c_ = map_PBOC.get("9C") == null ? "" : map_PBOC.get("9C");
            tag_9f02_ = map_PBOC.get("9F02") == null ? "" : map_PBOC
                    .get("9F02");
            tag_5f2a = map_PBOC.get("5F2A") == null ? "" : map_PBOC.get("5F2A");
            tag_9f03_ = map_PBOC.get("9F03") == null ? "" : map_PBOC
                    .get("9F03");
            tag_9f34 = map_PBOC.get("9F34") == null ? "" : map_PBOC.get("9F34");
            tag_9f27 = map_PBOC.get("9F27") == null ? "" : map_PBOC.get("9F27");
            tag_84 = map_PBOC.get("84") == null ? "" : map_PBOC.get("84");
            tag_9f74 = map_PBOC.get("9F74") == null ? "" : map_PBOC.get("9F74");
            String tag_9f33_msg = pack55PartTlv("9F33", tag_9f33);
            String tag_95_msg = pack55PartTlv("95", tag_95);
            String tag_9f1a_msg = pack55PartTlv("9F1A", tag_9f1a);
            String tag_9a_msg_ = pack55PartTlv("9A", tag_9a_);
            String tag_9f37_msg = pack55PartTlv("9F37", tag_9f37);
            String tag_82_msg = pack55PartTlv("82", tag_82);
            String tag_9f36_msg = pack55PartTlv("9F36", tag_9f36);
            String tag_9f26_msg = pack55PartTlv("9F26", tag_9f26);
            String tag_9f10_msg = pack55PartTlv("9F10", tag_9f10);
            String tag_9c_msg_ = pack55PartTlv("9C", tag_9c_);
            String tag_9f02_msg_ = pack55PartTlv("9F02", tag_9f02_);
            String tag_5f2a_msg = pack55PartTlv("5F2A", tag_5f2a);
            String tag_9f03_msg_ = pack55PartTlv("9F03", tag_9f03_);
            String tag_9f34_msg = pack55PartTlv("9F34", tag_9f34);
            String tag_9f27_msg = pack55PartTlv("9F27", tag_9f27);
            String tag_84_msg = pack55PartTlv("84", tag_84);
            String tag_9f74_msg = pack55PartTlv("9F74", tag_9f74);
            tag_55 = tag_9f33_msg + tag_95_msg + tag_9f1a_msg + tag_9a_msg_
                    + tag_9f37_msg + tag_82_msg + tag_9f36_msg + tag_9f26_msg
                    + tag_9f10_msg + tag_9c_msg_ + tag_9f02_msg_ + tag_5f2a_msg
                    + tag_9f03_msg_ + tag_9f34_msg + tag_9f27_msg + tag_84_msg
                    + tag_9f74_msg;
        }
        // map_PBOC keeps every nested tag plus these named keys, and is merged over the result
        // map, whose "0000" is already "0000".
        map_PBOC.put("55", tag_55);
        // Outer TLV positions: 0 encData, 1 random, 3 cardOwnerName, 4 expiredDate, 5
        // twoMTEncData, 6 cardSN; position 2 was parsed above.
        map_PBOC.put("random", list.get(1).getValue());
        map_PBOC.put("encData", list.get(0).getValue());
        map_PBOC.put("cardOwnerName", list.get(3).getValue());
        map_PBOC.put("expiredDate", list.get(4).getValue());
        map_PBOC.put("twoMTEncData", list.get(5).getValue());
        // 去掉cardSN的“F”
        String cardSN = list.get(6).getValue();
        // replaceAll treats "F" as a regular expression matching every capital F, not only
        // trailing padding: "1234FFF" becomes "1234"; a lowercase f is kept.
        map_PBOC.put("cardSN", cardSN.replaceAll("F", ""));
        map.putAll(map_PBOC);
        return map;
    }

    //需要IC卡二次授权的交易
    public Map<String, String> dealPBOCStandTrans_Two(byte[] ap, String tlvStr) {
        // Second step of a card transaction, command 0x1C, 0x06. With ap null and tlvStr empty the
        // frame has no payload; otherwise tlvStr, already a hex TLV string, is wrapped in TLV 01.
        // ap only chooses the branch and its bytes are not put in the frame; tlvStr must not be
        // null, since compareTo is called on it.
        showLogD(TAG, "dealPBOCStandTrans_Two...");
        Map<String, String> map = new HashMap<String, String>();
        if (!isConnected) {
            map.put("0000", "0004");
            return map;
        }
        if (ap == null && tlvStr.compareTo("") == 0) {
            // orderSSC is not advanced here, so the previous counter value goes into the frame.
            sendMsg = PackageOrder.getLRCSendOrder('A', 'F', '/', (char) 0x1C,
                    (char) 0x06, orderSSC, null, (char) 0x03);
        } else {
            showLogD(TAG, "tlvStr::" + tlvStr);
            String apduStr = packSendTLV("01", tlvStr);
            byte[] apduBytes = hexString2ByteArray(apduStr);
            sendMsg = PackageOrder.getLRCSendOrder('A', 'F', '/', (char) 0x1C,
                    (char) 0x06, orderSSC, apduBytes, (char) 0x03);
        }
        byte[] receiveRes = sendOrder(sendMsg, 0);
        showLogD(TAG, "receiveRes::" + showResult16Str(receiveRes));
        if (receiveRes == null) {
            map.put("0000", "0001");
            return map;
        }
        if (receiveRes.length == 2 && receiveRes[0] == 0x30
                && receiveRes[1] == 0x37) {
            map.put("0000", "0002");
            return map;
        }
        if (receiveRes.length <= 5) {
            map.put("0000", "0001");
            return map;
        }
        char c1 = byte2char(receiveRes[4]);
        char c2 = byte2char(receiveRes[5]);
        // Only "07" has its own code here ("0002"); every other non-"00" status gives "0001".
        if (c1 != '0' || c2 != '0') {
            if (c1 == '0' && c2 == '7') {
                map.put("0000", "0002");
                return map;
            }
            map.put("0000", "0001");
            return map;
        }
        map.put("0000", "0000");
        int len = receiveRes.length - 6;
        byte[] bt = new byte[len];
        System.arraycopy(receiveRes, 6, bt, 0, len);
        // The first outer TLV's value is itself TLV data; its entries become the returned keys,
        // decoded with list2Map type 1.
        ArrayList<TLVModel> list = praseTLVStr(bt);
        if (list == null) {// 异常
            map.put("0000", "0001");
            return map;
        }
        TLVModel tlv1 = list.get(0);
        String val1 = tlv1.getValue();
        if (val1 == null || "".equals(val1)) {// 异常
            map.put("0000", "0001");
            return map;
        }
        bt = hexString2ByteArray(val1);
        list = praseTLVStr(bt);
        Map<String, String> map_PBOC = list2Map(list, 1);
        map.putAll(map_PBOC);
        return map;
    }

    //冲正交易
    public Map<String, String> dealReversalTrans(int transIndex) {
        // Reversal command 0x1C, 0x09 with transIndex as hex in TLV 01, sent with the current
        // orderSSC without advancing it. Index 0 returns after the status check with only "0000";
        // other indexes also unwrap the first outer TLV like dealPBOCStandTrans_Two.
        showLogD(TAG, "reversalTrans...");
        Map<String, String> map = new HashMap<String, String>();
        if (!isConnected) {
            map.put("0000", "0004");
            return map;
        }
        String transIndexStr = Integer.toHexString(transIndex);
        // Example: 10 gives "a", padded to "0a"; values above 255 give three or more digits and
        // are sent as they are.
        if (transIndexStr.length() == 1) {// 不够2位，则前补”0“
            transIndexStr = "0" + transIndexStr;
        }
        String apduStr = packSendTLV("01", transIndexStr);
        byte[] apduBytes = hexString2ByteArray(apduStr);
        sendMsg = PackageOrder.getLRCSendOrder('A', 'F', '/', (char) 0x1C, (char) 0x09,
                orderSSC, apduBytes, (char) 0x03);
        byte[] receiveRes = sendOrder(sendMsg, 0);
        showLogD(TAG, "receiveRes::" + showResult16Str(receiveRes));
        if (receiveRes == null) {
            map.put("0000", "0001");
            return map;
        }
        if (receiveRes.length == 2 && receiveRes[0] == 0x30
                && receiveRes[1] == 0x37) {
            map.put("0000", "0002");
            return map;
        }
        if (receiveRes.length <= 5) {
            map.put("0000", "0001");
            return map;
        }
        char c1 = byte2char(receiveRes[4]);
        char c2 = byte2char(receiveRes[5]);
        if (c1 != '0' || c2 != '0') {
            if (c1 == '0' && c2 == '7') {
                map.put("0000", "0002");
                return map;
            }
            map.put("0000", "0001");
            return map;
        }
        map.put("0000", "0000");
        // Index 0 expects no reply data, so the map holds only the status.
        if (transIndex == 0x00)
            return map;
        int len = receiveRes.length - 6;
        byte[] bt = new byte[len];
        System.arraycopy(receiveRes, 6, bt, 0, len);
        ArrayList<TLVModel> list = praseTLVStr(bt);
        if (list == null) {// 异常
            map.put("0000", "0001");
            return map;
        }
        TLVModel tlv1 = list.get(0);
        String val1 = tlv1.getValue();
        if (val1 == null || "".equals(val1)) {// 异常
            map.put("0000", "0001");
            return map;
        }
        bt = hexString2ByteArray(val1);
        list = praseTLVStr(bt);
        Map<String, String> map_PBOC = list2Map(list, 1);
        map.putAll(map_PBOC);
        return map;
    }

    //删除初始化数据
    public boolean deleteInitData() {
        // Sends command 0x1C, 0x1A with no payload; true only for a "00" status echoing that
        // command.
        showLogD(TAG, "deleteInitData...");
        if (!isConnected)
            return false;

        dealSSC();
        sendMsg = PackageOrder.getLRCSendOrder('A', 'F', '/', (char) 0x1C, (char) 0x1A,
                orderSSC, null, (char) 0x03);
        byte[] receiveRes = sendOrder(sendMsg, 0);
        showLogD(TAG, "receiveRes::" + receiveRes);
        return praseRes2Bool(receiveRes, (char) 0x1C, (char) 0x1A);
    }

    //读取59域信息
    public Map<String, String> get59Field() {
        // Reads six TLVs, 01 to 06, with command 0x1E, 0x07, keeps them as hex (list2Map type 2)
        // and rebuilds them in order as a field-59 hex string with pack55PartTlv; missing tags
        // become zero-length entries.
        showLogD(TAG, "get59Field...");
        Map<String, String> map = new HashMap<String, String>();
        if (!isConnected) {
            map.put("0000", "0004");
            return map;
        }
        dealSSC();
        sendMsg = PackageOrder.getLRCSendOrder('A', 'F', '/', (char) 0x1E, (char) 0x07,
                orderSSC, null, (char) 0x03);
        showLogD(TAG, "sendMsg::" + showResult16Str(sendMsg));
        byte[] receiveRes = sendOrder(sendMsg, 0);
        showLogD(TAG, "receiveRes::" + showResult16Str(receiveRes));
        if (receiveRes == null) {
            map.put("0000", "0001");
            return map;
        }
        if (receiveRes.length == 2 && receiveRes[0] == 0x30
                && receiveRes[1] == 0x37) {
            map.put("0000", "0002");
            return map;
        }
        if (receiveRes.length <= 5) {
            map.put("0000", "0001");
            return map;
        }
        char c1 = byte2char(receiveRes[4]);
        char c2 = byte2char(receiveRes[5]);
        if (c1 == '0' && c2 == '0') {
            map.put("0000", "0000");
            // The payload after the six header bytes is parsed directly as TLVs, with no nested
            // unwrap.
            int len = receiveRes.length - 6;
            byte[] bt = new byte[len];
            System.arraycopy(receiveRes, 6, bt, 0, len);
            Map<String, String> m = list2Map(praseTLVStr(bt), 2);
            String tag_01 = m.get("01") == null ? "" : m.get("01");
            String tag_02 = m.get("02") == null ? "" : m.get("02");
            String tag_03 = m.get("03") == null ? "" : m.get("03");
            String tag_04 = m.get("04") == null ? "" : m.get("04");
            String tag_05 = m.get("05") == null ? "" : m.get("05");
            String tag_06 = m.get("06") == null ? "" : m.get("06");
            String tag_59 = pack55PartTlv("01", tag_01) + pack55PartTlv("02", tag_02)
                    + pack55PartTlv("03", tag_03) + pack55PartTlv("04", tag_04)
                    + pack55PartTlv("05", tag_05) + pack55PartTlv("06", tag_06);
            // "59" gets the rebuilt string only when tag 02's value is exactly "3033"; otherwise
            // the key is put with a null value, so containsKey("59") is true but get returns null.
            m.put("59", tag_02.compareTo("3033") != 0 ? null : tag_59);
            map.putAll(m);
            return map;
        } else if (c1 == '0' && c2 == '7') {
            map.put("0000", "0002");
            return map;
        }
        map.put("0000", "0001");
        return map;
    }

    //初始化设备
    public boolean initDevice(String[] steps) {
        // Wraps writeDeviceInfo so any exception inside, for example from a null steps array at
        // steps.length, is printed and turned into false.
        showLogD(TAG, "initDevice...");
        if (!isConnected)
            return false;

        try {
            boolean res_info = writeDeviceInfo(steps);
            return res_info;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    //下载主密钥
    public boolean loadMainKey(int mkindex, byte[] sCheckValue, byte[] section) {
        // Command 0x1E, 0x03 with TLV 01 = sCheckValue in hex and TLV 02 = mkindex as a single
        // char converted by StringToByteArray; true only for a "00" status echoing 0x1E, 0x03.
        if (!isConnected)
            return false;

        if (sCheckValue == null) {
            return false;
        }
        dealSSC();
        String zmyStr = showResult16Str(sCheckValue);
        String apStr1 = packSendTLV("01", zmyStr);
        // The cast to char keeps only the low 16 bits of mkindex.
        String apStr2 = packSendTLV("02", showResult16Str(StringToByteArray(""
                + (char) mkindex)));
        String apduStr = apStr1 + apStr2;
        byte[] apduBytes = hexString2ByteArray(apduStr);
        sendMsg = PackageOrder.getLRCSendOrder('A', 'F', '/', (char) 0x1E, (char) 0x03,
                orderSSC, apduBytes, (char) 0x03);
        byte[] receiveRes = sendOrder(sendMsg, 0);
        showLogD(TAG, "receiveRes::" + showResult16Str(receiveRes));
        return praseRes2Bool(receiveRes, (char) 0x1E, (char) 0x03);
    }

    //下载工作密钥
    public boolean loadWorkKey(int wkindex, byte[] sCheckValue, byte[] section) {
        // Like loadMainKey but with command 0x1E, 0x04 and only TLV 01, the check value in hex.
        if (!isConnected)
            return false;

        if (sCheckValue == null) {
            return false;
        }
        dealSSC();
        String zmyStr = showResult16Str(sCheckValue);
        String apduStr = packSendTLV("01", zmyStr);
        byte[] apduBytes = hexString2ByteArray(apduStr);
        sendMsg = PackageOrder.getLRCSendOrder('A', 'F', '/', (char) 0x1E, (char) 0x04,
                orderSSC, apduBytes, (char) 0x03);
        byte[] receiveRes = sendOrder(sendMsg, 0);
        showLogD(TAG, "receiveRes::" + showResult16Str(receiveRes));
        return praseRes2Bool(receiveRes, (char) 0x1E, (char) 0x04);
    }

    //获取IC卡序列号
    public Map<String, String> getICCardNum() {
        // Command 0x1C, 0x5A with no payload. A "02" status gives "0003"; on success the first
        // outer TLV's value is parsed again and its entries returned as hex (list2Map type 2).
        showLogD(TAG, "getICCardNum...");
        Map<String, String> map = new HashMap<String, String>();
        if (!isConnected) {
            map.put("0000", "0004");
            return map;
        }
        dealSSC();
        sendMsg = PackageOrder.getLRCSendOrder('A', 'F', '/', (char) 0x1C, (char) 0x5A,
                orderSSC, null, (char) 0x03);
        byte[] receiveRes = sendOrder(sendMsg, 0);
        showLogD(TAG, "receiveRes::" + showResult16Str(receiveRes));
        if (receiveRes == null) {
            map.put("0000", "0001");
            return map;
        }
        if (receiveRes.length == 2 && receiveRes[0] == 0x30
                && receiveRes[1] == 0x37) {
            map.put("0000", "0002");
            return map;
        }
        if (receiveRes.length <= 5) {
            map.put("0000", "0001");
            return map;
        }
        char c1 = byte2char(receiveRes[4]);
        char c2 = byte2char(receiveRes[5]);
        if (c1 != '0' || c2 != '0') {
            if (c1 == '0' && c2 == '7') {
                map.put("0000", "0002");
                return map;
            } else if (c1 == '0' && c2 == '2') {
                map.put("0000", "0003");
                return map;
            }
            map.put("0000", "0001");
            return map;
        }
        map.put("0000", "0000");
        int len = receiveRes.length - 6;
        byte[] bt = new byte[len];
        System.arraycopy(receiveRes, 6, bt, 0, len);
        ArrayList<TLVModel> list = praseTLVStr(bt);
        if (list == null) {// 异常
            map.put("0000", "0001");
            return map;
        }
        // The first outer TLV wraps the card TLVs.
        String val = list.get(0).getValue();
        if (val == null || "".equals(val)) {// 异常
            map.put("0000", "0001");
            return map;
        }
        bt = hexString2ByteArray(val);
        list = praseTLVStr(bt);
        Map<String, String> map_PBOC = list2Map(list, 2);
        map.putAll(map_PBOC);
        return map;
    }

    //输入金额
    public Map<String, String> getMoney(int len) {
        // Command 0x1E, 0x0B with TLV 01 holding len as one char. Status "08" gives "0007" and
        // "07" gives "0002"; on success the reply TLVs are returned directly as hex (type 2),
        // without a nested unwrap. getTime sends the same command bytes with an empty payload.
        showLogD(TAG, "getPinBlock...");
        Map<String, String> map = new HashMap<String, String>();
        if (!isConnected) {
            map.put("0000", "0004");
            return map;
        }
        dealSSC();
        byte[] bt = StringToByteArray("" + (char) len);
        String lenStr = showResult16Str(bt);
        String apStr1 = packSendTLV("01", lenStr);

        String apduStr = apStr1;
        byte[] apduBytes = hexString2ByteArray(apduStr);
        sendMsg = PackageOrder.getLRCSendOrder('A', 'F', '/', (char) 0x1E, (char) 0x0B,
                orderSSC, apduBytes, (char) 0x03);
        byte[] receiveRes = sendOrder(sendMsg, 0);
        showLogD(TAG, "receiveRes::" + showResult16Str(receiveRes));
        if (receiveRes == null) {
            map.put("0000", "0001");
            return map;
        }
        if (receiveRes.length == 2 && receiveRes[0] == 0x30
                && receiveRes[1] == 0x37) {
            map.put("0000", "0002");
            return map;
        }
        if (receiveRes.length > 5) {
            char c1 = byte2char(receiveRes[4]);
            char c2 = byte2char(receiveRes[5]);
            if (c1 == '0' && c2 == '0') {
                map.put("0000", "0000");
            } else if (c1 == '0' && c2 == '7') {
                map.put("0000", "0002");
                return map;
            } else if (c1 == '0' && c2 == '8') {
                map.put("0000", "0007");
                return map;
            } else {
                map.put("0000", "0001");
                return map;
            }
            // Only reached with status "00"; every other branch has returned.
            int ll = receiveRes.length - 6;
            byte[] btx = new byte[ll];
            System.arraycopy(receiveRes, 6, btx, 0, ll);
            Map<String, String> m = list2Map(praseTLVStr(btx), 2);
            map.putAll(m);
            return map;
        }
        map.put("0000", "0001");
        return map;
    }

    //交易结束
    public Map<String, String> pbocTransEnd(int code) {
        // Ends a transaction with command 0x1C, 0x07 and code as two hex digits in TLV 01 (5 gives
        // "05"), without advancing orderSSC. Reply TLVs come back decoded with list2Map type 1.
        showLogD(TAG, "pbocTransEnd...");
        Map<String, String> map = new HashMap<String, String>();
        if (!isConnected) {
            map.put("0000", "0004");
            return map;
        }
        String codeStr = Integer.toHexString(code);
        if (codeStr.length() == 1) {// 不够2位，则前补”0“
            codeStr = "0" + codeStr;
        }
        String apduStr = packSendTLV("01", codeStr);
        byte[] apduBytes = hexString2ByteArray(apduStr);
        sendMsg = PackageOrder.getLRCSendOrder('A', 'F', '/', (char) 0x1C, (char) 0x07,
                orderSSC, apduBytes, (char) 0x03);
        byte[] receiveRes = sendOrder(sendMsg, 0);
        showLogD(TAG, "receiveRes::" + showResult16Str(receiveRes));
        if (receiveRes == null) {
            map.put("0000", "0001");
            return map;
        }
        if (receiveRes.length == 2 && receiveRes[0] == 0x30
                && receiveRes[1] == 0x37) {
            map.put("0000", "0002");
            return map;
        }
        if (receiveRes.length > 5) {
            char c1 = byte2char(receiveRes[4]);
            char c2 = byte2char(receiveRes[5]);
            if (c1 == '0' && c2 == '0') {
                map.put("0000", "0000");
            } else if (c1 == '0' && c2 == '7') {
                map.put("0000", "0002");
                return map;
            } else {
                map.put("0000", "0001");
                return map;
            }
            int len = receiveRes.length - 6;
            byte[] bt = new byte[len];
            System.arraycopy(receiveRes, 6, bt, 0, len);
            Map<String, String> m = list2Map(praseTLVStr(bt), 1);
            map.putAll(m);
            return map;
        }
        map.put("0000", "0001");
        return map;
    }

    /**
     * Shared by all commands; formats the current date as yyMMdd in the default time zone.
     */
    private static SimpleDateFormat sdf_Tag_9A = new SimpleDateFormat("yyMMdd");
    /**
     * Formats the current time as HHmmss in the default time zone.
     */
    private static SimpleDateFormat sdf_Tag_9F21 = new SimpleDateFormat(
            "HHmmss");

    //启动磁条卡刷卡
    public Map<String, String> startCSwiper(char op, int outTime, String cash,
                                            int cardType) {
        // Starts a card read with command 0xD1, 0x21. TLV 01 is op as a decimal string kept to two
        // digits, TLV 02 outTime in hex kept to two digits, TLV 03 the amount (twelve zeros when
        // cash is null or empty), TLV 04 today as yyMMdd, TLV 05 "31" when cardType is 4 and "00"
        // otherwise.
        showLogD(TAG, "startCSwiper...");
        Map<String, String> map = new HashMap<String, String>();
        if (!isConnected) {
            map.put("0000", "0004");
            return map;
        }
        dealSSC();
        // Integer.toString on a char gives its decimal code: op 5 gives "5", padded to "05"; op
        // 123 gives "23".
        String opStr = Integer.toString(op);
        int l = opStr.length();
        if (l == 1) {
            opStr = "0" + opStr;
        } else if (l > 2) {
            opStr = opStr.substring(l - 2);
        }
        String apStr1 = packSendTLV("01", opStr);
        // Hex here, unlike op: 30 gives "1e"; 300 gives "12c", cut to "2c".
        String outTimeStr = Integer.toHexString(outTime);
        int l2 = outTimeStr.length();
        if (l2 == 1) {
            outTimeStr = "0" + outTimeStr;
        } else if (l2 > 2) {
            outTimeStr = outTimeStr.substring(l2 - 2);
        }
        String apStr2 = packSendTLV("02", outTimeStr);
        String apStr3 = packSendTLV("03",
                cash == null || cash.length() == 0 ? "000000000000"
                        : dealMoneyStr(cash));
        // Date only; no time TLV is sent with this command.
        String apStr4 = packSendTLV("04", sdf_Tag_9A.format(new Date()));
        String apStr5 = packSendTLV("05", cardType == 4 ? "31" : "00");

        String apduStr = apStr1 + apStr2 + apStr3 + apStr4 + apStr5;
        byte[] apduBytes = hexString2ByteArray(apduStr);
        sendMsg = PackageOrder.getLRCSendOrder('A', 'F', '/', (char) 0xD1, (char) 0x21,
                orderSSC, apduBytes, (char) 0x03);
        byte[] command = this.sendMsg;
        String str = showResult16Str(command);
        // The reply wait is outTime + 10, 10 more than the read time sent in TLV 02.
        byte[] receiveRes = sendOrder(command, outTime + 10);
        showLogD(TAG, "startCSwiper::receiveRes::"
                + showResult16Str(receiveRes));
        if (receiveRes == null) {
            map.put("0000", "0001");
            return map;
        }
        if (receiveRes.length == 2 && receiveRes[0] == 0x30
                && receiveRes[1] == 0x37) {
            showLogD(TAG, "startCSwiper::receiveRes::"
                    + showResult16Str(receiveRes));
            map.put("0000", "0002");
            return map;
        }
        // A reply echoing 0x1D, 0x08, the command bytes cancleTrans sends, maps to "0006"; this
        // test runs before the length check below.
        if (receiveRes[1] == 0x1D && receiveRes[2] == 0x08) {
            map.put("0000", "0006");
            return map;
        }
        if (receiveRes.length > 5) {
            char c1 = byte2char(receiveRes[4]);
            char c2 = byte2char(receiveRes[5]);
            // "00" goes on to parse data; "07" gives "0002", "08" "0007", "06" "0003", others
            // "0001".
            if (c1 == '0' && c2 == '0') {
                map.put("0000", "0000");
            } else if (c1 == '0' && c2 == '7') {
                map.put("0000", "0002");
                return map;
            } else if (c1 == '0' && c2 == '8') {
                map.put("0000", "0007");
                return map;
            } else if (c1 == '0' && c2 == '6') {
                map.put("0000", "0003");
                return map;
            } else {
                map.put("0000", "0001");
                return map;
            }
            int len = receiveRes.length - 6;
            byte[] bt = new byte[len];
            System.arraycopy(receiveRes, 6, bt, 0, len);
            Map<String, String> m = list2Map(praseTLVStr(bt), 1);
            map.putAll(m);
            return map;
        }
        map.put("0000", "0001");
        return map;
    }

    //读取当前时间
    public Map<String, String> getTime() {
        // Sends command 0x1E, 0x0B with an empty payload, the command bytes getMoney uses with a
        // length TLV, and returns the reply TLVs as hex under their tags.
        showLogD(TAG, "getTime...");
        Map<String, String> map = new HashMap<String, String>();
        if (!isConnected) {
            map.put("0000", "0004");
            return map;
        }
        dealSSC();
        String apduStr = "";
        byte[] apduBytes = hexString2ByteArray(apduStr);
        sendMsg = PackageOrder.getLRCSendOrder('A', 'F', '/', (char) 0x1E, (char) 0x0B,
                orderSSC, apduBytes, (char) 0x03);
        byte[] receiveRes = sendOrder(sendMsg, 0);
        showLogD(TAG, "receiveRes::" + showResult16Str(receiveRes));
        if (receiveRes == null) {
            map.put("0000", "0001");
            return map;
        }
        if (receiveRes.length == 2 && receiveRes[0] == 0x30
                && receiveRes[1] == 0x37) {
            map.put("0000", "0002");
            return map;
        }
        if (receiveRes.length > 5) {
            char c1 = byte2char(receiveRes[4]);
            char c2 = byte2char(receiveRes[5]);
            if (c1 == '0' && c2 == '0') {
                map.put("0000", "0000");
            } else if (c1 == '0' && c2 == '7') {
                map.put("0000", "0002");
                return map;
            } else {
                map.put("0000", "0001");
                return map;
            }
            int len = receiveRes.length - 6;
            byte[] bt = new byte[len];
            System.arraycopy(receiveRes, 6, bt, 0, len);
            Map<String, String> m = list2Map(praseTLVStr(bt), 2);
            map.putAll(m);
            return map;
        }
        map.put("0000", "0001");
        return map;
    }

    //获取PIN密码
    /**
     * @param timeout  超时时间
     * @param isAffirm 是否确认，1为确认
     * @param type     为2时发送金额
     * @param cash     金额
     * @return
     */
    public Map<String, String> getPinBlock(int timeout, int isAffirm,
                                           int type, String cash) {
        // PIN entry with command 0x1E, 0x21 and four TLVs: 01 timeout, 02 confirm flag and 03
        // amount flag, each one char, then 04 the amount. A reply echoing 0x1D, 0x08 gives "0006"
        // and status "08" gives "0007".
        showLogD(TAG, "getPinBlock...");
        Map<String, String> map = new HashMap<String, String>();
        if (!isConnected) {
            map.put("0000", "0004");
            return map;
        }
        dealSSC();
        // affirm is 1 only when isAffirm is exactly 1; any other value sends 0.
        int affirm = isAffirm == 1 ? 1 : 0;
        int detect = type == 2 ? 0 : 1;
        // detect is 0 only when type is 2, and only then is cash formatted by dealMoneyStr;
        // otherwise twelve zeros are sent.
        String amount = detect == 1 ? "000000000000" : dealMoneyStr(cash);
        String apStr1 = packSendTLV("01", showResult16Str(StringToByteArray(""
                + (char) timeout)));
        String apStr2 = packSendTLV("02", showResult16Str(StringToByteArray(""
                + (char) affirm)));
        String apStr3 = packSendTLV("03", showResult16Str(StringToByteArray(""
                + (char) detect)));
        String apStr4 = packSendTLV("04", amount);

        String apduStr = apStr1 + apStr2 + apStr3 + apStr4;
        byte[] apduBytes = hexString2ByteArray(apduStr);
        sendMsg = PackageOrder.getLRCSendOrder('A', 'F', '/', (char) 0x1E, (char) 0x21,
                orderSSC, apduBytes, (char) 0x03);
        byte[] receiveRes = sendOrder(sendMsg, 0);
        showLogD(TAG, "receiveRes::" + showResult16Str(receiveRes));
        if (receiveRes == null) {
            map.put("0000", "0001");
            return map;
        }
        if (receiveRes.length == 2 && receiveRes[0] == 0x30
                && receiveRes[1] == 0x37) {
            map.put("0000", "0002");
            return map;
        }
        if (receiveRes[1] == 0x1D && receiveRes[2] == 0x08) {
            map.put("0000", "0006");
            return map;
        }
        if (receiveRes.length > 5) {
            char c1 = byte2char(receiveRes[4]);
            char c2 = byte2char(receiveRes[5]);
            if (c1 == '0' && c2 == '0') {
                map.put("0000", "0000");
            } else if (c1 == '0' && c2 == '7') {
                map.put("0000", "0002");
                return map;
            } else if (c1 == '0' && c2 == '8') {
                map.put("0000", "0007");
                return map;
            } else {
                map.put("0000", "0001");
                return map;
            }
            int len = receiveRes.length - 6;
            byte[] bt = new byte[len];
            System.arraycopy(receiveRes, 6, bt, 0, len);

            ArrayList<TLVModel> list = praseTLVStr(bt);
            // Both the parsed list and the map are checked here; either missing gives "0001".
            if (list == null) {
                map.put("0000", "0001");
                return map;
            }
            Map<String, String> m = list2Map(list, 2);
            if (m == null) {
                map.put("0000", "0001");
                return map;
            }
            map.putAll(m);
            return map;
        }
        map.put("0000", "0001");
        return map;
    }

    //获取PIN密码
    public Map<String, String> getPinBlock(byte[] p, int len) {
        // Second PIN overload: command 0x1A, 0x21 with TLV 01 = p in hex and TLV 02 = len as one
        // char; setTime sends the same command bytes with a time TLV. Reply TLVs come back as hex.
        showLogD(TAG, "getPinBlock...");
        Map<String, String> map = new HashMap<String, String>();
        if (!isConnected) {
            map.put("0000", "0004");
            return map;
        }
        String apduStr = "";
        dealSSC();
        String apStr = packSendTLV("01", showResult16Str(p));

        String apStr1 = packSendTLV("02",
                showResult16Str(StringToByteArray("" + (char) len)));

        apduStr = apStr + apStr1;
        byte[] apduBytes = hexString2ByteArray(apduStr);
        sendMsg = PackageOrder.getLRCSendOrder('A', 'F', '/', (char) 0x1A, (char) 0x21,
                orderSSC, apduBytes, (char) 0x03);
        byte[] receiveRes = sendOrder(sendMsg, 0);
        showLogD(TAG, "receiveRes::" + showResult16Str(receiveRes));
        if (receiveRes == null) {
            map.put("0000", "0001");
            return map;
        }
        if (receiveRes.length == 2 && receiveRes[0] == 0x30
                && receiveRes[1] == 0x37) {
            map.put("0000", "0002");
            return map;
        }
        if (receiveRes.length > 5) {
            char c1 = byte2char(receiveRes[4]);
            char c2 = byte2char(receiveRes[5]);
            if (c1 == '0' && c2 == '0') {
                map.put("0000", "0000");
            } else if (c1 == '0' && c2 == '7') {
                map.put("0000", "0002");
                return map;
            } else {
                map.put("0000", "0001");
                return map;
            }
            int ll = receiveRes.length - 6;
            byte[] btx = new byte[ll];
            System.arraycopy(receiveRes, 6, btx, 0, ll);
            Map<String, String> m = list2Map(praseTLVStr(btx), 2);
            map.putAll(m);
            return map;
        }
        map.put("0000", "0001");
        return map;
    }

    //设置交易信息
    public boolean setTradeInfo(String[] steps) {
        // Needs exactly three entries, mapped to 9F1A, 5F2A and 9F1E; null or empty entries are
        // left out of the TLV 01 wrapper rather than sent empty. Sent as command 0x1C, 0x12
        // without advancing orderSSC; an array of another length returns false without sending.
        showLogD(TAG, "setTradeInfo...");
        if (!isConnected)
            return false;

        if (steps.length != 3)
            return false;

        String p0 = steps[0];
        String p1 = steps[1];
        String p2 = steps[2];

        String tag_9f1a = p0 == null || "".equals(p0) ? "" : packSendTLV(
                "9F1A", p0);
        String tag_5f2a = p1 == null || "".equals(p1) ? "" : packSendTLV(
                "5F2A", p1);
        String tag_9F1E = p2 == null || "".equals(p2) ? "" : packSendTLV(
                "9F1E", p2);
        String par = tag_9f1a + tag_5f2a + tag_9F1E;
        showLogD(TAG, "tlvStr::" + par);
        String apduStr = packSendTLV("01", par);
        byte[] apduBytes = hexString2ByteArray(apduStr);
        sendMsg = PackageOrder.getLRCSendOrder('A', 'F', '/', (char) 0x1C, (char) 0x12,
                orderSSC, apduBytes, (char) 0x03);
        byte[] receiveRes = sendOrder(sendMsg, 0);
        showLogD(TAG, "receiveRes::" + showResult16Str(receiveRes));
        return praseRes2Bool(receiveRes, (char) 0x1C, (char) 0x12);
    }

    //写可用的TAC数据
    public boolean setTACInfo(String[] steps) {
        // Needs exactly five entries, mapped in order to 9F06, 9F09, DF11, DF12 and DF13 inside
        // TLV 01 and sent as command 0x1C, 0x10 without advancing orderSSC; null or empty entries
        // are omitted.
        showLogD(TAG, "setTACInfo...");
        if (!isConnected)
            return false;
        if (steps.length != 5)
            return false;
        String p0 = steps[0];
        String p1 = steps[1];
        String p2 = steps[2];
        String p3 = steps[3];
        String p4 = steps[4];
        String tag_9f06 = p0 == null || "".equals(p0) ? "" : packSendTLV(
                "9F06", p0);
        String tag_9f09 = p1 == null || "".equals(p1) ? "" : packSendTLV(
                "9F09", p1);
        String tag_df11 = p2 == null || "".equals(p2) ? "" : packSendTLV(
                "DF11", p2);
        String tag_df12 = p3 == null || "".equals(p3) ? "" : packSendTLV(
                "DF12", p3);
        String tag_df13 = p4 == null || "".equals(p4) ? "" : packSendTLV(
                "DF13", p4);
        String par = tag_9f06 + tag_9f09 + tag_df11 + tag_df12 + tag_df13;
        showLogD(TAG, "tlvStr::" + par);
        String apduStr = packSendTLV("01", par);
        byte[] apduBytes = hexString2ByteArray(apduStr);
        sendMsg = PackageOrder.getLRCSendOrder('A', 'F', '/', (char) 0x1C, (char) 0x10,
                orderSSC, apduBytes, (char) 0x03);
        byte[] receiveRes = sendOrder(sendMsg, 0);
        showLogD(TAG, "receiveRes::" + showResult16Str(receiveRes));
        return praseRes2Bool(receiveRes, (char) 0x1C, (char) 0x10);
    }

    //写用户信息
    public boolean writeUserInfo(String info) {
        // Writes info to device storage in packets of packLen bytes with command 0x1E, 0x06. The
        // text gets a two-char prefix holding its character count, high then low, and is encoded
        // as UTF-8; readUserInfo reads this prefix back to know how much to fetch. The first
        // rejected packet returns false, leaving earlier packets written; any exception also gives
        // false.
        showLogD(TAG, "writeUserInfo...");
        if (!isConnected)
            return false;

        if (info == null) {
            return false;
        }
        int il = info.length();
        showLogD(TAG, "il::" + il);
        if (il == 0) {
            return false;
        }
        try {
            int tempLen = packLen;
            int index = 0;
            // Example: 300 characters give ih = 1 and il_l = 300 - 256 = 44.
            char ih = (char) (il >> 8);
            char il_l = (char) (il - (ih << 8));
            String lenStr = "" + ih + il_l;
            String inStr = lenStr + info;
            // Packet sizes below count UTF-8 bytes while the prefix counts characters; non-ASCII
            // text makes the two differ.
            byte inStrBytes_UTF8[] = inStr.getBytes("UTF-8");
            showLogD(TAG, "inStr::" + inStr);
            int totalLen = inStrBytes_UTF8.length;
            // Ceiling division: 600 bytes give 3 packets, 512 give 2.
            int page = totalLen % tempLen == 0 ? totalLen / tempLen : totalLen
                    / tempLen + 1;

            int i = 1;
            // Sends every packet but the last, each a full 256 bytes at offset (i - 1) * 256; for
            // 600 bytes that is offsets 0 and 256.
            for (; i < page; i++) {
                index = (i - 1) * tempLen;
                byte[] inBytes = new byte[tempLen];
                System.arraycopy(inStrBytes_UTF8, index, inBytes, 0, tempLen);

                // Offset and length go in front of the data as four chars, high and low of each:
                // offset 256 gives 1 and 0, length 256 gives 1 and 0. Each packet advances
                // orderSSC.
                ih = (char) (index >> 8);
                char lh = (char) (tempLen >> 8);
                char off_l = (char) (index - (ih << 8));
                char len_l = (char) (tempLen - (lh << 8));
                dealSSC();
                String offLenStr = "" + ih + off_l + lh + len_l;
                offLenStr = showResult16Str(StringToByteArray(offLenStr));
                String amStr = showResult16Str(inBytes);
                String txtStr = offLenStr + amStr;
                // A full packet is 260 bytes, 520 hex chars, so packSendTLV uses the "82" form
                // with length bytes 1 and 4.
                String apStr1 = packSendTLV("01", txtStr);
                byte[] apStr1Bytes = hexString2ByteArray(apStr1);
                showLogD(TAG, "apduStr::" + apStr1Bytes);
                sendMsg = PackageOrder.getLRCSendOrder('A', 'F', '/', (char) 0x1E,
                        (char) 0x06, orderSSC, apStr1Bytes, (char) 0x03);
                byte[] receiveRes = sendOrder(sendMsg, 0);
                showLogD(TAG, "receiveRes::" + showResult16Str(receiveRes));
                // Stops at the first rejected packet.
                if (!praseRes2Bool(receiveRes, (char) 0x1E, (char) 0x06)) {
                    return false;
                }
            }
            // Holds whenever page is at least 1, which the il check above ensures; the last packet
            // is sent here and its result is the method's result.
            if (i == page) {
                index = (i - 1) * tempLen;
                // 最后一包：余数为0时为整包
                tempLen = totalLen % tempLen == 0 ? tempLen : totalLen % tempLen;
                // For 600 bytes: index 512 and tempLen 88.
                byte[] inBytes = new byte[tempLen];
                System.arraycopy(inStrBytes_UTF8, index, inBytes, 0, tempLen);

                ih = (char) (index >> 8);
                char lh = (char) (tempLen >> 8);
                char off_l = (char) (index - (ih << 8));
                char len_l = (char) (tempLen - (lh << 8));
                dealSSC();
                String offLenStr = "" + ih + off_l + lh + len_l;
                offLenStr = showResult16Str(StringToByteArray(offLenStr));
                String amStr = showResult16Str(inBytes);
                String txtStr = offLenStr + amStr;
                String apStr1 = packSendTLV("01", txtStr);
                byte[] apStr1Bytes = hexString2ByteArray(apStr1);
                showLogD(TAG, "apduStr::" + apStr1Bytes);
                sendMsg = PackageOrder.getLRCSendOrder('A', 'F', '/', (char) 0x1E,
                        (char) 0x06, orderSSC, apStr1Bytes, (char) 0x03);
                byte[] receiveRes = sendOrder(sendMsg, 0);
                showLogD(TAG, "receiveRes::" + showResult16Str(receiveRes));
                return praseRes2Bool(receiveRes, (char) 0x1E, (char) 0x06);
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    //设置日期、时间
    public Map<String, String> setTime(byte[] time) {
        // Command 0x1A, 0x21 with the time bytes in TLV 01; only the status is used and no reply
        // data is returned.
        showLogD(TAG, "setTime...");
        Map<String, String> map = new HashMap<String, String>();
        if (!isConnected) {
            map.put("0000", "0004");
            return map;
        }
        dealSSC();
        String apStr1 = packSendTLV("01", showResult16Str(time));

        String apduStr = apStr1;
        byte[] apduBytes = hexString2ByteArray(apduStr);
        sendMsg = PackageOrder.getLRCSendOrder('A', 'F', '/', (char) 0x1A, (char) 0x21,
                orderSSC, apduBytes, (char) 0x03);
        byte[] receiveRes = sendOrder(sendMsg, 0);
        showLogD(TAG, "receiveRes::" + showResult16Str(receiveRes));
        if (receiveRes == null) {
            map.put("0000", "0001");
            return map;
        }
        if (receiveRes.length == 2 && receiveRes[0] == 0x30
                && receiveRes[1] == 0x37) {
            map.put("0000", "0002");
            return map;
        }
        if (receiveRes.length > 5) {
            char c1 = byte2char(receiveRes[4]);
            char c2 = byte2char(receiveRes[5]);
            if (c1 == '0' && c2 == '0') {
                map.put("0000", "0000");
            } else if (c1 == '0' && c2 == '7') {
                map.put("0000", "0002");
                return map;
            } else {
                map.put("0000", "0001");
                return map;
            }
            // On success the map holds only "0000".
            return map;
        }
        map.put("0000", "0001");
        return map;
    }

    //更新硬件
    public boolean updateHardware() {
        // Command 0x1D, 0x09 with fixed TLVs: 01 = "01", 02 = four zero bytes, 03 empty (the tag
        // with length 0). The lowercase 0x1d in the frame is the same value as the 0x1D checked in
        // the reply.
        showLogD(TAG, "updateHardware...");
        if (!isConnected)
            return false;

        dealSSC();
        String newH = "01";
        String newVer = "00000000";
        String counts = "";

        String apStr1 = packSendTLV("01", newH);
        String apStr2 = packSendTLV("02", newVer);
        String apStr3 = packSendTLV("03", counts);

        String apduStr = apStr1 + apStr2 + apStr3;
        byte[] apduBytes = hexString2ByteArray(apduStr);
        sendMsg = PackageOrder.getLRCSendOrder('A', 'F', '/', (char) 0x1d, (char) 0x09,
                orderSSC, apduBytes, (char) 0x03);
        byte[] receiveRes = sendOrder(sendMsg, 0);
        showLogD(TAG, "receiveRes::" + showResult16Str(receiveRes));
        return praseRes2Bool(receiveRes, (char) 0x1D, (char) 0x09);
    }

    /**
     * 计算mac
     *
     * @param lrc
     * @param randomNumber
     * @param out_digitEnvelope
     * @return
     */
    public Map<String, String> calcMac(int lrc, byte[] randomNumber,
                                       boolean out_digitEnvelope) {
        // Sends randomNumber as TLV 01 with command 0x1E, 0x05 and returns the reply TLVs decoded
        // with list2Map type 1. Input under 10 bytes (20 hex chars) is refused with "0004", the
        // same code as not connected.
        showLogD(TAG, "calcMac...");
        Map<String, String> map = new HashMap<String, String>();
        if (!isConnected) {
            map.put("0000", "0004");
            return map;
        }
        String tempStr = showResult16Str(randomNumber);
        if (tempStr.length() < 20) {
            map.put("0000", "0004");
            return map;
        }
        dealSSC();
        // 填写随机数

        String apduStr = packSendTLV("01", tempStr);
        byte[] apduBytes = hexString2ByteArray(apduStr);
        sendMsg = PackageOrder.getLRCSendOrder('A', 'F', '/', (char) 0x1E, (char) 0x05,
                orderSSC, apduBytes, (char) 0x03);
        byte[] receiveRes = sendOrder(sendMsg, 0);
        showLogD(TAG, "receiveRes::" + showResult16Str(receiveRes));
        if (receiveRes == null) {
            map.put("0000", "0001");
            return map;
        }
        if (receiveRes.length == 2 && receiveRes[0] == 0x30
                && receiveRes[1] == 0x37) {
            map.put("0000", "0002");
            return map;
        }
        if (receiveRes.length > 5) {
            char c1 = byte2char(receiveRes[4]);
            char c2 = byte2char(receiveRes[5]);
            if (c1 == '0' && c2 == '0') {
                map.put("0000", "0000");
            } else if (c1 == '0' && c2 == '7') {
                map.put("0000", "0002");
                return map;
            } else {
                map.put("0000", "0001");
                return map;
            }
            int len = receiveRes.length - 6;
            byte[] bt = new byte[len];
            System.arraycopy(receiveRes, 6, bt, 0, len);
            Map<String, String> m = list2Map(praseTLVStr(bt), 1);
            map.putAll(m);
            return map;
        }
        map.put("0000", "0001");
        return map;
    }

    /**
     * 验证mac
     *
     * @param lrc
     * @param mac
     * @param out_digitEnvelope
     * @return
     */
    public boolean verifyMac(int lrc, byte[] mac, boolean out_digitEnvelope) {
        // Sends mac with its 20th hex digit forced odd, plus a one-char flag, with command 0x1E,
        // 0x05, the same bytes calcMac uses. Returns false for mac under 10 bytes or when
        // praseRes2Bool rejects the reply.
        showLogD(TAG, "calcMac...");
        if (!isConnected)
            return false;

        String tempStr = showResult16Str(mac);
        if (tempStr.length() < 20) {
            return false;
        }
        // Index 19 is the low hex digit of the tenth byte; & 0x0e clears bit 0 and ++ sets it.
        // Example: 'a' (10) gives 11, "b"; '7' gives 6 then 7, unchanged.
        String oldMac = tempStr.substring(19, 20);
        int oldMacInt = Integer.parseInt(oldMac, 16);
        oldMacInt = oldMacInt & 0x0e;
        oldMacInt++;
        // Integer.toHexString gives lowercase, so the new digit is lowercase whatever the input
        // case.
        String newMac = Integer.toHexString(oldMacInt);
        // The hex text before and after index 19 is kept as it is.
        String lowStr = tempStr.substring(20);
        String topStr = tempStr.substring(0, 19);
        String uplowStr = topStr + newMac + lowStr;// 修改后的数据
        dealSSC();
        String apStr1 = packSendTLV("01", uplowStr);

        // The flag is char 90 when out_digitEnvelope is true and char 92 otherwise, each sent as
        // one byte in TLV 02.
        String out_digitEnvelope_1 = out_digitEnvelope ? showResult16Str(StringToByteArray("" + (char) 90))
                : showResult16Str(StringToByteArray("" + (char) 92));
        String apStr2 = packSendTLV("02", out_digitEnvelope_1);
        String apduStr = apStr1 + apStr2;
        byte[] apduBytes = hexString2ByteArray(apduStr);
        sendMsg = PackageOrder.getLRCSendOrder('A', 'F', '/', (char) 0x1E, (char) 0x05,
                orderSSC, apduBytes, (char) 0x03);
        byte[] receiveRes = sendOrder(sendMsg, 0);
        showLogD(TAG, "receiveRes::" + showResult16Str(receiveRes));
        return praseRes2Bool(receiveRes, (char) 0x1E, (char) 0x05);
    }

    //获取PIN键盘输入状态
    public Map<String, String> getPINInputState() {
        // Sends a fixed zero-amount request (9C "31", fixed DF70 to DF7C values and a DF35 tag
        // list) inside TLV 01 with command 0x1C, 0x00, without advancing orderSSC. Status "06"
        // gives "0003"; on success the first outer TLV is parsed again and its entries returned
        // with list2Map type 1.
        showLogD(TAG, "getPINInputState...");
        Map<String, String> map = new HashMap<String, String>();
        if (!isConnected) {
            map.put("0000", "0004");
            return map;
        }
        String tag_9a = sdf_Tag_9A.format(new Date());
        String tag_9f21 = sdf_Tag_9F21.format(new Date());
        String tag_9f02 = "000000000000";// 金额
        String tag_9f03 = "000000000000";
        String tag_9c = "31";// 查询：31
        String tag_df7c = "01";
        String tag_df70 = "00";
        String tag_df71 = "06";
        String tag_df72 = "01";
        String tag_df73 = "00";
        // Empty and appended as it is, so no DF74 TLV is sent.
        String tag_df74 = "";
        String tag_df35 = "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F24995F34";// 需要返回的tag的清单
        String tag_df35_msg = packSendTLV("DF35", tag_df35);

        // Fixed order of request TLVs, with DF35 last.
        String par = packSendTLV("9A", tag_9a) + packSendTLV("9F21", tag_9f21)
                + packSendTLV("9F02", tag_9f02)
                + packSendTLV("9F03", tag_9f03) + packSendTLV("9C", tag_9c)
                + packSendTLV("DF7C", tag_df7c) + packSendTLV("DF70", tag_df70)
                + packSendTLV("DF71", tag_df71) + packSendTLV("DF72", tag_df72)
                + packSendTLV("DF73", tag_df73) + tag_df74
                + tag_df35_msg;
        showLogD(TAG, "tlvStr::" + par);
        String apduStr = packSendTLV("01", par);
        byte[] apduBytes = hexString2ByteArray(apduStr);

        sendMsg = PackageOrder.getLRCSendOrder('A', 'F', '/', (char) 0x1C, (char) 0x00,
                orderSSC, apduBytes, (char) 0x03);
        byte[] receiveRes = sendOrder(sendMsg, 0);

        showLogD(TAG, "receiveRes::" + showResult16Str(receiveRes));
        if (receiveRes == null) {
            map.put("0000", "0001");
            return map;
        }
        if (receiveRes.length == 2 && receiveRes[0] == 0x30
                && receiveRes[1] == 0x37) {
            map.put("0000", "0002");
            return map;
        }
        if (receiveRes.length > 5) {
            char c1 = byte2char(receiveRes[4]);
            char c2 = byte2char(receiveRes[5]);
            if (c1 == '0' && c2 == '0') {
                map.put("0000", "0000");
            } else if (c1 == '0' && c2 == '7') {
                map.put("0000", "0002");
                return map;
            } else if (c1 == '0' && c2 == '6') {
                map.put("0000", "0003");
                return map;
            } else {
                map.put("0000", "0001");
                return map;
            }
            int len = receiveRes.length - 6;
            byte[] bt = new byte[len];
            System.arraycopy(receiveRes, 6, bt, 0, len);
            ArrayList<TLVModel> list = praseTLVStr(bt);
            if (list == null) {
                map.put("0000", "0001");
                return map;
            }
            String val = list.get(0).getValue();
            if (val == null || "".equals(val)) {// 异常
                map.put("0000", "0001");
                return map;
            }
            bt = hexString2ByteArray(val);
            list = praseTLVStr(bt);
            Map<String, String> map_PBOC = list2Map(list, 1);
            map.putAll(map_PBOC);
            return map;
        }
        map.put("0000", "0001");
        return map;
    }

    //读取指定空间数据信息
    public Map<String, String> readUserInfo() {
        // Entry point for stored user data: resets the paging fields and infoMap, then requests
        // the first packLen bytes at address 0. The private overload depends on this state, so
        // reads go through here.
        curPack = 1;
        countLen = 0;
        pyAddress = 0;
        // Both start at packLen: the first request length and the amount requested once it is
        // answered.
        curLen = dLen = packLen;
        infoMap = new HashMap<>();
        return readUserInfo(pyAddress, dLen);
    }

    /**
     * Reads one packet, appends its text to infoMap "01" and recurses until countLen characters
     * are covered. Each request sends a two-byte address and two-byte length in TLV 01 with
     * command 0x1E, 0x08, and the reply is decoded with list2Map type 0. Any failure clears
     * infoMap and sets "0000"; an exception or short reply ends with resultStr.
     */
    private Map<String, String> readUserInfo(int address, int length) {
        showLogD(TAG, "readUserInfo");
        if (!isConnected) {
            infoMap.clear();
            infoMap.put("0000", "0004");
            return infoMap;
        }
        // Never changed, so the fallthrough at the end always reports "0001".
        String resultStr = "0001";
        char addr_H = 0;
        char addr_L = 0;
        char len_H = 0;
        char len_L = 0;
        byte[] apduBytes = null;
        byte[] receiveRes = null;
        byte[] bt = null;
        ArrayList<TLVModel> list = null;
        Map<String, String> temp_m = null;
        char tl = 0;
        String resStr = "";
        try {
            // Split into high and low bytes: address 512 gives 2 and 0, length 88 gives 0 and 88.
            addr_H = (char) (address >> 8);
            addr_L = (char) (address - (addr_H << 8));
            len_H = (char) (length >> 8);
            len_L = (char) (length - (len_H << 8));

            // Four chars: address high and low, then length high and low.
            byte[] bt2 = StringToByteArray("" + addr_H + addr_L + len_H + len_L);
            String apStr1 = showResult16Str(bt2);
            String apduStr = packSendTLV("01", apStr1);
            dealSSC();
            apduBytes = hexString2ByteArray(apduStr);
            sendMsg = PackageOrder.getLRCSendOrder('A', 'F', '/', (char) 0x1E, (char) 0x08,
                    orderSSC, apduBytes, (char) 0x03);
            receiveRes = sendOrder(sendMsg, 0);
            showLogD(TAG, "receiveRes::" + showResult16Str(receiveRes));
            if (receiveRes == null) {
                infoMap.clear();
                infoMap.put("0000", "0001");
                return infoMap;
            }
            if (receiveRes.length == 2 && receiveRes[0] == 0x30
                    && receiveRes[1] == 0x37) {
                infoMap.clear();
                infoMap.put("0000", "0002");
                return infoMap;
            }
            if (receiveRes.length > 5) {
                char c1 = byte2char(receiveRes[4]);
                char c2 = byte2char(receiveRes[5]);
                if (c1 == '0' && c2 == '0') {
                    // "00" keeps earlier keys in infoMap, including the "01" text gathered so far.
                    infoMap.put("0000", "0000");
                } else if (c1 == '0' && c2 == '7') {
                    infoMap.clear();
                    infoMap.put("0000", "0002");
                    return infoMap;
                } else {
                    infoMap.clear();
                    infoMap.put("0000", "0001");
                    return infoMap;
                }
                int len = receiveRes.length - 6;
                bt = new byte[len];
                System.arraycopy(receiveRes, 6, bt, 0, len);
                list = praseTLVStr(bt);
                temp_m = list2Map(list, 0);
                // The reply's TLV 01 holds this packet's text.
                String revStr = temp_m.get("01");
                if (revStr == null) {
                    infoMap.clear();
                    infoMap.put("0000", "0001");
                    return infoMap;
                }
                showLogD(TAG, "revStr::" + revStr);
                String s = infoMap.get("01");
                if (s == null || "".equals(s))
                    s = "";
                // Earlier packets' text comes first, so revStr holds everything read so far.
                revStr = s + revStr;
                showLogD(TAG, "curPack::" + curPack);
                // Only the first packet carries the two-char length prefix writeUserInfo adds;
                // countLen adds 2 for the prefix itself. Example: chars 2 and 88 give 2 * 256 + 88
                // + 2 = 602.
                if (curPack == 1) {
                    tl = revStr.charAt(0);
                    char tl_ = revStr.charAt(1);
                    if (tl > 8)// 判断所在空间是否有数据
                    {
                        // A high length char above 8 is taken as an empty area and returns "01" as
                        // an empty string.
                        infoMap.put("01", "");
                        return infoMap;
                    }
                    countLen = (tl << 8) + tl_ + 2;
                }
                showLogD(TAG, "curLen::" + curLen);
                showLogD(TAG, "countLen::" + countLen);
                showLogD(TAG, "ts.length::" + revStr.length());
                // Done once the amount requested reaches countLen: the prefix is dropped and text
                // up to countLen kept. Otherwise the next request starts at curLen for the rest,
                // capped at packLen. Example for countLen 600: reads at 0 (256), 256 (256) and 512
                // (88), then returns substring(2, 600).
                if (countLen <= curLen) {
                    resStr = revStr.substring(2, countLen);
                    infoMap.put("01", resStr);
                    return infoMap;
                } else {
                    infoMap.put("01", revStr);
                    curPack++;
                    // dLen is what remains; pyAddress moves to the end of what has been requested
                    // so far.
                    dLen = countLen - curLen;
                    pyAddress = curLen;
                    if (dLen >= packLen) {
                        curLen += packLen;
                        dLen = packLen;
                    } else {
                        curLen += dLen;
                    }
                    showLogD(TAG, "curLen::" + curLen);
                    showLogD(TAG, "pyAddress::" + pyAddress);
                    return readUserInfo(pyAddress, dLen);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        infoMap.clear();
        infoMap.put("0000", resultStr);
        return infoMap;
    }

    //读取UP卡信息
    public Map<String, String> readUPCard(byte[] key) {
        // Command 0xD1, 0x22 with TLV 01 = "06" and TLV 02 = key in hex. Status "09" is the one
        // non-"00" status that still returns data, with "0000" set to "0005"; "06" gives "0003"
        // and "07" gives "0002".
        showLogD(TAG, "readUPCard...");
        Map<String, String> map = new HashMap<String, String>();
        if (!isConnected) {
            map.put("0000", "0004");
            return map;
        }
        dealSSC();
        String apStr1 = packSendTLV("01", "06");
        String apStr2 = packSendTLV("02", showResult16Str(key));
        String apduStr = apStr1 + apStr2;
        byte[] apduBytes = hexString2ByteArray(apduStr);
        sendMsg = PackageOrder.getLRCSendOrder('A', 'F', '/', (char) 0xD1, (char) 0x22,
                orderSSC, apduBytes, (char) 0x03);
        byte[] receiveRes = sendOrder(sendMsg, 0);
        showLogD(TAG, "receiveRes::" + showResult16Str(receiveRes));
        if (receiveRes == null) {
            map.put("0000", "0001");
            return map;
        }
        if (receiveRes.length == 2 && receiveRes[0] == 0x30
                && receiveRes[1] == 0x37) {
            map.put("0000", "0002");
            return map;
        }
        if (receiveRes.length > 5) {
            char c1 = byte2char(receiveRes[4]);
            char c2 = byte2char(receiveRes[5]);
            if (c1 == '0' && c2 == '0') {
                map.put("0000", "0000");
            } else if (c1 == '0' && c2 == '7') {
                map.put("0000", "0002");
                return map;
            } else if (c1 == '0' && c2 == '6') {
                map.put("0000", "0003");
                return map;
            } else if (c1 == '0' && c2 == '9') {
                // The reply TLVs are parsed as hex and merged just as on success.
                map.put("0000", "0005");
                int len = receiveRes.length - 6;
                byte[] bt = new byte[len];
                System.arraycopy(receiveRes, 6, bt, 0, len);
                Map<String, String> m = list2Map(praseTLVStr(bt), 2);
                map.putAll(m);
                return map;
            } else {
                map.put("0000", "0001");
                return map;
            }
            int len = receiveRes.length - 6;
            byte[] bt = new byte[len];
            System.arraycopy(receiveRes, 6, bt, 0, len);
            Map<String, String> m = list2Map(praseTLVStr(bt), 2);
            map.putAll(m);
            return map;
        }
        map.put("0000", "0001");
        return map;
    }

    //发一串指令
    public int sendFileOrder(String[] steps) {
        // Runs every entry of steps in order through sendOrderStep; 0 means all succeeded,
        // otherwise the 1-based index of the first failure. steps must hold at least one entry.
        showLogD(TAG, "sendFileOrder...");
        return sendOrderStep(steps, 1);
    }

    //写设备信息
    private boolean writeDeviceInfo(String[] steps) {
        // Needs exactly 11 entries, sent as TLVs 01 to 0B in order inside one frame with command
        // 0xF1, 0x03; null or empty entries are left out. orderSSC advances once for the whole
        // frame; initDevice is its only caller.
        showLogD(TAG, "writeDeviceInfo...");
        if (steps.length != 11) {
            return false;
        }
        dealSSC();

        String par1 = steps[0];
        String par2 = steps[1];
        String par3 = steps[2];
        String par4 = steps[3];
        String par5 = steps[4];
        String par6 = steps[5];
        String par7 = steps[6];
        String par8 = steps[7];
        String par9 = steps[8];
        String par10 = steps[9];
        String par11 = steps[10];

        String tlvStr_Date = "", tlvStr_Trade = "", tlvStr_Country = "", tlvStr_CashMax = "", tlvStr_Currency = "", tlvStr_TermiNo = "", tlvStr_TAC = "", tlvStr_Notice = "", tlvStr_PIN = "", tlvStr_SP = "", tlvStr_Force = "";

        // Same rule for each entry: content becomes a TLV with the next tag, otherwise nothing.
        if (par1 != null && !"".equals(par1))
            tlvStr_Date = packSendTLV("01", par1);
        else
            tlvStr_Date = "";

        if (par2 != null && !"".equals(par2))
            tlvStr_Trade = packSendTLV("02", par2);
        else
            tlvStr_Trade = "";
        if (par3 != null && !"".equals(par3))
            tlvStr_Country = packSendTLV("03", par3);
        else
            tlvStr_Country = "";
        if (par4 != null && !"".equals(par4))
            tlvStr_CashMax = packSendTLV("04", par4);
        else
            tlvStr_CashMax = "";
        if (par5 != null && !"".equals(par5))
            tlvStr_Currency = packSendTLV("05", par5);
        else
            tlvStr_Currency = "";
        if (par6 != null && !"".equals(par6)) {
            // 不足32位补"F"
            String tempStr = par6;
            // Right-pads the sixth entry with 'F' to 32 hex chars (16 bytes): "1234" gets 28 F's;
            // longer entries are sent unchanged.
            for (int i = tempStr.length(); i < 32; i++) {
                tempStr = tempStr + "F";
            }
            tlvStr_TermiNo = packSendTLV("06", tempStr);
        } else
            tlvStr_TermiNo = "";
        if (par7 != null && !"".equals(par7))
            tlvStr_TAC = packSendTLV("07", par7);
        else
            tlvStr_TAC = "";
        if (par8 != null && !"".equals(par8))
            tlvStr_Notice = packSendTLV("08", par8);
        else
            tlvStr_Notice = "";
        if (par9 != null && !"".equals(par9))
            tlvStr_PIN = packSendTLV("09", par9);
        else
            tlvStr_PIN = "";
        if (par10 != null && !"".equals(par10))
            tlvStr_SP = packSendTLV("0A", par10);
        else
            tlvStr_SP = "";
        if (par11 != null && !"".equals(par11))
            tlvStr_Force = packSendTLV("0B", par11);
        else
            tlvStr_Force = "";
        String par = tlvStr_Date + tlvStr_Trade + tlvStr_Country
                + tlvStr_CashMax + tlvStr_Currency + tlvStr_TermiNo
                + tlvStr_TAC + tlvStr_Notice + tlvStr_PIN + tlvStr_SP
                + tlvStr_Force;
        // All present TLVs go straight into the frame, with no outer 01 wrapper, unlike
        // setTradeInfo.
        byte[] bs = hexString2ByteArray(par);
        sendMsg = PackageOrder.getLRCSendOrder('A', 'F', '/', (char) 0xF1, (char) 0x03,
                orderSSC, bs, (char) 0x03);
        showLogD(TAG, "sendMsg::" + sendMsg);
        byte[] receiveRes = sendOrder(sendMsg, 0);
        showLogD(TAG, "receiveRes::" + showResult16Str(receiveRes));
        return praseRes2Bool(receiveRes, (char) 0xF1, (char) 0x03);
    }

    //读取设备信息
    public Map<String, String> getDeviceInfo() {
        // Command 0xF1, 0x01 with no payload; reply TLVs are decoded with list2Map type 1 and
        // returned under their tags, with "06" cleaned below.
        showLogD(TAG, "getDeviceInfo...");
        Map<String, String> map = new HashMap<String, String>();
        if (!isConnected) {
            map.put("0000", "0004");
            return map;
        }
        dealSSC();
        sendMsg = PackageOrder.getLRCSendOrder('A', 'F', '/', (char) 0xF1, (char) 0x01,
                orderSSC, null, (char) 0x03);
        showLogD(TAG, "sendMsg::" + showResult16Str(sendMsg));
        byte[] receiveRes = sendOrder(sendMsg, 0);
        showLogD(TAG, "receiveRes::" + showResult16Str(receiveRes));
        if (receiveRes == null) {
            map.put("0000", "0001");
            return map;
        }
        if (receiveRes.length == 2 && receiveRes[0] == 0x30
                && receiveRes[1] == 0x37) {
            map.put("0000", "0002");
            return map;
        }
        if (receiveRes.length > 5) {
            char c1 = byte2char(receiveRes[4]);
            char c2 = byte2char(receiveRes[5]);
            if (c1 == '0' && c2 == '0') {
                map.put("0000", "0000");
            } else if (c1 == '0' && c2 == '7') {
                map.put("0000", "0002");
                return map;
            } else {
                map.put("0000", "0001");
                return map;
            }
            int len = receiveRes.length - 6;
            byte[] bt = new byte[len];
            System.arraycopy(receiveRes, 6, bt, 0, len);
            Map<String, String> m = list2Map(praseTLVStr(bt), 1);
            // 去掉06信息中的0xFF字符
            String tempStr06 = m.get("06") == null ? "" : m.get("06");
            // A missing "06" becomes an empty string; every char equal to 0xFF is dropped, so "06"
            // is always present in the result.
            int tempStr06Len = tempStr06.length();
            StringBuffer sb06 = new StringBuffer();
            for (int i = 0; i < tempStr06Len; i++) {
                char c = tempStr06.charAt(i);
                if (c != 0xFF)
                    sb06.append("" + c);
            }
            m.put("06", sb06.toString());
            map.putAll(m);
            return map;
        }
        map.put("0000", "0001");
        return map;
    }

    public void setUUIDFilterList(String... uuid) {
        // Replaces any earlier filter with a new list of the given strings; no arguments leave an
        // empty list, and null elements are stored as they are.
        uuidList = new ArrayList<>();
        int len = uuid.length;
        for (int i = 0; i < len; i++) {
            uuidList.add(uuid[i]);
        }
    }

    /**
     * Same request, reply checks, 7-entry outer layout and field-55 assembly as
     * dealPBOCStandTrans; only the command differs, 0x1C, 0x08 instead of 0x1C, 0x05. orderSSC is
     * not advanced.
     */
    public Map<String, String> dealPBOCStandTrans_RFCard(int transType, String cash,
                                             byte[] aid) {
        showLogD(TAG, "dealPBOCStandTrans...");
        Map<String, String> map = new HashMap<String, String>();
        if (!isConnected) {
            map.put("0000", "0004");
            return map;
        }
        String tag_9a = sdf_Tag_9A.format(new Date());
        String tag_9f21 = sdf_Tag_9F21.format(new Date());
        String tag_9f02 = "";
        String tag_9c = "";// 消费：00；查询：31
        String tag_df35 = "";// 需要返回的tag的清单
        if (transType == 0x04)// 查询
        {
            tag_9f02 = "000000000000";
            tag_9c = "31";
            tag_df35 = "5a9f1e5f345f249f269f279f109f379f36959a9c9f025f2a829f1a9f039f409f349f35849f099F419f33579f219b9f12509f06";
        } else if (transType == 0x02) // 消费
        {
            tag_9f02 = dealMoneyStr(cash);// 金额
            showLogD(TAG, "dealPBOCStandTrans()::v2>>>" + tag_9f02);
            tag_9c = "00";
            tag_df35 = "5a9f1e5f345f249f269f279f109f379f36959a9c9f025f2a829f1a9f039f409f349f35849f099F419f33579f219b9f12509f06";
        }
        String tag_9a_msg = tag_9a == null || "".equals(tag_9a) ? ""
                : packSendTLV("9A", tag_9a);
        String tag_9f21_msg = tag_9f21 == null || "".equals(tag_9f21) ? ""
                : packSendTLV("9F21", tag_9f21);
        String tag_9f02_msg = tag_9f02 == null || "".equals(tag_9f02) ? ""
                : packSendTLV("9F02", tag_9f02);
        String tag_9f03_msg = packSendTLV("9F03", "000000000000");
        String tag_9c_msg = "".equals(tag_9c) ? "" : packSendTLV("9C", tag_9c);
        String tag_df35_msg = "".equals(tag_df35) ? "" : packSendTLV("DF35",
                tag_df35);

        String par = tag_9a_msg + tag_9f21_msg + tag_9f02_msg + tag_9f03_msg
                + tag_9c_msg + tag_df35_msg;
        showLogD(TAG, "tlvStr::" + par);
        String aidStr1 = showResult16Str(aid);
        String apduStr = packSendTLV("01", par) + packSendTLV("02", aidStr1);
        byte[] apduBytes = hexString2ByteArray(apduStr);
        // The only difference from dealPBOCStandTrans: the second command byte is 0x08.
        sendMsg = PackageOrder.getLRCSendOrder('A', 'F', '/', (char) 0x1C, (char) 0x08, orderSSC, apduBytes, (char) 0x03);
        byte[] receiveRes = sendOrder(sendMsg, 0);

        showLogD(TAG, "receiveRes::" + showResult16Str(receiveRes));
        if (receiveRes == null) {
            map.put("0000", "0001");
            return map;
        }
        if (receiveRes.length == 2 && receiveRes[0] == 0x30
                && receiveRes[1] == 0x37) {
            map.put("0000", "0002");
            return map;
        }
        if (receiveRes.length <= 5) {
            map.put("0000", "0001");
            return map;
        }
        char c1 = byte2char(receiveRes[4]);
        char c2 = byte2char(receiveRes[5]);
        if (c1 != '0' || c2 != '0') {
            if (c1 == '0' && c2 == '7') {
                map.put("0000", "0002");
                return map;
            } else if ((c1 == '0' && c2 == '2')
                    || (c1 == '0' && c2 == '6')) {
                map.put("0000", "0003");
                return map;
            }
            map.put("0000", "0001");
            return map;
        }
        map.put("0000", "0000");
        int len = receiveRes.length - 6;
        byte[] bt = new byte[len];
        System.arraycopy(receiveRes, 6, bt, 0, len);

        ArrayList<TLVModel> list = praseTLVStr(bt);
        // Outer indexes 0 to 6 are read below, hence the minimum of 7 entries.
        if (list == null || list.size() < 7) {// 异常
            map.put("0000", "0001");
            return map;
        }
        TLVModel tlv3 = list.get(2);
        String val3 = tlv3.getValue();
        if (val3 == null || "".equals(val3)) {// 异常
            map.put("0000", "0001");
            return map;
        }
        bt = hexString2ByteArray(val3);
        Map<String, String> map_PBOC = list2Map(praseTLVStr(bt), 2);
        if (map_PBOC == null) {// 异常
            map.put("0000", "0001");
            return map;
        }
        String tag_55 = "";
        String tag_82 = "";
        String tag_84 = "";
        String tag_95 = "";
        String tag_9a_ = "";
        String tag_9c_ = "";
        String tag_5f2a = "";
        String tag_9f02_ = "";
        String tag_9f03_ = "";
        String tag_9f10 = "";
        String tag_9f1a = "";
        String tag_9f26 = "";
        String tag_9F1E = "";
        String tag_9f27 = "";
        String tag_9f33 = "";
        String tag_9f34 = "";
        String tag_9f35 = "";
        String tag_9f36 = "";
        String tag_9f37 = "";
        String tag_9f09 = "";
        String tag_9f41 = "";
        String tag_9f74 = "";
        // Tag orders match dealPBOCStandTrans: 0x04 and 0x03 share one, 0x02 has its own, other
        // types give an empty field 55.
        if (transType == 0x04) // 查询
        {
            tag_82 = map_PBOC.get("82") == null ? "" : map_PBOC.get("82");
            tag_84 = map_PBOC.get("84") == null ? "" : map_PBOC.get("84");
            tag_95 = map_PBOC.get("95") == null ? "" : map_PBOC.get("95");
            tag_9a_ = map_PBOC.get("9A") == null ? "" : map_PBOC.get("9A");
            tag_9c_ = map_PBOC.get("9C") == null ? "" : map_PBOC.get("9C");
            tag_5f2a = map_PBOC.get("5F2A") == null ? "" : map_PBOC.get("5F2A");
            tag_9f02_ = map_PBOC.get("9F02") == null ? "" : map_PBOC
                    .get("9F02");
            tag_9f03_ = map_PBOC.get("9F03") == null ? "" : map_PBOC
                    .get("9F03");
            tag_9f10 = map_PBOC.get("9F10") == null ? "" : map_PBOC.get("9F10");
            tag_9f1a = map_PBOC.get("9F1A") == null ? "" : map_PBOC.get("9F1A");
            tag_9f26 = map_PBOC.get("9F26") == null ? "" : map_PBOC.get("9F26");
            tag_9f27 = map_PBOC.get("9F27") == null ? "" : map_PBOC.get("9F27");
            tag_9f33 = map_PBOC.get("9F33") == null ? "" : map_PBOC.get("9F33");
            tag_9f34 = map_PBOC.get("9F34") == null ? "" : map_PBOC.get("9F34");
            tag_9f36 = map_PBOC.get("9F36") == null ? "" : map_PBOC.get("9F36");
            tag_9f37 = map_PBOC.get("9F37") == null ? "" : map_PBOC.get("9F37");
            tag_9f74 = map_PBOC.get("9F74") == null ? "" : map_PBOC.get("9F74");
            String tag_9f33_msg = pack55PartTlv("9F33", tag_9f33);
            String tag_95_msg = pack55PartTlv("95", tag_95);
            String tag_9f1a_msg = pack55PartTlv("9F1A", tag_9f1a);
            String tag_9a_msg_ = pack55PartTlv("9A", tag_9a_);
            String tag_9f37_msg = pack55PartTlv("9F37", tag_9f37);
            String tag_82_msg = pack55PartTlv("82", tag_82);
            String tag_9f36_msg = pack55PartTlv("9F36", tag_9f36);

            String tag_9f26_msg = pack55PartTlv("9F26", tag_9f26);
            String tag_9f10_msg = pack55PartTlv("9F10", tag_9f10);
            String tag_9c_msg_ = pack55PartTlv("9C", tag_9c_);
            String tag_9f02_msg_ = pack55PartTlv("9F02", tag_9f02_);
            String tag_5f2a_msg = pack55PartTlv("5F2A", tag_5f2a);
            String tag_9f03_msg_ = pack55PartTlv("9F03", tag_9f03_);
            String tag_9f34_msg = pack55PartTlv("9F34", tag_9f34);
            String tag_9f27_msg = pack55PartTlv("9F27", tag_9f27);
            String tag_84_msg = pack55PartTlv("84", tag_84);
            String tag_9f74_msg = pack55PartTlv("9F74", tag_9f74);
            tag_55 = tag_9f33_msg + tag_95_msg + tag_9f1a_msg + tag_9a_msg_
                    + tag_9f37_msg + tag_82_msg + tag_9f36_msg + tag_9f26_msg
                    + tag_9f10_msg + tag_9c_msg_ + tag_9f02_msg_ + tag_5f2a_msg
                    + tag_9f03_msg_ + tag_9f34_msg + tag_9f27_msg + tag_84_msg
                    + tag_9f74_msg;
        } else if (transType == 0x02) // 消费
        {
            tag_9f26 = map_PBOC.get("9F26") == null ? "" : map_PBOC.get("9F26");
            tag_9f27 = map_PBOC.get("9F27") == null ? "" : map_PBOC.get("9F27");
            tag_9f10 = map_PBOC.get("9F10") == null ? "" : map_PBOC.get("9F10");
            tag_9f37 = map_PBOC.get("9F37") == null ? "" : map_PBOC.get("9F37");
            tag_9f36 = map_PBOC.get("9F36") == null ? "" : map_PBOC.get("9F36");
            tag_95 = map_PBOC.get("95") == null ? "" : map_PBOC.get("95");
            tag_9a_ = map_PBOC.get("9A") == null ? "" : map_PBOC.get("9A");
            tag_9c_ = map_PBOC.get("9C") == null ? "" : map_PBOC.get("9C");
            tag_9f02_ = map_PBOC.get("9F02") == null ? "" : map_PBOC
                    .get("9F02");
            tag_5f2a = map_PBOC.get("5F2A") == null ? "" : map_PBOC.get("5F2A");
            tag_82 = map_PBOC.get("82") == null ? "" : map_PBOC.get("82");
            tag_9f1a = map_PBOC.get("9F1A") == null ? "" : map_PBOC.get("9F1A");
            tag_9f03_ = map_PBOC.get("9F03") == null ? "" : map_PBOC
                    .get("9F03");
            tag_9f33 = map_PBOC.get("9F33") == null ? "" : map_PBOC.get("9F33");
            tag_9f34 = map_PBOC.get("9F34") == null ? "" : map_PBOC.get("9F34");
            tag_9f35 = map_PBOC.get("9F35") == null ? "" : map_PBOC.get("9F35");
            tag_9F1E = map_PBOC.get("9F1E") == null ? "" : map_PBOC.get("9F1E");
            tag_84 = map_PBOC.get("84") == null ? "" : map_PBOC.get("84");
            tag_9f09 = map_PBOC.get("9F09") == null ? "" : map_PBOC.get("9F09");
            tag_9f41 = map_PBOC.get("9F41") == null ? "" : map_PBOC.get("9F41");
            // tag_55
            String tag_9f26_msg = pack55PartTlv("9F26", tag_9f26);
            String tag_9f27_msg = pack55PartTlv("9F27", tag_9f27);
            String tag_9f10_msg = pack55PartTlv("9F10", tag_9f10);
            String tag_9f37_msg = pack55PartTlv("9F37", tag_9f37);
            String tag_9f36_msg = pack55PartTlv("9F36", tag_9f36);
            String tag_95_msg = pack55PartTlv("95", tag_95);
            String tag_9a_msg_ = pack55PartTlv("9A", tag_9a_);
            String tag_9c_msg_ = pack55PartTlv("9C", tag_9c_);
            String tag_9f02_msg_ = pack55PartTlv("9F02", tag_9f02_);
            String tag_5f2a_msg = pack55PartTlv("5F2A", tag_5f2a);
            String tag_82_msg = pack55PartTlv("82", tag_82);
            String tag_9f1a_msg = pack55PartTlv("9F1A", tag_9f1a);
            String tag_9f03_msg_ = pack55PartTlv("9F03", tag_9f03_);
            String tag_9f33_msg = pack55PartTlv("9F33", tag_9f33);
            String tag_9f34_msg = pack55PartTlv("9F34", tag_9f34);
            String tag_9f35_msg = pack55PartTlv("9F35", tag_9f35);
            String tag_9F1E_msg = pack55PartTlv("9F1E", tag_9F1E);
            String tag_84_msg = pack55PartTlv("84", tag_84);
            String tag_9f09_msg = pack55PartTlv("9F09", tag_9f09);
            String tag_9f41_msg = pack55PartTlv("9F41", tag_9f41);
            tag_55 = tag_9f26_msg + tag_9f27_msg + tag_9f10_msg + tag_9f37_msg
                    + tag_9f36_msg + tag_95_msg + tag_9a_msg_ + tag_9c_msg_
                    + tag_9f02_msg_ + tag_5f2a_msg + tag_82_msg + tag_9f1a_msg
                    + tag_9f03_msg_ + tag_9f33_msg + tag_9f34_msg
                    + tag_9f35_msg + tag_9F1E_msg + tag_84_msg + tag_9f09_msg
                    + tag_9f41_msg;
        } else if (transType == 0x03)
        {
            tag_9f33 = map_PBOC.get("9F33") == null ? "" : map_PBOC.get("9F33");
            tag_95 = map_PBOC.get("95") == null ? "" : map_PBOC.get("95");
            tag_9f1a = map_PBOC.get("9F1A") == null ? "" : map_PBOC.get("9F1A");
            tag_9a_ = map_PBOC.get("9A") == null ? "" : map_PBOC.get("9A");
            tag_9f37 = map_PBOC.get("9F37") == null ? "" : map_PBOC.get("9F37");
            tag_82 = map_PBOC.get("82") == null ? "" : map_PBOC.get("82");
            tag_9f36 = map_PBOC.get("9F36") == null ? "" : map_PBOC.get("9F36");

            tag_9f26 = map_PBOC.get("9F26") == null ? "" : map_PBOC.get("9F26");
            tag_9f10 = map_PBOC.get("9F10") == null ? "" : map_PBOC.get("9F10");
            tag_9c_ = map_PBOC.get("9C") == null ? "" : map_PBOC.get("9C");
            tag_9f02_ = map_PBOC.get("9F02") == null ? "" : map_PBOC
                    .get("9F02");
            tag_5f2a = map_PBOC.get("5F2A") == null ? "" : map_PBOC.get("5F2A");
            tag_9f03_ = map_PBOC.get("9F03") == null ? "" : map_PBOC
                    .get("9F03");
            tag_9f34 = map_PBOC.get("9F34") == null ? "" : map_PBOC.get("9F34");
            tag_9f27 = map_PBOC.get("9F27") == null ? "" : map_PBOC.get("9F27");
            tag_84 = map_PBOC.get("84") == null ? "" : map_PBOC.get("84");
            tag_9f74 = map_PBOC.get("9F74") == null ? "" : map_PBOC.get("9F74");
            String tag_9f33_msg = pack55PartTlv("9F33", tag_9f33);
            String tag_95_msg = pack55PartTlv("95", tag_95);
            String tag_9f1a_msg = pack55PartTlv("9F1A", tag_9f1a);
            String tag_9a_msg_ = pack55PartTlv("9A", tag_9a_);
            String tag_9f37_msg = pack55PartTlv("9F37", tag_9f37);
            String tag_82_msg = pack55PartTlv("82", tag_82);
            String tag_9f36_msg = pack55PartTlv("9F36", tag_9f36);
            String tag_9f26_msg = pack55PartTlv("9F26", tag_9f26);
            String tag_9f10_msg = pack55PartTlv("9F10", tag_9f10);
            String tag_9c_msg_ = pack55PartTlv("9C", tag_9c_);
            String tag_9f02_msg_ = pack55PartTlv("9F02", tag_9f02_);
            String tag_5f2a_msg = pack55PartTlv("5F2A", tag_5f2a);
            String tag_9f03_msg_ = pack55PartTlv("9F03", tag_9f03_);
            String tag_9f34_msg = pack55PartTlv("9F34", tag_9f34);
            String tag_9f27_msg = pack55PartTlv("9F27", tag_9f27);
            String tag_84_msg = pack55PartTlv("84", tag_84);
            String tag_9f74_msg = pack55PartTlv("9F74", tag_9f74);
            tag_55 = tag_9f33_msg + tag_95_msg + tag_9f1a_msg + tag_9a_msg_
                    + tag_9f37_msg + tag_82_msg + tag_9f36_msg + tag_9f26_msg
                    + tag_9f10_msg + tag_9c_msg_ + tag_9f02_msg_ + tag_5f2a_msg
                    + tag_9f03_msg_ + tag_9f34_msg + tag_9f27_msg + tag_84_msg
                    + tag_9f74_msg;
        }
        map_PBOC.put("55", tag_55);
        map_PBOC.put("random", list.get(1).getValue());
        map_PBOC.put("encData", list.get(0).getValue());
        map_PBOC.put("cardOwnerName", list.get(3).getValue());
        map_PBOC.put("expiredDate", list.get(4).getValue());
        map_PBOC.put("twoMTEncData", list.get(5).getValue());
        // 去掉cardSN的“F”
        String cardSN = list.get(6).getValue();
        // Removes every capital F, as in dealPBOCStandTrans.
        map_PBOC.put("cardSN", cardSN.replaceAll("F", ""));
        map.putAll(map_PBOC);
        return map;
    }

}
