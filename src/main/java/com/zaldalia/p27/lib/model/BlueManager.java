package com.zaldalia.p27.lib.model;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

import com.zaldalia.p27.lib.bluetooth3.ConnectDevice;
import com.zaldalia.p27.lib.bluetooth4.BleConnectDevice;
import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;
import com.zaldalia.p27.lib.bluetooth4.DcBleListener;
import com.zaldalia.p27.lib.inter.BlueStateListener;
import com.zaldalia.p27.lib.util.DCCharUtils;
import com.zaldalia.p27.lib.util.DCPackageOrder;
import com.zaldalia.p27.lib.util.Global;
import com.zaldalia.p27.lib.util.HexStr;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BlueManager {
    private static final int STOP_BTH_DISCOVERY = 1;
    private static final String TAG = "BlueManager";
    public static BlueManager blueManager = null;
    private static SimpleDateFormat sdf_Tag_9A;
    private static SimpleDateFormat sdf_Tag_9F21;
    static long connectOutTime = 0;
    static Context mContext;
    BleConnectDevice bleConDevice;
    BlueStateListener blueStateListener;
    DcBleDevice conDevice;
    ConnectDevice connectDevice;
    /*****判断是否已经注册蓝牙监听器***/
    private boolean isRegist;
    boolean isBLE = false;
    List<DcBleDevice> devices = new ArrayList();
    BluetoothAdapter bluetoothAdapter = null;
    boolean isScanning = false;
    boolean isConnected = false;
    List<String > uuidList = null;
    private char orderSSC = 0;

    private Map<Integer, String> sendDataMap;
    private byte[] sendMsg;
    DcBleListener blelis = new BleEventListener(this);
    boolean isConnecting;
    private int packLen;
    private int curPack;
    private int countLen;
    private int pyAddress;
    private int curLen;
    private int dLen;
    private Map<String, String> infoMap;
    private BroadcastReceiver mReceiver;
    boolean isisConnected;
    Handler mHandler;
    private int packCount;
    private int packCurrent;

    static {
        sdf_Tag_9A = null;
        sdf_Tag_9F21 = null;
        sdf_Tag_9A = new SimpleDateFormat("yyMMdd");
        sdf_Tag_9F21 = new SimpleDateFormat("HHmmss");
    }

    private BlueManager() {
        super();
        uuidList = null;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        isBLE = false;
        isConnecting = false;
        sendDataMap = new HashMap();
        packLen = 256;
        curPack = 1;
        countLen = 0;
        pyAddress = 0;
        curLen = 0;
        dLen = 0;
        packCount = 0;
        packCurrent = 0;
        sendMsg = null;
        infoMap = new HashMap();
        mReceiver = new BlueStateReceiver(this);
        isisConnected = false;
        mHandler = new BlueDelayHandler(this);
    }

    private boolean checkData(Map<String, String> errMap, byte[] revBytes, char cmdHigh, char cmdLow) {
        String retCode = "0001";//连接或发送失败
        if(revBytes != null) {
            if(revBytes.length == 2 && revBytes[0] == 48 && revBytes[1] == 55) {
                errMap.put("0000", "0002");
                return true;
            }
            if(revBytes.length <= 5) {
                return false;
            }
            byte id_h = revBytes[1];
            byte id_l = revBytes[2];
            byte resCode_h = revBytes[4]; byte resCode_l = revBytes[5];
            DCCharUtils.showLogD(TAG, "id::" + DCCharUtils.showResult16Str(new byte[]{id_h, id_l}));
            if(DCCharUtils.byte2char(id_h) == cmdHigh && DCCharUtils.byte2char(id_l) == cmdLow) {
                if(resCode_h == 48 && resCode_l == 55) {
                    errMap.put("0000", "0002");
                    return true;
                }
                if(resCode_h == 48 && resCode_l == 54) {
                    errMap.put("0000", "0003");
                    return true;
                }
                if(resCode_h == 48 && resCode_l == 57) {
                    errMap.put("0000", "0005");
                    return false;
                }
                if(resCode_h == 48 && resCode_l == 48) {
                    return false;
                }
                retCode = DCCharUtils.showResult16Str(new byte[]{resCode_h, resCode_l});
            } else {
                retCode = "0008";
            }
        }
        errMap.put("0000", retCode);
        return true;
    }

    public static BlueManager creatBlueManager(Context context, BlueStateListener blueStateListener) {
        if(blueManager == null) {
            mContext = context;
            DCCharUtils.showLogD(TAG, "blueManager is null...");
            blueManager = new BlueManager();
            blueManager.isBLE = false;
            DCCharUtils.showLogD(TAG, "isBLE::" + blueManager.isBLE);
            if(blueManager.isBLE) {
                blueManager.bleConDevice = new BleConnectDevice(context);
                blueManager.bleConDevice.setDcBleListener(blueManager.blelis);
            } else {
                blueManager.connectDevice = new ConnectDevice();
                if(blueManager.isRegist) {
                    blueManager.unRegistReceive();
                }
                blueManager.isRegist = true;
                blueManager.regisitBluetoothReceiver();
            }
        }
        blueManager.blueStateListener = blueStateListener;
        return blueManager;
    }

    private void dealSSC() {
        char nextSSC;
        if(orderSSC == 255) {
            nextSSC = 1;
        } else {
            nextSSC = (char)(orderSSC + 2);
        }

        orderSSC = nextSSC;
    }

    final boolean ifAddressExist(String address) {
        Iterator<DcBleDevice> iterator = devices.iterator();
        while(true) {
            if(iterator.hasNext()) {
                if(address.equalsIgnoreCase(iterator.next().getAddress()))
                    return true;
            } else {
                return false;
            }
        }
    }

    private boolean initDeviceStep(String[] str_ar, int step_index) {
        if(str_ar == null) {
            return false;
        }
        int len = str_ar.length;
        DCCharUtils.showLogW(TAG, "================================================");
        DCCharUtils.showLogW(TAG, "个人化第" + step_index + "步开始");
        String str =  str_ar[step_index - 1];
        if(str.length() < 6) {
            return false;
        }
        dealSSC();
        String tag = str.substring(0, 4);
        String tag_value_str = str.substring(4);
        byte[] tag_value_bytes = DCCharUtils.hexString2ByteArray(tag_value_str);
        byte[] tag_ar = DCCharUtils.hexString2ByteArray(tag);
        sendMsg = DCPackageOrder.getLRCSendOrder('L', 'K', '/', DCCharUtils.byte2char(tag_ar[0]), DCCharUtils.byte2char(tag_ar[1]), orderSSC, tag_value_bytes, (char)3);
        byte[] revBytes = sendOrder(sendMsg, 0);
        DCCharUtils.showLogD(TAG, "个人化第" + step_index + "步>>>revBytes::" + DCCharUtils.showResult16Str(revBytes));
        if(praseRes2Bool(revBytes, DCCharUtils.byte2char(tag_ar[0]), DCCharUtils.byte2char(tag_ar[1]))) {
            DCCharUtils.showLogI(TAG, "个人化第" + step_index + "步接收数据成功...");
            step_index++;
            if(step_index == len + 1) {
                return true;
            }
            return initDeviceStep(str_ar, step_index);
        } else {
            DCCharUtils.showLogE(TAG, "个人化第" + step_index + "步接收数据错误！！！");
            return false;
        }
    }

    private Map<String, String> list2Map(ArrayList<TLVModel> tvlListPar, int type) {
        if(tvlListPar == null) {
            return null;
        }
        Map<String, String> retMap = new HashMap();
        int len = tvlListPar.size();
        for(int i = 0; i < len; i++) {
            TLVModel tlvModel = tvlListPar.get(i);
            int tLen = tlvModel.getTLen();
            char tag1 = tlvModel.getTag();
            char tag2 = tlvModel.getTag2();
            int valueLen = tlvModel.getLen();
            String value = null;
            if(type == 0) {
                byte[] value_bytes = DCCharUtils.hexString2ByteArray(tlvModel.getValue());
                value = new String(value_bytes);
            } else if(type == 1) {
                char[] value_char = DCCharUtils.ByteToCharArray(DCCharUtils.hexString2ByteArray(tlvModel.getValue()));
                value = new String(value_char);
            } else {
                value = tlvModel.getValue();
            }
            DCCharUtils.showLogD(TAG, "tLen::" + tLen + ">>>T::" + Integer.toHexString(tag1) + ">>>T2::" + Integer.toHexString(tag2) + ">>>L::" + valueLen + ">>>V::" + value);
            String tag = "";
            if(tLen == 1) {
                tag = DCCharUtils.showResult16Str(DCCharUtils.StringToByteArray("" + tag1));
            } else if(tLen == 2) {
                tag = DCCharUtils.showResult16Str(DCCharUtils.StringToByteArray(tag1 + "" + tag2));
            } else {
                continue;
            }
            retMap.put(tag, value);
        }
        return retMap;
    }

    private String pack55PartTlv(String Tag, String ValueStr) {
        int valueLen = ValueStr.length() / 2;
        String valLenStr = DCCharUtils.showResult16Str(DCCharUtils.StringToByteArray("" + (char)valueLen));
        return Tag + valLenStr + ValueStr;
    }

    private String packSendTLV(String tag, String valuestr) {
        String valLenStr;
        int valLen = valuestr.length();
        if(valLen <= 254) {
            valLenStr = DCCharUtils.showResult16Str(DCCharUtils.StringToByteArray("" + (char)(valLen / 2)));
            return tag + valLenStr + valuestr;
        }
        if(256 <= valLen && valLen <= 510) {
            tag += "81";
            valLenStr = DCCharUtils.showResult16Str(DCCharUtils.StringToByteArray("" + (char)(valLen / 2)));
            return tag + valLenStr + valuestr;
        } else {
            int la = (valLen / 2) >> 8;
            int lb = (valLen / 2) - (la << 8);
            valLenStr = DCCharUtils.showResult16Str(DCCharUtils.StringToByteArray("" + (char)la));
            String valLenStr1 = DCCharUtils.showResult16Str(DCCharUtils.StringToByteArray("" + (char)lb));
            return tag + "82" + valLenStr + valLenStr1 + valuestr;
        }
    }

    private boolean praseOrder(byte[] msg, char ifirst, char isecond) {
        if(msg == null || msg.length < 6) {
            return false;
        }
        byte id_h = msg[1];
        byte id_l = msg[2];
        DCCharUtils.showLogD(TAG, "id::" + DCCharUtils.showResult16Str(new byte[]{id_h, id_l}));
        if(DCCharUtils.byte2char(id_h) == ifirst && DCCharUtils.byte2char(id_l) == isecond) {
            return true;
        }
        return false;
    }

    private boolean praseRes2Bool(byte[] msg, char ifirst, char isecond) {
        if(msg == null || msg.length < 6) {
            return false;
        }
        byte id_h = msg[1];
        byte id_l = msg[2];
        DCCharUtils.showLogD(TAG, "id::" + DCCharUtils.showResult16Str(new byte[]{id_h, id_l}));
        if(DCCharUtils.byte2char(id_h) == ifirst && DCCharUtils.byte2char(id_l) == isecond) {
            byte resCode_h = msg[4];
            byte resCode_l = msg[5];
            DCCharUtils.showLogD(TAG, "id::" + DCCharUtils.showResult16Str(new byte[]{resCode_h, resCode_l}));
            if(DCCharUtils.byte2char(resCode_h) == '0' && DCCharUtils.byte2char(resCode_l) == '0') {
                return true;
            }
        }
        return false;
    }

    private Map<String, String> readUserInfo(int pAddress, int readLen) {
        DCCharUtils.showLogD(TAG, "readUserInfo");
        String retCode = "0001";
        if(!isConnected) {
            infoMap.clear();
            infoMap.put("0000", "0004");
            return infoMap;
        }
        char l_h = (char)(pAddress >> 8);
        int la = pAddress - (l_h << 8);
        try {
            char ll = (char)(readLen >> 8);
            dealSSC();
            String inStr = DCCharUtils.showResult16Str(DCCharUtils.StringToByteArray("" + l_h + (char)la + ll + (char)(readLen - (ll << 8))));
            inStr = packSendTLV("01", inStr);
            byte[] apduBytes = DCCharUtils.hexString2ByteArray(inStr);
            sendMsg = DCPackageOrder.getLRCSendOrder('L', 'K', '/', (char)30, (char)8, orderSSC, apduBytes, (char)3);
            byte[] revBytes = sendOrder(sendMsg, 0);
            DCCharUtils.showLogD(TAG, "receiveRes::" + DCCharUtils.showResult16Str(revBytes));
            if(revBytes == null) {
                infoMap.clear();
                infoMap.put("0000", "0001");
                return infoMap;
            }
            if(revBytes.length == 2 && revBytes[0] == 48 && revBytes[1] == 55) {
                infoMap.clear();
                infoMap.put("0000", "0002");
                return infoMap;
            }
            if(revBytes.length <= 5) {
                infoMap.clear();
                infoMap.put("0000", "0001");
                return infoMap;
            }
            byte revCode0 = revBytes[4];
            byte revCode1 = revBytes[5];
            if(revCode0 == 48 && revCode1 == 48) {
                infoMap.put("0000", "0000");

                byte[] revByte = new byte[revBytes.length - 6];
                System.arraycopy(revBytes, 6, revByte, 0, revByte.length);
                ArrayList<TLVModel> tvlList = DCCharUtils.praseTLVStr(revByte);
                Map<String, String> retMap = list2Map(tvlList, 0);
                String revStr = retMap.get("01");
                if(revStr == null) {
                    infoMap.clear();
                    infoMap.put("0000", "0001");
                    return infoMap;
                }
                DCCharUtils.showLogD(TAG, "revStr::" + revStr);
                String oldStr = infoMap.get("01");
                if(oldStr != null && !"".equals(oldStr)) {
                    revStr = oldStr + revStr;
                }

                DCCharUtils.showLogD(TAG, "curPack::" + curPack);
                if(curPack == 1) {
                    char l = revStr.charAt(0);
                    char h = revStr.charAt(1);
                    if(l > 8) {
                        infoMap.put("01", "");
                        return infoMap;
                    }

                    countLen = (l << 8) + h;
                    countLen = countLen + 2;
                }

                DCCharUtils.showLogD(TAG, "curLen::" + curLen);
                DCCharUtils.showLogD(TAG, "countLen::" + countLen);
                DCCharUtils.showLogD(TAG, "ts.length::" + revStr.length());
                if(countLen <= curLen) {
                    String resultStr = revStr.substring(2, countLen);
                    infoMap.put("01", resultStr);
                    return infoMap;
                }

                infoMap.put("01", revStr);
                curPack++;
                dLen = countLen - curLen;
                pyAddress = curLen;
                if(dLen >= packLen) {
                    dLen = packLen;
                    curLen = curLen + packLen;
                } else {
                    curLen = curLen + dLen;
                }

                DCCharUtils.showLogD(TAG, "curLen::" + curLen);
                DCCharUtils.showLogD(TAG, "pyAddress::" + pyAddress);
                return readUserInfo(pyAddress, dLen);
            }

            if(revCode0 == 48 && revCode1 == 55) {
                infoMap.clear();
                infoMap.put("0000", "0002");
                return infoMap;
            }
        } catch(Exception e) {
            e.printStackTrace();
            infoMap.clear();
            infoMap.put("0000", retCode);
            return infoMap;
        }
        infoMap.clear();
        infoMap.put("0000", retCode);
        return infoMap;
    }

    private void regisitBluetoothReceiver() {
        isRegist = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.bluetooth.device.action.FOUND");//搜索发现设备
        filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");//状态改变
        filter.addAction("android.bluetooth.adapter.action.SCAN_MODE_CHANGED");//行动扫描模式改变了
        filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");//本地蓝牙适配器状态改变
        filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");//配对请求
        filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
        mContext.registerReceiver(this.mReceiver, filter);
    }

    private byte[] sendOrder(byte[] sendBytes, int trytime) {
        if(trytime <= 0) {
            trytime = 30;
        }

        byte[] bytes = null;
        if(sendBytes != null) {
            DCCharUtils.showLogD(TAG, "sendBytes::" + DCCharUtils.showResult16Str(sendBytes));
        } else {
            DCCharUtils.showLogE(TAG, "sendBytes is null...");
        }

        if(!isBLE) {
            bytes = connectDevice.sendData(sendBytes, trytime);
        } else {
            bytes = bleConDevice.sendData(sendBytes, trytime);
        }

        if(bytes == null) {
            return null;
        }

        if(bytes.length == 2 && bytes[0] == 48 && bytes[1] == 55) {
            return bytes;
        }
        DCCharUtils.showLogD(TAG, "revBytes::" + DCCharUtils.showResult16Str(bytes));
        bytes = verifyReVBytes(bytes);
        DCCharUtils.showLogD(TAG, "verifyReVBytes>>>revBytes::" + DCCharUtils.showResult16Str(bytes));
        return bytes;
    }

    private int sendOrderStep(String[] order, int step_index) {
        DCCharUtils.showLogW(TAG, "================================================");
        DCCharUtils.showLogW(TAG, "开始发送第 " + (step_index) + " 条指令");
        if(!isConnected) {
            return step_index;
        }
        int len = order.length;
        String str =  order[step_index - 1];
        if(str.length() < 4) {
            return step_index;
        }
        String tag = str.substring(0, 4);
        String tag_value_str = str.substring(4);
        dealSSC();
        byte[] tag_ar = DCCharUtils.hexString2ByteArray(tag);
        byte[] tag_value_bytes = DCCharUtils.hexString2ByteArray(tag_value_str);
        sendMsg = DCPackageOrder.getLRCSendOrder('L', 'K', '/', DCCharUtils.byte2char(tag_ar[0]), DCCharUtils.byte2char(tag_ar[1]), orderSSC, tag_value_bytes, (char)3);
        byte[] revBytes = sendOrder(sendMsg, 0);
        DCCharUtils.showLogD(TAG, "发送第 " + step_index + " 条指令结果>>>revBytes::" + DCCharUtils.showResult16Str(revBytes));
        if(praseRes2Bool(revBytes, DCCharUtils.byte2char(tag_ar[0]), DCCharUtils.byte2char(tag_ar[1]))) {
            DCCharUtils.showLogI(TAG, "发送第 " + step_index + " 条指令成功...");
            step_index++;
            if(step_index == len + 1) {
                return 0;
            }
            return sendOrderStep(order, step_index);
        } else {
            DCCharUtils.showLogE(TAG, "发送第" + step_index + "条指令接收数据错误...");
            return step_index;
        }
    }

    private int sendOrder_onlySend(byte[] sendBytes, int trytime) {
        int sendCount = 0;
        if(trytime <= 0) {
            trytime = 30;
        }

        if(sendBytes != null) {
            DCCharUtils.showLogD(TAG, "sendOrder_onlySend::endBytes::" + DCCharUtils.showResult16Str(sendBytes));
        } else {
            DCCharUtils.showLogE(TAG, "sendBytes is null...");
        }

        sendCount = connectDevice.sendData_onlySend(sendBytes, trytime);
        return sendCount;
    }

    private void toastNoDeviceCon() {
        if(!isConnected) {
            blueStateListener.deviceNoConnect();
        }
    }

    private void unRegistReceive() {
        if(isRegist) {
            mContext.unregisterReceiver(mReceiver);
        }
    }

    private byte[] verifyReVBytes(byte[] revBytes) {
        if(revBytes == null || revBytes.length < 4) {
            return null;
        }
        byte len_h = revBytes[2];
        byte len_l = revBytes[3];
        DCCharUtils.showLogD(TAG, "lenH::" + (int) DCCharUtils.byte2char(len_h) + ">>>lenL::" + (int) DCCharUtils.byte2char(len_l));
        int len = (DCCharUtils.byte2char(len_h) << 8) + DCCharUtils.byte2char(len_l);
        DCCharUtils.showLogD(TAG, "dataLen::" + len);
        if(len + 6 > revBytes.length) {
            DCCharUtils.showLogD(TAG, "dataLen::" + len + ">>>revLen::" + revBytes.length);
            return null;
        }
        byte[] cmdBytes = new byte[len + 4];
        System.arraycopy(revBytes, 2, cmdBytes, 0, cmdBytes.length);
        if(!DCCharUtils.checkOutStr_XOR(new String(DCCharUtils.ByteToCharArray(cmdBytes)))) {
            DCCharUtils.showLogD(TAG, "LRC 校验失败...");
            return null;
        }

        byte[] tlv = new byte[len];
        System.arraycopy(revBytes, 4, tlv, 0, tlv.length);
        return tlv;
    }

    private boolean writeDeviceInfo(String[] deviceInfo) {
        DCCharUtils.showLogD(TAG, "writeDeviceInfo...");
        if(deviceInfo.length != 11) {
            return false;
        }
        dealSSC();
        String initProvision = deviceInfo[0];
        String initSecurity = deviceInfo[1];
        String encryKey = deviceInfo[2];
        String prodOrigin = deviceInfo[3];
        String prodName = deviceInfo[4];
        String mac = deviceInfo[5];
        String operUser = deviceInfo[6];
        String dateTime = deviceInfo[7];
        String sleepConfig = deviceInfo[8];
        String A4Config = deviceInfo[9];
        String reserve = deviceInfo[10];
        String initProvisionTLV = "";
        String initSecurityTLV = "";
        String encryKeyTLV = "";
        String prodOriginTLV = "";
        String prodNameTLV = "";
        String macTLV = "";
        String operUserTLV = "";
        String dateTimeTLV = "";
        String sleepConfigTLV = "";
        String A4ConfigTLV = "";
        String reserveTLV = "";
        if (null != initProvision && !"".equals(initProvision)) {
            initProvisionTLV = this.packSendTLV("01", initProvision);
        }

        if (null != initSecurity && !"".equals(initSecurity)) {
            initSecurityTLV = this.packSendTLV("02", initSecurity);
        }

        if (null != encryKey && !"".equals(encryKey)) {
            encryKeyTLV = this.packSendTLV("03", encryKey);
        }

        if (null != prodOrigin && !"".equals(prodOrigin)) {
            prodOriginTLV = this.packSendTLV("04", prodOrigin);
        }

        if (null != prodName && !"".equals(prodName)) {
            prodNameTLV = this.packSendTLV("05", prodName);
        }

        if (null != mac && !"".equals(mac)) {
            // 补F至32位
            while (mac.length() < 32) {
                mac += "F";
            }

            macTLV = this.packSendTLV("06", mac);
        }

        if (null != operUser && !"".equals(operUser)) {
            operUserTLV = this.packSendTLV("07", operUser);
        }

        if (null != dateTime && !"".equals(dateTime)) {
            dateTimeTLV = this.packSendTLV("08", dateTime);
        }

        if (null != sleepConfig && !"".equals(sleepConfig)) {
            sleepConfigTLV = this.packSendTLV("09", sleepConfig);
        }

        if (null != A4Config && !"".equals(A4Config)) {
            A4ConfigTLV = this.packSendTLV("0A", A4Config);
        }

        if (null != reserve && !"".equals(reserve)) {
            reserveTLV = this.packSendTLV("0B", reserve);
        }

        String tlvStr = initProvisionTLV + initSecurityTLV + encryKeyTLV + prodOriginTLV + prodNameTLV + macTLV + operUserTLV + dateTimeTLV + sleepConfigTLV + A4ConfigTLV + reserveTLV;
        byte[] apduBytes = DCCharUtils.hexString2ByteArray(tlvStr);
        this.sendMsg = DCPackageOrder.getLRCSendOrder('L', 'K', '/', '\u00f1', '\u0003', this.orderSSC, apduBytes, '\u0003');
        DCCharUtils.showLogD("BlueManager", "sendMsg::" + this.sendMsg);
        byte[] revBytes = this.sendOrder(this.sendMsg, 0);
        DCCharUtils.showLogD("BlueManager", "receiveRes::" + DCCharUtils.showResult16Str(revBytes));
        return this.praseRes2Bool(revBytes, '\u00f1', '\u0003');
    }

    public Map<String, String> calcMac(int algId, byte[] sourceBytes, boolean isnull) {
        DCCharUtils.showLogD(TAG, "calcMac...");
        Map<String, String> errMap = new HashMap();
        long len;
        if(!isConnected) {
            errMap.put("0000", "0004");
            return errMap;
        }
        String dataStr = DCCharUtils.showResult16Str(sourceBytes);
        len = dataStr.length();
        if(len < 20) {
            errMap.put("0000", "0004");
            return errMap;
        }
        dealSSC();

        byte[] apduBytes = DCCharUtils.hexString2ByteArray(packSendTLV("01", dataStr));
        sendMsg = DCPackageOrder.getLRCSendOrder('L', 'K', '/', (char)30, (char)5, orderSSC, apduBytes, (char)3);

        byte[] revBytes = sendOrder(sendMsg, 0);
        DCCharUtils.showLogD(TAG, "receiveRes::" + DCCharUtils.showResult16Str(revBytes));
        if(revBytes == null) {
            errMap.put("0000", "0001");
            return errMap;
        }

        if(revBytes.length == 2 && revBytes[0] == 48 && revBytes[1] == 55) {
            errMap.put("0000", "0002");
            return errMap;
        }

        if(revBytes.length > 5) {
            byte revCode0 = revBytes[4];
            byte revCode1 = revBytes[5];
            if(revCode0 == 48 && revCode1 == 48) {
                errMap.put("0000", "0000");
                byte[] revByte = new byte[revBytes.length - 6];
                System.arraycopy(revBytes, 6, revByte, 0, revByte.length);
                ArrayList<TLVModel> tvlList = DCCharUtils.praseTLVStr(revByte);
                Map<String, String> retMap = list2Map(tvlList, 1);
                errMap.putAll(retMap);
                return errMap;
            }

            if(revCode0 == 48 && revCode1 == 55) {
                errMap.put("0000", "0002");
                return errMap;
            }
        }

        errMap.put("0000", "0001");
        return errMap;
    }

    public boolean cancleTrans() {
        if(!isConnected) {
            return false;
        }
        dealSSC();
        byte[] apduBytes = DCCharUtils.hexString2ByteArray("00");
        sendMsg = DCPackageOrder.getLRCSendOrder('L', 'K', '/', (char)29, (char)8, orderSSC, apduBytes, (char)3);
        byte[] revBytes = sendOrder(sendMsg, 5);
        DCCharUtils.showLogD(TAG, "cancleTrans::receiveRes::" + DCCharUtils.showResult16Str(revBytes));
        return praseRes2Bool(revBytes, (char)29, (char)8);
    }

    public boolean cancleTrans_onlySend() {
        if(!isConnected) {
            return false;
        }
        dealSSC();

        byte[] apduBytes = DCCharUtils.hexString2ByteArray("00");
        sendMsg = DCPackageOrder.getLRCSendOrder('L', 'K', '/', (char)29, (char)8, orderSSC, apduBytes, (char)3);
        int sendCount = sendOrder_onlySend(sendMsg, 0);
        DCCharUtils.showLogD(TAG, "cancleTrans_onlySend::sendCount::" + sendCount);
        return sendCount > 0 ? true : false;
    }

    public Map<String, String> dealPBOCStandTrans(int transType, String transDate, String transAmount, byte[] io_data) {
        DCCharUtils.showLogD(TAG, "dealPBOCStandTrans...");
        Map<String, String> errMap = new HashMap();
        if(!isConnected) {
            errMap.put("0000", "0004");
            return errMap;
        }
        String cur9A = sdf_Tag_9A.format(new Date());
        String cur9F21 = sdf_Tag_9F21.format(new Date());
        String cur9F02 = "";
        String cur9C = "";
        String curDF35 = "";
        if(transType == 4) {
            cur9F02 = "000000000000";
            cur9C = "31";
            curDF35 = "5A9F1E5F345F249F269F279F109F379F36959A9C9F025F2A829F1A9F039F409F349F35849F099F419F33579F219B9F1250";
        } else if(transType == 2) {
            cur9F02 = DCCharUtils.dealMoneyStr(transAmount);
            DCCharUtils.showLogD(TAG, "dealPBOCStandTrans()::v2>>>" + cur9F02);
            cur9C = "00";
            curDF35 = "5A9F1E5F345F249F269F279F109F379F36959A9C9F025F2A829F1A9F039F409F349F35849F099F419F33579F219B9F1250";
        }

        String tag9A = "";
        if(null != cur9A && !"".equals(cur9A)) {
            tag9A = packSendTLV("9A", cur9A);
        }

        String tag9F21 = "";
        if(null != cur9F21 && !"".equals(cur9F21)) {
            tag9F21 = packSendTLV("9F21", cur9F21);
        }

        String tag9F02 = "";
        if(null != cur9F02 && !"".equals(cur9F02)) {
            tag9F02 = packSendTLV("9F02", cur9F02);
        }

        String tag9F03 = packSendTLV("9F03", "000000000000");
        String tag9C = "";
        if(!"".equals(cur9C)) {
            tag9C = packSendTLV("9C", cur9C);
        }

        String tagDF35 = "";
        if(!"".equals(curDF35)) {
            tagDF35 = packSendTLV("DF35", curDF35);
        }

        String tlvStr = tag9A + tag9F21 + tag9F02 + tag9F03 + tag9C + tagDF35;
        DCCharUtils.showLogD(TAG, "tlvStr::" + tlvStr);
        String tag9F37 = DCCharUtils.showResult16Str(io_data);
        String tagTran = packSendTLV("01", tlvStr);
        String val = packSendTLV("02", tag9F37);
        String inStr = tagTran + val;
        byte[] apduBytes = DCCharUtils.hexString2ByteArray(inStr);
        sendMsg = DCPackageOrder.getLRCSendOrder('L', 'K', '/', (char)28, (char)5, orderSSC, apduBytes, (char)3);
        byte[] revBytes = sendOrder(sendMsg, 0);
        DCCharUtils.showLogD(TAG, "receiveRes::" + DCCharUtils.showResult16Str(revBytes));
        if(revBytes == null) {
            errMap.put("0000", "0001");
            return errMap;
        }

        if(revBytes.length == 2 && revBytes[0] == 48 && revBytes[1] == 55) {
            errMap.put("0000", "0002");
            return errMap;
        }

        if(revBytes.length <= 5) {
            errMap.put("0000", "0001");
            return errMap;
        }

        byte revCode0 = revBytes[4];
        byte revCode1 = revBytes[5];
        if(revCode0 == 48 && revCode1 == 48) {
            errMap.put("0000", "0000");
            byte[] revByte = new byte[revBytes.length - 6];
            System.arraycopy(revBytes, 6, revByte, 0, revByte.length);
            ArrayList<TLVModel> tvlList = DCCharUtils.praseTLVStr(revByte);
            if(tvlList != null && tvlList.size() >= 7) {
                String revStr = tvlList.get(2).getValue();
                if(revStr != null && !"".equals(revStr)) {
                    byte[] revBytess = DCCharUtils.hexString2ByteArray(revStr);
                    ArrayList<TLVModel> tagList = DCCharUtils.praseTLVStr(revBytess);
                    Map<String, String> retMap = list2Map(tagList, 2);
                    if(retMap == null) {
                        errMap.put("0000", "0001");
                        return errMap;
                    }

                    String curtag82 = "";
                    String curtag84 = "";
                    String curtag95 = "";
                    String curtag9A = "";
                    String curtag9C = "";
                    String curtag5F2A = "";
                    String curtag9F02 = "";
                    String curtag9F03 = "";
                    String curtag9F10 = "";
                    String curtag9F1A = "";
                    String curtag9F26 = "";
                    String curtag9F27 = "";
                    String curtag9F33 = "";
                    String curtag9F34 = "";
                    String curtag9F35 = "";
                    String curtag9F36 = "";
                    String curtag9F37 = "";
                    String curtag9F74 = "";
                    String curtag9F09 = "";
                    String curtag9F1E = "";
                    String curtag9F41 = "";
                    String tlv55;
                    if(retMap.get("82") != null) {
                        curtag82 = retMap.get("82");
                    }

                    if(retMap.get("84") != null) {
                        curtag84 = retMap.get("84");
                    }

                    if(retMap.get("95") != null) {
                        curtag95 = retMap.get("95");
                    }

                    if(retMap.get("9A") != null) {
                        curtag9A = retMap.get("9A");
                    }

                    if(retMap.get("9C") != null) {
                        curtag9C = retMap.get("9C");
                    }

                    if(retMap.get("5F2A") != null) {
                        curtag5F2A = retMap.get("5F2A");
                    }

                    if(retMap.get("9F02") != null) {
                        curtag9F02 = retMap.get("9F02");
                    }

                    if(retMap.get("9F03") != null) {
                        curtag9F03 = retMap.get("9F03");
                    }

                    if(retMap.get("9F10") != null) {
                        curtag9F10 = retMap.get("9F10");
                    }

                    if(retMap.get("9F1A") != null) {
                        curtag9F1A = retMap.get("9F1A");
                    }

                    if(retMap.get("9F26") != null) {
                        curtag9F26 = retMap.get("9F26");
                    }

                    if(retMap.get("9F27") != null) {
                        curtag9F27 = retMap.get("9F27");
                    }

                    if(retMap.get("9F33") != null) {
                        curtag9F33 = retMap.get("9F33");
                    }

                    if(retMap.get("9F34") != null) {
                        curtag9F34 = retMap.get("9F34");
                    }

                    if(retMap.get("9F35") != null) {
                        curtag9F35 = retMap.get("9F35");
                    }

                    if(retMap.get("9F36") != null) {
                        curtag9F36 = retMap.get("9F36");
                    }

                    if(retMap.get("9F37") != null) {
                        curtag9F37 = retMap.get("9F37");
                    }

                    if(retMap.get("9F74") != null) {
                        curtag9F74 = retMap.get("9F74");
                    }

                    if(retMap.get("9F09") != null) {
                        curtag9F09 = retMap.get("9F09");
                    }

                    if(retMap.get("9F1E") != null) {
                        curtag9F1E = retMap.get("9F1E");
                    }

                    if(retMap.get("9F41") != null) {
                        curtag9F41 = retMap.get("9F41");
                    }

                    String tag55Str;
                    if(transType == 4) {
                        tag55Str = pack55PartTlv("9F33", curtag9F33) + pack55PartTlv("95", curtag95) + pack55PartTlv("9F1A", curtag9F1A) + pack55PartTlv("9A", curtag9A) + pack55PartTlv("9F37", curtag9F37) + pack55PartTlv("82", curtag82) + pack55PartTlv("9F36", curtag9F36) + pack55PartTlv("9F26", curtag9F26) + pack55PartTlv("9F10", curtag9F10) + pack55PartTlv("9C", curtag9C) + pack55PartTlv("9F02", curtag9F02) + pack55PartTlv("5F2A", curtag5F2A) + pack55PartTlv("9F03", curtag9F03) + pack55PartTlv("9F34", curtag9F34) + pack55PartTlv("9F27", curtag9F27) + pack55PartTlv("84", curtag84) + pack55PartTlv("9F74", curtag9F74);
                    } else if(transType == 2) {
                        tag55Str = pack55PartTlv("9F26", curtag9F26) + pack55PartTlv("9F27", curtag9F27) + pack55PartTlv("9F10", curtag9F10) + pack55PartTlv("9F37", curtag9F37) + pack55PartTlv("9F36", curtag9F36) + pack55PartTlv("95", curtag95) + pack55PartTlv("9A", curtag9A) + pack55PartTlv("9C", curtag9C) + pack55PartTlv("9F02", curtag9F02) + pack55PartTlv("5F2A", curtag5F2A) + pack55PartTlv("82", curtag82) + pack55PartTlv("9F1A", curtag9F1A) + pack55PartTlv("9F03", curtag9F03) + pack55PartTlv("9F33", curtag9F33) + pack55PartTlv("9F34", curtag9F34) + pack55PartTlv("9F35", curtag9F35) + pack55PartTlv("9F1E", curtag9F1E) + pack55PartTlv("84", curtag84) + pack55PartTlv("9F09", curtag9F09) + pack55PartTlv("9F41", curtag9F41);
                    } else if(transType == 3) {
                        tag55Str = pack55PartTlv("9F33", curtag9F33) + pack55PartTlv("95", curtag95) + pack55PartTlv("9F1A", curtag9F1A) + pack55PartTlv("9A", curtag9A) + pack55PartTlv("9F37", curtag9F37) + pack55PartTlv("82", curtag82) + pack55PartTlv("9F36", curtag9F36) + pack55PartTlv("9F26", curtag9F26) + pack55PartTlv("9F10", curtag9F10) + pack55PartTlv("9C", curtag9C) + pack55PartTlv("9F02", curtag9F02) + pack55PartTlv("5F2A", curtag5F2A) + pack55PartTlv("9F03", curtag9F03) + pack55PartTlv("9F34", curtag9F34) + pack55PartTlv("9F27", curtag9F27) + pack55PartTlv("84", curtag84) + pack55PartTlv("9F74", curtag9F74);
                    } else {
                        tag55Str = "";
                    }

                    retMap.put("55", tag55Str);
                    tlv55 = tvlList.get(1).getValue();//UN
                    retMap.put("random", tlv55);
                    tlv55 = tvlList.get(0).getValue();//加密卡号
                    retMap.put("encData", tlv55);
                    tlv55 = tvlList.get(3).getValue();//持卡人姓名
                    retMap.put("cardOwnerName", tlv55);
                    tlv55 = tvlList.get(4).getValue();//有效期
                    retMap.put("expiredDate", tlv55);
                    tlv55 = tvlList.get(5).getValue();//加密二磁道
                    retMap.put("twoMTEncData", tlv55);
                    tlv55 = tvlList.get(6).getValue();//卡序列号，去掉F
                    tlv55 = tlv55.replaceAll("F", "");
                    retMap.put("cardSN", tlv55);
                    errMap.putAll(retMap);
                    return errMap;
                } else {
                    errMap.put("0000", "0001");
                    return errMap;
                }
            } else {
                errMap.put("0000", "0001");
                return errMap;
            }
        } else if(revCode0 == 48 && revCode1 == 55) {
            errMap.put("0000", "0002");
            return errMap;
        } else if(revCode0 == 48 && revCode1 == 50) {
            errMap.put("0000", "0003");
            return errMap;
        } else if(revCode0 == 48 && revCode1 == 54) {
            errMap.put("0000", "0003");
            return errMap;
        } else {
            errMap.put("0000", "0001");
            return errMap;
        }
    }

    public Map<String, String> dealPBOCStandTrans_RFCard(int transType, String transDate, String transAmount, byte[] io_data) {
        DCCharUtils.showLogD(TAG, "dealPBOCStandTrans...");
        Map<String, String> errMap = new HashMap();
        if(!isConnected) {
            errMap.put("0000", "0004");
            return errMap;
        }
        String cur9A = sdf_Tag_9A.format(new Date());
        String cur9F21 = sdf_Tag_9F21.format(new Date());
        String cur9F02 = "";
        String cur9C = "";
        String curDF35 = "";
        if(transType == 4) {
            cur9F02 = "000000000000";
            cur9C = "31";
            curDF35 = "9F069F269F279F109F379F36959A9C9F025F2A829F1A9F039F339F749F349F359F1E849F099F419F635F345A575F249F219F409B9F12509F39";
        } else if(transType == 2) {
            cur9F02 = DCCharUtils.dealMoneyStr(transAmount);
            DCCharUtils.showLogD(TAG, "dealPBOCStandTrans()::v2>>>" + cur9F02);
            cur9C = "00";
            curDF35 = "9F069F269F279F109F379F36959A9C9F025F2A829F1A9F039F339F749F349F359F1E849F099F419F635F345A575F249F219F409B9F12509F39";
        }

        String tag9A = "";
        if(null != cur9A && !"".equals(cur9A)) {
            tag9A = packSendTLV("9A", cur9A);
        }

        String tag9F21 = "";
        if(null != cur9F21 && !"".equals(cur9F21)) {
            tag9F21 = packSendTLV("9F21", cur9F21);
        }

        String tag9F02 = "";
        if(null != cur9F02 && !"".equals(cur9F02)) {
            tag9F02 = packSendTLV("9F02", cur9F02);
        }

        String tag9F03 = packSendTLV("9F03", "000000000000");
        String tag9C = "";
        if(!"".equals(cur9C)) {
            tag9C = packSendTLV("9C", cur9C);
        }

        String tagDF35 = "";
        if(!"".equals(curDF35)) {
            tagDF35 = packSendTLV("DF35", curDF35);
        }

        String tlvStr = tag9A + tag9F21 + tag9F02 + tag9F03 + tag9C + tagDF35;
        DCCharUtils.showLogD(TAG, "tlvStr::" + tlvStr);
        String tag9F37 = DCCharUtils.showResult16Str(io_data);
        String tagTran = packSendTLV("01", tlvStr);
        String val = packSendTLV("02", tag9F37);
        String inStr = tagTran + val;
        byte[] apduBytes = DCCharUtils.hexString2ByteArray(inStr);
        sendMsg = DCPackageOrder.getLRCSendOrder('L', 'K', '/', (char)28, (char)8, orderSSC, apduBytes, (char)3);
        byte[] revBytes = sendOrder(sendMsg, 0);
        DCCharUtils.showLogD(TAG, "receiveRes::" + DCCharUtils.showResult16Str(revBytes));
        if(revBytes == null) {
            errMap.put("0000", "0001");
            return errMap;
        }

        if(revBytes.length == 2 && revBytes[0] == 48 && revBytes[1] == 55) {
            errMap.put("0000", "0002");
            return errMap;
        }

        if(revBytes.length <= 5) {
            errMap.put("0000", "0001");
            return errMap;
        }

        byte revCode0 = revBytes[4];
        byte revCode1 = revBytes[5];
        if(revCode0 == 48 && revCode1 == 48) {
            errMap.put("0000", "0000");
            byte[] revByte = new byte[revBytes.length - 6];
            System.arraycopy(revBytes, 6, revByte, 0, revByte.length);
            ArrayList<TLVModel> tvlList = DCCharUtils.praseTLVStr(revByte);
            if(tvlList != null && tvlList.size() >= 7) {
                String revStr = tvlList.get(2).getValue();
                if(revStr != null && !"".equals(revStr)) {
                    byte[] revBytess = DCCharUtils.hexString2ByteArray(revStr);
                    ArrayList<TLVModel> tagList = DCCharUtils.praseTLVStr(revBytess);
                    Map<String, String> retMap = list2Map(tagList, 2);
                    if(retMap == null) {
                        errMap.put("0000", "0001");
                        return errMap;
                    }

                    String curtag82 = "";
                    String curtag84 = "";
                    String curtag95 = "";
                    String curtag9A = "";
                    String curtag9C = "";
                    String curtag5F2A = "";
                    String curtag9F02 = "";
                    String curtag9F03 = "";
                    String curtag9F10 = "";
                    String curtag9F1A = "";
                    String curtag9F26 = "";
                    String curtag9F27 = "";
                    String curtag9F33 = "";
                    String curtag9F34 = "";
                    String curtag9F35 = "";
                    String curtag9F36 = "";
                    String curtag9F37 = "";
                    String curtag9F74 = "";
                    String curtag9F09 = "";
                    String curtag9F1E = "";
                    String curtag9F41 = "";
                    String tlv55;
                    if(retMap.get("82") != null) {
                        curtag82 = retMap.get("82");
                    }

                    if(retMap.get("84") != null) {
                        curtag84 = retMap.get("84");
                    }

                    if(retMap.get("95") != null) {
                        curtag95 = retMap.get("95");
                    }

                    if(retMap.get("9A") != null) {
                        curtag9A = retMap.get("9A");
                    }

                    if(retMap.get("9C") != null) {
                        curtag9C = retMap.get("9C");
                    }

                    if(retMap.get("5F2A") != null) {
                        curtag5F2A = retMap.get("5F2A");
                    }

                    if(retMap.get("9F02") != null) {
                        curtag9F02 = retMap.get("9F02");
                    }

                    if(retMap.get("9F03") != null) {
                        curtag9F03 = retMap.get("9F03");
                    }

                    if(retMap.get("9F10") != null) {
                        curtag9F10 = retMap.get("9F10");
                    }

                    if(retMap.get("9F1A") != null) {
                        curtag9F1A = retMap.get("9F1A");
                    }

                    if(retMap.get("9F26") != null) {
                        curtag9F26 = retMap.get("9F26");
                    }

                    if(retMap.get("9F27") != null) {
                        curtag9F27 = retMap.get("9F27");
                    }

                    if(retMap.get("9F33") != null) {
                        curtag9F33 = retMap.get("9F33");
                    }

                    if(retMap.get("9F34") != null) {
                        curtag9F34 = retMap.get("9F34");
                    }

                    if(retMap.get("9F35") != null) {
                        curtag9F35 = retMap.get("9F35");
                    }

                    if(retMap.get("9F36") != null) {
                        curtag9F36 = retMap.get("9F36");
                    }

                    if(retMap.get("9F37") != null) {
                        curtag9F37 = retMap.get("9F37");
                    }

                    if(retMap.get("9F74") != null) {
                        curtag9F74 = retMap.get("9F74");
                    }

                    if(retMap.get("9F09") != null) {
                        curtag9F09 = retMap.get("9F09");
                    }

                    if(retMap.get("9F1E") != null) {
                        curtag9F1E = retMap.get("9F1E");
                    }

                    if(retMap.get("9F41") != null) {
                        curtag9F41 = retMap.get("9F41");
                    }

                    String tag55Str;
                    if(transType == 4) {
                        tag55Str = pack55PartTlv("9F33", curtag9F33) + pack55PartTlv("95", curtag95) + pack55PartTlv("9F1A", curtag9F1A) + pack55PartTlv("9A", curtag9A) + pack55PartTlv("9F37", curtag9F37) + pack55PartTlv("82", curtag82) + pack55PartTlv("9F36", curtag9F36) + pack55PartTlv("9F26", curtag9F26) + pack55PartTlv("9F10", curtag9F10) + pack55PartTlv("9C", curtag9C) + pack55PartTlv("9F02", curtag9F02) + pack55PartTlv("5F2A", curtag5F2A) + pack55PartTlv("9F03", curtag9F03) + pack55PartTlv("9F34", curtag9F34) + pack55PartTlv("9F27", curtag9F27) + pack55PartTlv("84", curtag84) + pack55PartTlv("9F74", curtag9F74);
                    } else if(transType == 2) {
                        tag55Str = pack55PartTlv("9F26", curtag9F26) + pack55PartTlv("9F27", curtag9F27) + pack55PartTlv("9F10", curtag9F10) + pack55PartTlv("9F37", curtag9F37) + pack55PartTlv("9F36", curtag9F36) + pack55PartTlv("95", curtag95) + pack55PartTlv("9A", curtag9A) + pack55PartTlv("9C", curtag9C) + pack55PartTlv("9F02", curtag9F02) + pack55PartTlv("5F2A", curtag5F2A) + pack55PartTlv("82", curtag82) + pack55PartTlv("9F1A", curtag9F1A) + pack55PartTlv("9F03", curtag9F03) + pack55PartTlv("9F33", curtag9F33) + pack55PartTlv("9F34", curtag9F34) + pack55PartTlv("9F35", curtag9F35) + pack55PartTlv("9F1E", curtag9F1E) + pack55PartTlv("84", curtag84) + pack55PartTlv("9F09", curtag9F09) + pack55PartTlv("9F41", curtag9F41);
                    } else if(transType == 3) {
                        tag55Str = pack55PartTlv("9F33", curtag9F33) + pack55PartTlv("95", curtag95) + pack55PartTlv("9F1A", curtag9F1A) + pack55PartTlv("9A", curtag9A) + pack55PartTlv("9F37", curtag9F37) + pack55PartTlv("82", curtag82) + pack55PartTlv("9F36", curtag9F36) + pack55PartTlv("9F26", curtag9F26) + pack55PartTlv("9F10", curtag9F10) + pack55PartTlv("9C", curtag9C) + pack55PartTlv("9F02", curtag9F02) + pack55PartTlv("5F2A", curtag5F2A) + pack55PartTlv("9F03", curtag9F03) + pack55PartTlv("9F34", curtag9F34) + pack55PartTlv("9F27", curtag9F27) + pack55PartTlv("84", curtag84) + pack55PartTlv("9F74", curtag9F74);
                    } else {
                        tag55Str = "";
                    }

                    retMap.put("55", tag55Str);
                    tlv55 = tvlList.get(1).getValue();//UN
                    retMap.put("random", tlv55);
                    tlv55 = tvlList.get(0).getValue();//加密卡号
                    retMap.put("encData", tlv55);
                    tlv55 = tvlList.get(3).getValue();//持卡人姓名
                    retMap.put("cardOwnerName", tlv55);
                    tlv55 = tvlList.get(4).getValue();//有效期
                    retMap.put("expiredDate", tlv55);
                    tlv55 = tvlList.get(5).getValue();//加密二磁道
                    retMap.put("twoMTEncData", tlv55);
                    tlv55 = tvlList.get(6).getValue();//卡序列号，去掉F
                    tlv55 = tlv55.replaceAll("F", "");
                    retMap.put("cardSN", tlv55);
                    errMap.putAll(retMap);
                    return errMap;
                } else {
                    errMap.put("0000", "0001");
                    return errMap;
                }
            } else {
                errMap.put("0000", "0001");
                return errMap;
            }
        } else if(revCode0 == 48 && revCode1 == 55) {
            errMap.put("0000", "0002");
            return errMap;
        } else if(revCode0 == 48 && revCode1 == 50) {
            errMap.put("0000", "0003");
            return errMap;
        } else if(revCode0 == 48 && revCode1 == 54) {
            errMap.put("0000", "0003");
            return errMap;
        } else {
            errMap.put("0000", "0001");
            return errMap;
        }
    }

    public Map<String, String> dealPBOCStandTrans_Two(byte[] field55Data, String tlvData) {
        DCCharUtils.showLogD(TAG, "dealPBOCStandTrans_Two...");
        Map<String, String> errMap = new HashMap();
        if(!isConnected) {
            errMap.put("0000", "0004");
            return errMap;
        }
        if(field55Data == null && tlvData.compareTo("") == 0) {
            sendMsg = DCPackageOrder.getLRCSendOrder('L', 'K', '/', (char)28, (char)6, orderSSC, null, (char)3);
        } else {
            DCCharUtils.showLogD(TAG, "tlvStr::" + tlvData);
            byte[] apduBytes = DCCharUtils.hexString2ByteArray(packSendTLV("01", tlvData));
            sendMsg = DCPackageOrder.getLRCSendOrder('L', 'K', '/', (char)28, (char)6, orderSSC, apduBytes, (char)3);
        }
        byte[] revBytes = sendOrder(sendMsg, 0);
        DCCharUtils.showLogD(TAG, "receiveRes::" + DCCharUtils.showResult16Str(revBytes));
        if(revBytes == null) {
            errMap.put("0000", "0001");
            return errMap;
        }

        if(revBytes.length == 2 && revBytes[0] == 48 && revBytes[1] == 55) {
            errMap.put("0000", "0002");
            return errMap;
        }

        if(revBytes.length > 5) {
            byte revCode0 = revBytes[4];
            byte revCode1 = revBytes[5];
            if(revCode0 == 48 && revCode1 == 48) {
                errMap.put("0000", "0000");
                byte[] revByte = new byte[revBytes.length - 6];
                System.arraycopy(revBytes, 6, revByte, 0, revByte.length);
                ArrayList<TLVModel> tvlList = DCCharUtils.praseTLVStr(revByte);
                if(tvlList == null) {
                    errMap.put("0000", "0001");
                    return errMap;
                }
                String revStr = tvlList.get(0).getValue();
                if(revStr != null && !"".equals(revStr)) {
                    byte[] revBytess = DCCharUtils.hexString2ByteArray(revStr);
                    tvlList = DCCharUtils.praseTLVStr(revBytess);
                    Map<String, String> retMap = list2Map(tvlList, 1);
                    errMap.putAll(retMap);
                    return errMap;
                } else {
                    errMap.put("0000", "0001");
                    return errMap;
                }
            } else if(revCode0 == 48 && revCode1 == 55) {
                errMap.put("0000", "0002");
                return errMap;
            } else {
                errMap.put("0000", "0001");
                return errMap;
            }
        }

        errMap.put("0000", "0001");
        return errMap;
    }

    public Map<String, String> dealReversalTrans(int type) {
        DCCharUtils.showLogD(TAG, "reversalTrans...");
        Map<String, String> errMap = new HashMap();
        if(!isConnected) {
            errMap.put("0000", "0004");
            return errMap;
        }
        String tltype = Integer.toHexString(type);
        if(tltype.length() == 1) {
            tltype = "0" + tltype;
        }

        byte[] apduBytes = DCCharUtils.hexString2ByteArray(packSendTLV("01", tltype));
        sendMsg = DCPackageOrder.getLRCSendOrder('L', 'K', '/', (char)28, (char)9, orderSSC, apduBytes, (char)3);
        byte[] revBytes = sendOrder(sendMsg, 0);
        DCCharUtils.showLogD(TAG, "receiveRes::" + DCCharUtils.showResult16Str(revBytes));
        if(revBytes == null) {
            errMap.put("0000", "0001");
            return errMap;
        }

        if(revBytes.length == 2 && revBytes[0] == 48 && revBytes[1] == 55) {
            errMap.put("0000", "0002");
            return errMap;
        }

        if(revBytes.length > 5) {
            byte revCode0 = revBytes[4];
            byte revCode1 = revBytes[5];
            if(revCode0 == 48 && revCode1 == 48) {
                errMap.put("0000", "0000");
                if(type == 0) {
                    return errMap;//type=0,无需解析
                }

                byte[] revByte = new byte[revBytes.length - 6];
                System.arraycopy(revBytes, 6, revByte, 0, revByte.length);
                ArrayList<TLVModel> tvlList = DCCharUtils.praseTLVStr(revByte);
                if(tvlList == null) {
                    errMap.put("0000", "0001");
                    return errMap;
                }
                String revStr = tvlList.get(0).getValue();
                if(revStr != null && !"".equals(revStr)) {
                    byte[] revBytess = DCCharUtils.hexString2ByteArray(revStr);
                    tvlList = DCCharUtils.praseTLVStr(revBytess);
                    Map<String, String> retMap = list2Map(tvlList, 1);
                    errMap.putAll(retMap);
                    return errMap;
                } else {
                    errMap.put("0000", "0001");
                    return errMap;
                }
            } else if(revCode0 == 48 && revCode1 == 55) {
                errMap.put("0000", "0002");
                return errMap;
            } else {
                errMap.put("0000", "0001");
                return errMap;
            }
        }

        errMap.put("0000", "0001");
        return errMap;
    }

    public boolean deleteInitData() {
        DCCharUtils.showLogD(TAG, "deleteInitData...");
        if(!isConnected) {
            return false;
        }
        dealSSC();
        sendMsg = DCPackageOrder.getLRCSendOrder('L', 'K', '/', (char)28, (char)26, orderSSC, null, (char)3);
        byte[] revBytes = sendOrder(sendMsg, 0);
        DCCharUtils.showLogD(TAG, "receiveRes::" + revBytes);
        return praseRes2Bool(revBytes, (char)28, (char)26);
    }

    public boolean disconnectDevice() {
        toastNoDeviceCon();
        if(!isConnected) {
            return true;
        }
        if(!isBLE) {
            return connectDevice.disconnectDevice();
        } else {
            if(conDevice == null) {
                return true;
            }
            bleConDevice.disConnect(conDevice.getAddress());
            return true;
        }
    }

    public Map<String, String> get1F01() {
        DCCharUtils.showLogD(TAG, "get1F01...");
        Map<String, String> errMap = new HashMap();
        if(!isConnected) {
            errMap.put("0000", "0004");
            return errMap;
        }
        dealSSC();
        sendMsg = DCPackageOrder.getLRCSendOrder('L', 'K', '/', (char)31, (char)1, orderSSC, null, (char)3);
        DCCharUtils.showLogD(TAG, "sendMsg::" + DCCharUtils.showResult16Str(sendMsg));
        byte[] revBytes = sendOrder(sendMsg, 0);
        DCCharUtils.showLogD(TAG, "receiveRes::" + DCCharUtils.showResult16Str(revBytes));
        boolean itemp = checkData(errMap, revBytes, (char)31, (char)1);
        if(itemp) {
            return errMap;
        }

        if(revBytes.length > 5) {
            byte resCode0 = revBytes[4];
            byte resCode1 = revBytes[5];
            if(resCode0 == 48 && resCode1 == 48) {
                errMap.put("0000", "0000");
                byte[] revByte = new byte[revBytes.length - 6];
                System.arraycopy(revBytes, 6, revByte, 0, revByte.length);
                ArrayList<TLVModel> tvlList = DCCharUtils.praseTLVStr(revByte);
                Map<String, String> retMap = list2Map(tvlList, 2);
                String str01 = retMap.get("01");
                str01 = Global.asciiStrToStr(str01);
                retMap.put("01", str01);
                String str04 = retMap.get("04");
                retMap.put("04", str04);
                errMap.putAll(retMap);
                return errMap;
            }
        }

        errMap.put("0000", "0001");
        return errMap;
    }

    public Map<String, String> get1F02(long prodOrigin, long prodName, String mac, String enterUser, String datetime) {
        DCCharUtils.showLogD(TAG, "getDeviceInfo...");
        Map<String, String> errMap = new HashMap();
        if(!isConnected) {
            errMap.put("0000", "0004");
            return errMap;
        }
        String prodOriginStr = Global.longToHexString(prodOrigin, 8);
        String prodNameStr = Global.longToHexString(prodName, 8);
        String tag01 = prodOriginStr + prodNameStr;
        tag01 = packSendTLV("01", tag01);
        String tag02 = packSendTLV("02", mac);
        String tag03 = packSendTLV("03", enterUser);
        String tag04 = packSendTLV("04", datetime);
        String inStr = tag01 + tag02 + tag03 + tag04;
        byte[] apduBytes = DCCharUtils.hexString2ByteArray(inStr);
        dealSSC();
        sendMsg = DCPackageOrder.getLRCSendOrder('L', 'K', '/', (char)31, (char)2, orderSSC, apduBytes, (char)3);
        DCCharUtils.showLogD(TAG, "sendMsg::" + DCCharUtils.showResult16Str(sendMsg));
        byte[] revBytes = sendOrder(sendMsg, 0);
        boolean itemp = checkData(errMap, revBytes, (char)31, (char)2);
        if(itemp) {
            return errMap;
        }

        if(revBytes.length > 5) {
            byte resCode0 = revBytes[4];
            byte resCode1 = revBytes[5];
            if(resCode0 == 48 && resCode1 == 48) {
                errMap.put("0000", "0000");
                return errMap;
            }
        }

        errMap.put("0000", "0001");
        return errMap;
    }

    public Map<String, String> get59() {
        DCCharUtils.showLogD(TAG, "get59...");
        Map<String, String> errMap = new HashMap();
        if(!isConnected) {
            errMap.put("0000", "0004");
            return errMap;
        }
        dealSSC();
        sendMsg = DCPackageOrder.getLRCSendOrder('L', 'K', '/', (char)128, (char)33, orderSSC, null, (char)3);
        byte[] revBytes = sendOrder(sendMsg, 0);
        DCCharUtils.showLogD(TAG, "receiveRes::" + DCCharUtils.showResult16Str(revBytes));
        boolean itemp = checkData(errMap, revBytes, (char)128, (char)33);
        if(itemp) {
            return errMap;
        } else {
            if(revBytes.length > 5) {
                byte resCode0 = revBytes[4];
                byte resCode1 = revBytes[5];
                if(resCode0 == 48 && resCode1 == 48) {
                    errMap.put("0000", "0000");
                    byte[] revByte = new byte[revBytes.length - 6];
                    System.arraycopy(revBytes, 6, revByte, 0, revByte.length);
                    Map<String, String> retMap = list2Map(DCCharUtils.praseTLVStr(revByte), 2);
                    if(retMap == null) {
                        errMap.put("0000", "0001");
                        return errMap;
                    }

                    errMap.putAll(retMap);
                    return errMap;
                }
            }

            errMap.put("0000", "0001");
            return errMap;
        }
    }

    public DcBleDevice getConnectedDevice() {
        if(isConnected) {
            return conDevice;
        }
        return null;
    }

    public Map<String, String> getDeviceInfo() {
        DCCharUtils.showLogD(TAG, "getDeviceInfo...");
        Map<String, String> errMap = new HashMap();
        if(!isConnected) {
            errMap.put("0000", "0004");
            return errMap;
        }
        dealSSC();
        sendMsg = DCPackageOrder.getLRCSendOrder('L', 'K', '/', (char)241, (char)1, orderSSC, null, (char)3);
        DCCharUtils.showLogD(TAG, "sendMsg::" + DCCharUtils.showResult16Str(sendMsg));
        byte[] revBytes = sendOrder(sendMsg, 0);
        DCCharUtils.showLogD(TAG, "receiveRes::" + DCCharUtils.showResult16Str(revBytes));
        if(revBytes == null) {
            errMap.put("0000", "0001");
            return errMap;
        }

        if(revBytes.length == 2 && revBytes[0] == 48 && revBytes[1] == 55) {
            errMap.put("0000", "0002");
            return errMap;
        }

        if(revBytes.length > 5) {
            byte resCode0 = revBytes[4];
            byte resCode1 = revBytes[5];
            if(resCode0 == 48 && resCode1 == 48) {
                errMap.put("0000", "0000");
                byte[] revByte = new byte[revBytes.length - 6];
                System.arraycopy(revBytes, 6, revByte, 0, revByte.length);
                Map<String, String> retMap = list2Map(DCCharUtils.praseTLVStr(revByte), 1);
                String str06 = retMap.get("06") == null ? "" : retMap.get("06");
                int len = str06.length();
                StringBuffer sb = new StringBuffer();
                for(int i = 0; i < len; i++) {
                    char chr = str06.charAt(i);
                    if(chr != '\u00ff') {
                        sb.append("" + chr);
                    }
                }

                str06 = sb.toString();
                retMap.put("06", str06);
                errMap.putAll(retMap);
                return errMap;
            }

            if(resCode0 == 48 && resCode1 == 55) {
                errMap.put("0000", "0002");
                return errMap;
            }
        }

        errMap.put("0000", "0001");
        return errMap;
    }

    public List<DcBleDevice> getDeviceList() {
        return devices;
    }

    public Map<String, String> getICCardNum() {
        DCCharUtils.showLogD(TAG, "getICCardNum...");
        Map<String, String> errMap = new HashMap();
        if(!isConnected) {
            errMap.put("0000", "0004");
            return errMap;
        }
        dealSSC();
        sendMsg = DCPackageOrder.getLRCSendOrder('L', 'K', '/', (char)28, (char)90, orderSSC, null, (char)3);
        byte[] revBytes = sendOrder(sendMsg, 0);
        DCCharUtils.showLogD(TAG, "receiveRes::" + DCCharUtils.showResult16Str(revBytes));
        if(revBytes == null) {
            errMap.put("0000", "0001");
            return errMap;
        }

        if(revBytes.length == 2 && revBytes[0] == 48 && revBytes[1] == 55) {
            errMap.put("0000", "0002");
            return errMap;
        }

        if(revBytes.length > 5) {
            byte resCode0 = revBytes[4];
            byte resCode1 = revBytes[5];
            if(resCode0 == 48 && resCode1 == 48) {
                errMap.put("0000", "0000");
                byte[] revByte = new byte[revBytes.length - 6];
                System.arraycopy(revBytes, 6, revByte, 0, revByte.length);
                ArrayList<TLVModel> tvlList = DCCharUtils.praseTLVStr(revByte);
                if(tvlList == null) {
                    errMap.put("0000", "0001");
                    return errMap;
                }
                String revStr = tvlList.get(0).getValue();
                if(revStr != null && !"".equals(revStr)) {
                    byte[] revBytess = DCCharUtils.hexString2ByteArray(revStr);
                    tvlList = DCCharUtils.praseTLVStr(revBytess);
                    Map<String, String> retMap = list2Map(tvlList, 2);
                    errMap.putAll(retMap);
                    return errMap;
                } else {
                    errMap.put("0000", "0001");
                    return errMap;
                }
            } else if(resCode0 == 48 && resCode1 == 55) {
                errMap.put("0000", "0002");
                return errMap;
            } else if(resCode0 == 48 && resCode1 == 50) {
                errMap.put("0000", "0003");
                return errMap;
            } else {
                errMap.put("0000", "0001");
                return errMap;
            }
        }

        errMap.put("0000", "0001");
        return errMap;
    }

    public Map<String, String> getPINInputState() {
        DCCharUtils.showLogD(TAG, "getPINInputState...");
        Map<String, String> errMap = new HashMap();
        if(!isConnected) {
            errMap.put("0000", "0004");
            return errMap;
        }

        String cur9A = sdf_Tag_9A.format(new Date());
        String cur9F21 = sdf_Tag_9F21.format(new Date());
        String tag9A = "";
        if(null != cur9A && !"".equals(cur9A)) {
            tag9A = packSendTLV("9A", cur9A);
        }

        String tag9F21 = "";
        if(null != cur9F21 && !"".equals(cur9F21)) {
            tag9F21 = packSendTLV("9F21", cur9F21);
        }

        String tag9F02 = packSendTLV("9F02", "000000000000");
        String tag9F03 = packSendTLV("9F03", "000000000000");
        String tag9C = packSendTLV("9C", "31");
        String tagDF7C = packSendTLV("DF7C", "01");
        String tagDF70 = packSendTLV("DF70", "00");
        String tagDF71 = packSendTLV("DF71", "06");
        String tagDF72 = packSendTLV("DF72", "01");
        String tagDF73 = packSendTLV("DF73", "00");
        String tagDF74 = "";
        String tagDF35 = packSendTLV("DF35", "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F24995F34");
        String tlvStr = tag9A + tag9F21 + tag9F02 + tag9F03 + tag9C + tagDF7C + tagDF70 + tagDF71 + tagDF72 + tagDF73 + tagDF74 + tagDF35;
        DCCharUtils.showLogD(TAG, "tlvStr::" + tlvStr);

        byte[] apduBytes = DCCharUtils.hexString2ByteArray(packSendTLV("01", tlvStr));
        sendMsg = DCPackageOrder.getLRCSendOrder('L', 'K', '/', (char)28, (char)0, orderSSC, apduBytes, (char)3);
        byte[] revBytes = sendOrder(sendMsg, 0);
        DCCharUtils.showLogD(TAG, "receiveRes::" + DCCharUtils.showResult16Str(revBytes));
        if(revBytes == null) {
            errMap.put("0000", "0001");
            return errMap;
        }

        if(revBytes.length == 2 && revBytes[0] == 48 && revBytes[1] == 55) {
            errMap.put("0000", "0002");
            return errMap;
        }

        if(revBytes.length > 5) {
            byte resCode0 = revBytes[4];
            byte resCode1 = revBytes[5];
            if(resCode0 == 48 && resCode1 == 48) {
                errMap.put("0000", "0000");
                byte[] revByte = new byte[revBytes.length - 6];
                System.arraycopy(revBytes, 6, revByte, 0, revByte.length);
                ArrayList<TLVModel> tvlList = DCCharUtils.praseTLVStr(revByte);
                if(tvlList == null) {
                    errMap.put("0000", "0001");
                    return errMap;
                }
                String revStr = tvlList.get(0).getValue();
                if(revStr != null && !"".equals(revStr)) {
                    byte[] revBytess = DCCharUtils.hexString2ByteArray(revStr);
                    tvlList = DCCharUtils.praseTLVStr(revBytess);
                    Map<String, String> retMap = list2Map(tvlList, 1);
                    errMap.putAll(retMap);
                    return errMap;
                } else {
                    errMap.put("0000", "0001");
                    return errMap;
                }
            } else if(resCode0 == 48 && resCode1 == 55) {
                errMap.put("0000", "0002");
                return errMap;
            } else if(resCode0 == 48 && resCode1 == 54) {
                errMap.put("0000", "0003");
                return errMap;
            } else {
                errMap.put("0000", "0001");
                return errMap;
            }
        }

        errMap.put("0000", "0001");
        return errMap;
    }

    public Map<String, String> getPinBlock(int workkeyIndex, int returnFlag, int transType, String transAmount) {
        DCCharUtils.showLogD(TAG, "getPinBlock...");
        Map<String, String> errMap = new HashMap();
        if(!isConnected) {
            errMap.put("0000", "0004");
            return errMap;
        }
        dealSSC();
        boolean returnFlags = returnFlag != 1 ? false : true;
        boolean ifnewPass = transType != 2 ? true : false;
        String transAmounts = ifnewPass ? "000000000000" : DCCharUtils.dealMoneyStr(transAmount);
        String tag01 = packSendTLV("01", DCCharUtils.showResult16Str(DCCharUtils.StringToByteArray("" + (char)workkeyIndex)));
        String tag02 = packSendTLV("02", DCCharUtils.showResult16Str(DCCharUtils.StringToByteArray("" + (char)(returnFlags ? 1 : 0))));
        String tag03 = packSendTLV("03", DCCharUtils.showResult16Str(DCCharUtils.StringToByteArray("" + (char)(ifnewPass ? 1 : 0))));
        String tag04 = packSendTLV("04", transAmounts);
        byte[] apduBytes = DCCharUtils.hexString2ByteArray(tag01 + tag02 + tag03 + tag04);
        sendMsg = DCPackageOrder.getLRCSendOrder('L', 'K', '/', (char)30, '!', orderSSC, apduBytes, (char)3);
        byte[] revBytes = sendOrder(sendMsg, 0);
        DCCharUtils.showLogD(TAG, "receiveRes::" + DCCharUtils.showResult16Str(revBytes));
        if(revBytes == null) {
            errMap.put("0000", "0001");
            return errMap;
        }

        if(revBytes.length == 2 && revBytes[0] == 48 && revBytes[1] == 55) {
            errMap.put("0000", "0002");
            return errMap;
        }

        if(revBytes.length > 5) {
            byte resCode0 = revBytes[4];
            byte resCode1 = revBytes[5];
            if(resCode0 == 48 && resCode1 == 48) {
                errMap.put("0000", "0000");
                byte[] revByte = new byte[revBytes.length - 6];
                System.arraycopy(revBytes, 6, revByte, 0, revByte.length);
                ArrayList<TLVModel> tvlList = DCCharUtils.praseTLVStr(revByte);
                if(tvlList == null) {
                    return errMap;
                }

                Map<String, String> retMap = list2Map(tvlList, 2);
                if(retMap == null) {
                    return errMap;
                }

                errMap.putAll(retMap);
                return errMap;
            }

            if(resCode0 == 48 && resCode1 == 55) {
                errMap.put("0000", "0002");
                return errMap;
            }
        }

        errMap.put("0000", "0001");
        return errMap;
    }

    public Map<String, String> getPinBlock(byte[] pan, int workkeyIndex) {
        DCCharUtils.showLogD(TAG, "getPinBlock...");
        Map<String, String> errMap = new HashMap();
        if(!isConnected) {
            errMap.put("0000", "0004");
            return errMap;
        }
        dealSSC();
        String panStr = DCCharUtils.showResult16Str(pan);
        String tag01 = packSendTLV("01", panStr);
        String tag02 = packSendTLV("02", DCCharUtils.showResult16Str(DCCharUtils.StringToByteArray("" + (char)workkeyIndex)));
        byte[] apduBytes = DCCharUtils.hexString2ByteArray(tag01 + tag02);
        sendMsg = DCPackageOrder.getLRCSendOrder('L', 'K', '/', (char)26, '!', orderSSC, apduBytes, (char)3);
        byte[] revBytes = sendOrder(sendMsg, 0);
        DCCharUtils.showLogD(TAG, "receiveRes::" + DCCharUtils.showResult16Str(revBytes));
        if(revBytes == null) {
            errMap.put("0000", "0001");
            return errMap;
        }

        if(revBytes.length == 2 && revBytes[0] == 48 && revBytes[1] == 55) {
            errMap.put("0000", "0002");
            return errMap;
        }

        if(revBytes.length > 5) {
            byte resCode0 = revBytes[4];
            byte resCode1 = revBytes[5];
            if(resCode0 == 48 && resCode1 == 48) {
                errMap.put("0000", "0000");
                byte[] revByte = new byte[revBytes.length - 6];
                System.arraycopy(revBytes, 6, revByte, 0, revByte.length);
                Map<String, String> retMap = list2Map(DCCharUtils.praseTLVStr(revByte), 2);
                errMap.putAll(retMap);
                return errMap;
            }

            if(resCode0 == 48 && resCode1 == 55) {
                errMap.put("0000", "0002");
                return errMap;
            }
        }

        errMap.put("0000", "0001");
        return errMap;
    }

    public boolean initDevice(String[] initStep) {
        DCCharUtils.showLogD(TAG, "initDevice...");
		if(!isConnected) {
			return false;
		} else {
			boolean isSuc = false;
			try {
				isSuc = this.writeDeviceInfo(initStep);
				return isSuc;
			} catch (Exception e) {
				e.printStackTrace();
			}

		return false;
		}
	}


    public boolean isConnected() {
        return this.isConnected;
    }

    public boolean loadMainKey(int keyIndex, byte[] encrypKey, byte[] keyCheck) {
        if(!isConnected) {
            return false;
        } else if(encrypKey == null) {
            return false;
        }
        dealSSC();
        String encrypKeyStr = DCCharUtils.showResult16Str(encrypKey);
        String tag01 = packSendTLV("01", encrypKeyStr);
        String tag02 = packSendTLV("02", DCCharUtils.showResult16Str(DCCharUtils.StringToByteArray("" + (char)keyIndex)));
        byte[] apduBytes = DCCharUtils.hexString2ByteArray(tag01 + tag02);
        sendMsg = DCPackageOrder.getLRCSendOrder('L', 'K', '/', (char)30, '\u0003', orderSSC, apduBytes, (char)3);
        byte[] revBytes = sendOrder(sendMsg, 0);
        DCCharUtils.showLogD(TAG, "receiveRes::" + DCCharUtils.showResult16Str(revBytes));
        return praseRes2Bool(revBytes, (char)30, (char)3);
    }

    public boolean loadWorkKey(int keyIndex, byte[] encrypKey, byte[] keyCheck) {
        if(!isConnected) {
            return false;
        } else if(encrypKey == null) {
            return false;
        }
        dealSSC();
        String encrypKeyStr = DCCharUtils.showResult16Str(encrypKey);
        String tag01 = packSendTLV("01", encrypKeyStr);
        byte[] apduBytes = DCCharUtils.hexString2ByteArray(tag01);
        sendMsg = DCPackageOrder.getLRCSendOrder('L', 'K', '/', (char)30, '\u0004', orderSSC, apduBytes, (char)3);
        byte[] revBytes = sendOrder(sendMsg, 0);
        DCCharUtils.showLogD(TAG, "receiveRes::" + DCCharUtils.showResult16Str(revBytes));
        return praseRes2Bool(revBytes, (char)30, (char)4);
    }

    public void onDestroy() {
        unRegistReceive();
        isRegist = false;
        if(isScanning) {
            stopDiscovery();
        } else if(isConnected) {
            disconnectDevice();
        }
        blueManager = null;
    }

    public Map<String, String> pbocTransEnd(int isSucess) {
        DCCharUtils.showLogD(TAG, "pbocTransEnd...");
        Map<String, String> errMap = new HashMap();
        if(!isConnected) {
            errMap.put("0000", "0004");
            return errMap;
        }
        String tlSucess = Integer.toHexString(isSucess);
        if(tlSucess.length() == 1) {
            tlSucess = "0" + tlSucess;
        }
        byte[] apduBytes = DCCharUtils.hexString2ByteArray(packSendTLV("01", tlSucess));
        sendMsg = DCPackageOrder.getLRCSendOrder('L', 'K', '/', (char)28, '\u0007', orderSSC, apduBytes, (char)3);
        byte[] revBytes = sendOrder(sendMsg, 0);
        DCCharUtils.showLogD(TAG, "receiveRes::" + DCCharUtils.showResult16Str(revBytes));
        if(revBytes == null) {
            errMap.put("0000", "0001");
            return errMap;
        }

        if(revBytes.length == 2 && revBytes[0] == 48 && revBytes[1] == 55) {
            errMap.put("0000", "0002");
            return errMap;
        }

        if(revBytes.length > 5) {
            byte resCode0 = revBytes[4];
            byte resCode1 = revBytes[5];
            if(resCode0 == 48 && resCode1 == 48) {
                errMap.put("0000", "0000");
                byte[] revByte = new byte[revBytes.length - 6];
                System.arraycopy(revBytes, 6, revByte, 0, revByte.length);
                Map<String, String> retMap = list2Map(DCCharUtils.praseTLVStr(revByte), 1);
                errMap.putAll(retMap);
                return errMap;
            }

            if(resCode0 == 48 && resCode1 == 55) {
                errMap.put("0000", "0002");
                return errMap;
            }
        }

        errMap.put("0000", "0001");
        return errMap;
    }

    public Map<String, String> readUPCard(byte[] uuidData) {
        DCCharUtils.showLogD(TAG, "readUPCard...");
        Map<String, String> errMap = new HashMap();
        if(!isConnected) {
            errMap.put("0000", "0004");
            return errMap;
        }
        dealSSC();
        String tag01 = packSendTLV("01", "06");
        String tagRamdom = DCCharUtils.showResult16Str(uuidData);
        String tag02 = packSendTLV("02", tagRamdom);
        byte[] apduBytes = DCCharUtils.hexString2ByteArray(tag01 + tag02);
        sendMsg = DCPackageOrder.getLRCSendOrder('L', 'K', '/', (char)209, '\"', orderSSC, apduBytes, (char)3);
        byte[] revBytes = sendOrder(sendMsg, 0);
        DCCharUtils.showLogD(TAG, "receiveRes::" + DCCharUtils.showResult16Str(revBytes));
        if(revBytes == null) {
            errMap.put("0000", "0001");
            return errMap;
        }

        if(revBytes.length == 2 && revBytes[0] == 48 && revBytes[1] == 55) {
            errMap.put("0000", "0002");
            return errMap;
        }

        if(revBytes.length > 5) {
            byte resCode0 = revBytes[4];
            byte resCode1 = revBytes[5];
            if(resCode0 == 48 && resCode1 == 48) {
                errMap.put("0000", "0000");
                byte[] revByte = new byte[revBytes.length - 6];
                System.arraycopy(revBytes, 6, revByte, 0, revByte.length);
                Map<String, String> retMap = list2Map(DCCharUtils.praseTLVStr(revByte), 2);
                errMap.putAll(retMap);
                return errMap;
            }

            if(resCode0 == 48 && resCode1 == 55) {
                errMap.put("0000", "0002");
                return errMap;
            }

            if(resCode0 == 48 && resCode1 == 54) {
                errMap.put("0000", "0003");
                return errMap;
            }

            if(resCode0 == 48 && resCode1 == 57) {
                errMap.put("0000", "0005");
                byte[] revByte = new byte[revBytes.length - 6];
                System.arraycopy(revBytes, 6, revByte, 0, revByte.length);
                Map<String, String> retMap = list2Map(DCCharUtils.praseTLVStr(revByte), 2);
                errMap.putAll(retMap);
                return errMap;
            }
        }

        errMap.put("0000", "0001");
        return errMap;
    }

    public Map<String, String> readUserInfo() {
        curPack = 1;
        countLen = 0;
        pyAddress = 0;
        dLen = packLen;
        curLen = dLen;
        infoMap = new HashMap();
        return readUserInfo(pyAddress, dLen);
    }

    public Map<String, String> sendBinData(String val) {
        DCCharUtils.showLogD(TAG, "sendBinData...");
        Map<String, String> errMap = new HashMap();
        if(!isConnected) {
            errMap.put("0000", "0004");
            return errMap;
        }
        dealSSC();
        String inStr = packSendTLV("01", val);
        byte[] strbyte = HexStr.str2Bcd(inStr);
        byte[] apduBytes = strbyte;
        sendMsg = DCPackageOrder.getLRCSendOrder('L', 'K', '/', (char)31, (char)3, orderSSC, apduBytes, (char)3);
        byte[] revBytes = sendOrder(sendMsg, 0);
        DCCharUtils.showLogD(TAG, "receiveRes::" + DCCharUtils.showResult16Str(revBytes));
        if(revBytes == null) {
            errMap.put("0000", "0007");
            return errMap;
        }

        boolean itemp = checkData(errMap, revBytes, (char)31, (char)3);
        if(itemp) {
            return errMap;
        }

        if(revBytes.length > 5) {
            byte resCode0 = revBytes[4];
            byte resCode1 = revBytes[5];
            if(resCode0 == 48 && resCode1 == 48) {
                errMap.put("0000", "0000");
                byte[] revByte = new byte[revBytes.length - 6];
                System.arraycopy(revBytes, 6, revByte, 0, revByte.length);
                Map<String, String> retMap = list2Map(DCCharUtils.praseTLVStr(revByte), 2);
                errMap.putAll(retMap);
                return errMap;
            }
        }

        errMap.put("0000", "0001");
        return errMap;
    }

    public int sendFileOrder(String[] fOrder) {
        DCCharUtils.showLogD(TAG, "sendFileOrder...");
        return sendOrderStep(fOrder, 1);
    }

    public boolean setTACInfo(String[] xinxi) {
        DCCharUtils.showLogD(TAG, "setTACInfo...");
        if(!isConnected) {
            return false;
        } else if(xinxi.length != 5) {
            return false;
        } else {
            String cur9F06 = xinxi[0];//AID,HEX
            String cur9F09 = xinxi[1];//应用版本号
            String curDF11 = xinxi[2];
            String curDF12 = xinxi[3];
            String curDF13 = xinxi[4];
            String tag9F06 = "";
            if(null != cur9F06 && !"".equals(cur9F06)) {
                tag9F06 = packSendTLV("9F06", cur9F06);
            }

            String tag9F09 = "";
            if(null != cur9F09 && !"".equals(cur9F09)) {
                tag9F09 = packSendTLV("9F09", cur9F09);
            }

            String tagDF11 = "";
            if(null != curDF11 && !"".equals(curDF11)) {
                tagDF11 = packSendTLV("DF11", curDF11);
            }

            String tagDF12 = "";
            if(null != curDF12 && !"".equals(curDF12)) {
                tagDF12 = packSendTLV("DF12", curDF12);
            }

            String tagDF13 = "";
            if(null != curDF13 && !"".equals(curDF13)) {
                tagDF13 = packSendTLV("DF13", curDF13);
            }

            String tlvStr = tag9F06 + tag9F09 + tagDF11 + tagDF12 + tagDF13;
            DCCharUtils.showLogD(TAG, "tlvStr::" + tlvStr);
            byte[] apduBytes = DCCharUtils.hexString2ByteArray(packSendTLV("01", tlvStr));
            sendMsg = DCPackageOrder.getLRCSendOrder('L', 'K', '/', (char)28, '\u0010', orderSSC, apduBytes, (char)3);
            byte[] revBytes = sendOrder(sendMsg, 0);
            DCCharUtils.showLogD(TAG, "receiveRes::" + DCCharUtils.showResult16Str(revBytes));
            return praseRes2Bool(revBytes, (char)28, (char)16);
        }
    }

    public boolean setTradeInfo(String[] xinxi) {
        DCCharUtils.showLogD(TAG, "setTradeInfo...");
        if(!isConnected) {
            return false;
        } else if(xinxi.length != 3) {
            return false;
        } else {
            String cur9F1A = xinxi[0];//终端国家码
            String cur5F2A = xinxi[1];//交易货币代码
            String cur9F1E = xinxi[2];//IFDSN
            String tag9F1A = "";
            if(null != cur9F1A && !"".equals(cur9F1A)) {
                tag9F1A = packSendTLV("9F1A", cur9F1A);
            }

            String tag5F2A = "";
            if(null != cur5F2A && !"".equals(cur5F2A)) {
                tag5F2A = packSendTLV("5F2A", cur5F2A);
            }

            String tag9F1E = "";
            if(null != cur9F1E && !"".equals(cur9F1E)) {
                tag9F1E = packSendTLV("9F1E", cur9F1E);
            }

            String tlvStr = tag9F1A + tag5F2A + tag9F1E;
            DCCharUtils.showLogD(TAG, "tlvStr::" + tlvStr);
            byte[] apduBytes = DCCharUtils.hexString2ByteArray(packSendTLV("01", tlvStr));
            sendMsg = DCPackageOrder.getLRCSendOrder('L', 'K', '/', (char)28, '\u0012', orderSSC, apduBytes, (char)3);
            byte[] revBytes = sendOrder(sendMsg, 0);
            DCCharUtils.showLogD(TAG, "receiveRes::" + DCCharUtils.showResult16Str(revBytes));
            return praseRes2Bool(revBytes, (char)28, (char)18);
        }
    }

    public void setUUIDFilterList(String... uuids) {
        uuidList = new ArrayList();
    	for(String uuid: uuids) {
    		uuidList.add(uuid);
    	}
    }

    public Map<String, String> startCSwiper(String transAmount, char workkeyIndex, int timeout, int transType) {
        DCCharUtils.showLogD(TAG, "startCSwiper...");
        Map<String, String> errMap = new HashMap();
        if(!isConnected) {
            errMap.put("0000", "0004");
            return errMap;
        }
        dealSSC();
        String tag01 = Integer.toString(workkeyIndex);
        int ilen = tag01.length();
        if(ilen == 1) {
            tag01 = "0" + tag01;
        } else if(ilen > 2) {
            tag01 = tag01.substring(ilen - 2);
        }
        tag01 = packSendTLV("01", tag01);

        String tag02 = Integer.toHexString(timeout);//超时时间
        ilen = tag02.length();
        if(ilen == 1) {
            tag02 = "0" + tag02;
        } else if(ilen > 2) {
            tag02 = tag02.substring(ilen - 2);
        }

        String puramount = "000000000000";
        if(transType != 4 && transType == 2) {
            puramount = DCCharUtils.dealMoneyStr(transAmount);
        }

        tag02 = packSendTLV("02", tag02);
        String tag03 = packSendTLV("03", puramount);
        String cur9A = sdf_Tag_9A.format(new Date());
        String tag04 = packSendTLV("04", cur9A);
        byte[] apduBytes = DCCharUtils.hexString2ByteArray(tag01 + tag02 + tag03 + tag04);
        sendMsg = DCPackageOrder.getLRCSendOrder('L', 'K', '/', (char)209, '!', orderSSC, apduBytes, (char)3);
        byte[] revBytes = sendOrder(sendMsg, timeout + 10);
        DCCharUtils.showLogD(TAG, "startCSwiper::receiveRes::" + DCCharUtils.showResult16Str(revBytes));
        if(revBytes == null) {
            errMap.put("0000", "0001");
            return errMap;
        }

        if(revBytes.length == 2 && revBytes[0] == 48 && revBytes[1] == 55) {
            DCCharUtils.showLogD(TAG, "startCSwiper::receiveRes::" + DCCharUtils.showResult16Str(revBytes));
            errMap.put("0000", "0002");
            return errMap;
        }

        if(revBytes[1] == 29 && revBytes[2] == 8) {
            errMap.put("0000", "0006");
            return errMap;
        }

        if(revBytes.length > 5) {
            byte resCode0 = revBytes[4];
            byte resCode1 = revBytes[5];
            if(resCode0 == 48 && resCode1 == 48) {
                errMap.put("0000", "0000");
                byte[] revByte = new byte[revBytes.length - 6];
                System.arraycopy(revBytes, 6, revByte, 0, revByte.length);
                Map<String, String> retMap = list2Map(DCCharUtils.praseTLVStr(revByte), 1);
                errMap.putAll(retMap);
                return errMap;
            }

            if(resCode0 == 48 && resCode1 == 55) {
                errMap.put("0000", "0002");
                return errMap;
            }
        }

        errMap.put("0000", "0001");
        return errMap;
    }

    public void startConnect(String addStr, long connectOutTime) {
        if(isConnected && addStr.equals(this.conDevice.getAddress())) {
    		return;
    	}
        BlueManager.connectOutTime = connectOutTime;
        stopDiscovery();
        isConnected = false;
        if(isConnecting) {
            return;
        }
        isConnecting = true;
        DCCharUtils.showLogD(TAG, "开始连接>>>addStr::" + addStr);
        (new Thread(new ConnectRunnable(this,addStr))).start();
    }

    /******开启设备自动搜索*****/
    public void startDiscovery(long scoutTime) {
        if(devices != null) {
        	devices.clear();
        }
        if(scoutTime < 15000) {
            scoutTime = 15000;
        }
        isScanning = true;
        if(!isBLE) {
            DCCharUtils.showLogD(TAG, "正在搜索>>>蓝牙版本:3.0");
            bluetoothAdapter.startDiscovery();
            mHandler.sendEmptyMessageDelayed(STOP_BTH_DISCOVERY, scoutTime);
        } else {
            DCCharUtils.showLogD(TAG, "正在搜索>>>蓝牙版本:4.0");
        	bleConDevice.startScan(uuidList,scoutTime);
        }
    }

    public void stopDiscovery() {
        DCCharUtils.showLogD(TAG, "stopDiscovery...");
        if(isScanning) {
            isScanning = false;
            if(isBLE) {
                bleConDevice.stopScan();
            } else {
                bluetoothAdapter.cancelDiscovery();
            }
            blueStateListener.scanDeviceState(0, null);
        }
    }

    public boolean updateHardware() {
        DCCharUtils.showLogD(TAG, "updateHardware...");
        if(!isConnected) {
            return false;
        }
        dealSSC();
        String tag01 = packSendTLV("01", "01");
        String tag02 = packSendTLV("02", "00000000");

        String intr = "";
        String tag03 = packSendTLV("03", intr);
        byte[] apduBytes = DCCharUtils.hexString2ByteArray(tag01 + tag02 + tag03);
        sendMsg = DCPackageOrder.getLRCSendOrder('L', 'K', '/', (char)29, '\t', orderSSC, apduBytes, (char)3);
        byte[] revBytes = sendOrder(sendMsg, 0);
        DCCharUtils.showLogD(TAG, "receiveRes::" + DCCharUtils.showResult16Str(revBytes));
        return praseRes2Bool(revBytes, (char)29, (char)9);
    }

    public boolean verifyMac(int algId, byte[] f_data, boolean isnull) {
        DCCharUtils.showLogD(TAG, "calcMac...");
        if(!isConnected) {
            return false;
        }

        String dataStr = DCCharUtils.showResult16Str(f_data);
        int len = dataStr.length();
        if(len < 20) {
            return false;
        }

        String bstrnull = null;
        int itemp = Integer.parseInt(dataStr.substring(19, 20), 16);
        itemp = itemp & 14;
        itemp = itemp + 1;
        dataStr = dataStr.substring(0, 19) + Integer.toHexString(itemp) + dataStr.substring(20);
        dealSSC();

        String data = packSendTLV("01", dataStr);
        if(isnull) {
            bstrnull = DCCharUtils.showResult16Str(DCCharUtils.StringToByteArray("Z"));
        } else {
            bstrnull = DCCharUtils.showResult16Str(DCCharUtils.StringToByteArray("\\"));
        }
        String apduStr = packSendTLV("02", bstrnull);
        String inStr = data + apduStr;

        byte[] apduBytes = DCCharUtils.hexString2ByteArray(inStr);
        sendMsg = DCPackageOrder.getLRCSendOrder('L', 'K', '/', (char)30, (char)5, orderSSC, apduBytes, (char)3);
        byte[] revBytes = sendOrder(sendMsg, 0);
        DCCharUtils.showLogD(TAG, "receiveRes::" + DCCharUtils.showResult16Str(revBytes));
        return praseRes2Bool(revBytes, (char)30, (char)5);
    }

    public boolean writeUserInfo(String userInfo) {
        DCCharUtils.showLogD(TAG, "writeUserInfo...");
        if(!isConnected) {
            return false;
        } else if(userInfo == null) {
            return false;
        }
        int il = userInfo.length();
        DCCharUtils.showLogD(TAG, "il::" + il);
        if(il == 0) {
            return false;
        }
        try {
            int kbLen = packLen;
            char xl = (char)(il >> 8);
            char hl = (char)(il - (xl << 8));
            String inStr = xl + "" + hl + userInfo;
            byte[] infoBytes = inStr.getBytes("UTF-8");
            DCCharUtils.showLogD(TAG, "inStr::" + inStr);
            il = infoBytes.length;
            int packCount = kbLen > il ? 1 : (il % kbLen == 0 ? il / kbLen : il / kbLen + 1);
            int i = 1;
            int countLen = 0;
            while(i < packCount) {
                byte[] apduBytes = new byte[kbLen];
                System.arraycopy(infoBytes, countLen, apduBytes, 0, kbLen);

                char dzh = (char)(countLen >> 8);
                xl = (char)(kbLen >> 8);
                dealSSC();
                String inStr1 = DCCharUtils.showResult16Str(
                        DCCharUtils.StringToByteArray(
                                "" + dzh + (char)(countLen - (dzh << 8)) + xl + (char)(kbLen - (xl << 8))));
                inStr1 += DCCharUtils.showResult16Str(apduBytes);

                String apduStr = packSendTLV("01", inStr1);
                apduBytes = DCCharUtils.hexString2ByteArray(apduStr);
                DCCharUtils.showLogD(TAG, "apduStr::" + apduBytes);
                sendMsg = DCPackageOrder.getLRCSendOrder('L', 'K', '/', (char)30, (char)6, orderSSC, apduBytes, (char)3);
                byte[] revBytes = sendOrder(sendMsg, 0);
                DCCharUtils.showLogD(TAG, "receiveRes::" + DCCharUtils.showResult16Str(revBytes));
                if(!praseRes2Bool(revBytes, (char)30, (char)6)) {
                    return false;
                }
                countLen = kbLen * (++i - 1);
            }

            if(i == packCount) {
                // 最后一包为剩余全部字节
                int lastLen = il - countLen;
                byte[] infoBytes2 = new byte[lastLen];
                System.arraycopy(infoBytes, countLen, infoBytes2, 0, lastLen);
                char dzh = (char)(countLen >> 8);
                xl = (char)(lastLen >> 8);
                dealSSC();
                String inStr2 = DCCharUtils.showResult16Str(DCCharUtils.StringToByteArray(
                        "" + dzh + (char)(countLen - (dzh << 8)) + xl + (char)(lastLen - (xl << 8))));
                inStr2 += DCCharUtils.showResult16Str(infoBytes2);//ASCII-HEX
                String apduStr2 = packSendTLV("01", inStr2);

                byte[] apduBytes2 = DCCharUtils.hexString2ByteArray(apduStr2);
                DCCharUtils.showLogD(TAG, "apduStr::" + apduBytes2);
                sendMsg = DCPackageOrder.getLRCSendOrder('L', 'K', '/', (char)30, (char)6, orderSSC, apduBytes2, (char)3);
                byte[] revBytes2 = sendOrder(sendMsg, 0);
                DCCharUtils.showLogD(TAG, "receiveRes::" + DCCharUtils.showResult16Str(revBytes2));
                return praseRes2Bool(revBytes2, (char)30, (char)6);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
