/*
 * Wraps a card-terminal SDK (Controler) behind a listener-style API for a payment terminal reached
 * over Bluetooth. Listener-taking methods that have a body do their device work on the caller's
 * thread and call the listener before returning. Communication failures are reported as the
 * ordinal and display name of CommEnum.COMMRET. The constructor puts Controler in Bluetooth mode
 * and registers a broadcast receiver; that receiver turns discovered Bluetooth devices into
 * DeviceInfo objects for the listener stored by MfstartSearchDev, and MfopenDevice later connects
 * by the address such a DeviceInfo carries. The field pan links calls: MfgetTrackDataPlain,
 * MfgetTrackDataCipher and MfstartPBOC store the card number they read, and MfgetEncPinblock uses
 * it afterwards, so a card read has to come first.
 */
package com.mf.mpos.lefu;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.mf.mpos.message.MessageComm;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.result.CalMacResult;
import com.mf.mpos.pub.result.CalPinResult;
import com.mf.mpos.pub.result.EmvDealOnlineRspResult;
import com.mf.mpos.pub.result.EndEmvResult;
import com.mf.mpos.pub.result.GetDateTimeResult;
import com.mf.mpos.pub.result.GetEmvDataResult;
import com.mf.mpos.pub.result.ICAidResult;
import com.mf.mpos.pub.result.ICPublicKeyResult;
import com.mf.mpos.pub.result.InputPinResult;
import com.mf.mpos.pub.result.LoadMainKeyResult;
import com.mf.mpos.pub.result.LoadWorkKeyResult;
import com.mf.mpos.pub.result.OpenCardReaderResult;
import com.mf.mpos.pub.result.ReadMagcardResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.mf.mpos.pub.result.StartEmvResult;
import com.mf.mpos.util.MFUtils;
import com.mf.mpos.util.Misc;
import com.mf.mpos.yeepay.DeviceParamterHelper;
import com.yeepay.mpos.support.DeviceParamter;

import java.util.ArrayList;
import java.util.List;

/**
 * MPOS Android应用编程接口
 */

public class Api {
    /**
     * Log tag shared by log, showmsg and the direct Log calls throughout the class.
     */
    static String TAG = "LefuApi";
    public Context context;
    BluetoothReceiver receiver;
    /**
     * Reset to false at the start of every search.
     */
    boolean startSearchDevcancel = false;
    /**
     * Search listener from the latest MfstartSearchDev call; BluetoothReceiver forwards each found
     * device to it, and while it is still null found devices are only logged.
     */
    DeviceSearchListener dsl = null;
    /**
     * Card number from the most recent card read, kept for MfgetEncPinblock; it stays an empty
     * string until one of the three reading methods succeeds.
     */
    String pan = "";


    // 拼接参数输出日志，byte[]以十六进制输出(最多100字节)
    static void log(Object... args) {

        // Joins every argument with a trailing space into one warning line; a byte array is
        // recognised by its canonical class name and printed as hex, cut to its first 100 bytes,
        // so a 150-byte array shows only bytes 0 to 99.
        int len = args.length;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len; i++) {
            String s;
            if (args[i] == null)
                s = "null";
            else if (args[i].getClass().getCanonicalName().equals("byte[]")) {
                byte[] b = (byte[]) args[i];
                int l = b.length;
                if (l > 100) {
                    l = 100;
                }
                s = MFUtils.printHex(b, l);
            }
            else
                s = args[i].toString();
            sb.append(s);
            sb.append(" ");

        }
        Log.w(TAG, sb.toString());
    }

    // 日志中只保留末四位
    static String mask(String data) {
        // Null or short input reveals nothing: "1234" and null both give "****", while
        // "6222021234567890" gives "****7890".
        if (data == null || data.length() <= 4) {
            return "****";
        }
        return "****" + data.substring(data.length() - 4);
    }

    /*************************
     * 构造函数
     *************************/
    public Api(Context context) {

        this.context = context;
        // Controler must be initialised in Bluetooth mode before any other method here talks to
        // the device; registering the receiver afterwards lets discovery broadcasts reach this
        // instance.
        Controler.Init(context, CommEnum.CONNECTMODE.BLUETOOTH);
        registerReceiver(context);
    }

    /**
     * 获取设备信息
     *
     * @param listener 异步回调对象
     */
    public void MfgetDeviceInfo(GetDeviceInfoListener listener) {
        // One device query fills every field; emvParamVersion is built from the same posVer string
        // as userSoftVer, publicKeyVersion comes from dataVer, and getBytes uses the platform
        // default charset.
        ReadPosInfoResult r = Controler.ReadPosInfo2();
        if (r.commResult.equals(CommEnum.COMMRET.NOERROR)) {
            MPosDeviceInfo mpdi = new MPosDeviceInfo();
            mpdi.productModel = "";
            mpdi.userSoftVer = r.posVer;
            mpdi.hardwareSN = r.sn;
            mpdi.clientSN = r.customInfo;
            mpdi.emvParamVersion = r.posVer.getBytes();
            mpdi.publicKeyVersion = r.dataVer.getBytes();
            listener.onGetDeviceInfoSucc(mpdi);
        }
        else {
            // Error codes throughout are enum ordinals, so reordering CommEnum.COMMRET would
            // change every code callers receive.
            listener.onError(r.commResult.ordinal(),
                    r.commResult.toDisplayName());
        }
    }

    /**
     * 获取设备电量级别
     *
     * @param listener 异步回调对象
     */
    public void MfgetDeviceElectricity(GetDeviceElectricityListener listener) {
        ReadPosInfoResult r = Controler.ReadPosInfo2();
        if (r.commResult.equals(CommEnum.COMMRET.NOERROR)) {
            DeviceElectricity de = null;
            // The device battery type maps 0 to 4 onto five levels and 5 onto HIGH_BATTERY again;
            // any other value leaves de null, and that null is still handed to the success
            // callback.
            switch (r.btype) {
                case 0:
                    de = DeviceElectricity.BAD_BATTERY;
                    break;

                case 1:
                    de = DeviceElectricity.NEED_CHARGE;
                    break;

                case 2:
                    de = DeviceElectricity.NORMAL_BATTERY;
                    break;

                case 3:
                    de = DeviceElectricity.HIGH_BATTERY;
                    break;

                case 4:
                    de = DeviceElectricity.FULL_BATTERY;
                    break;

                case 5:
                    de = DeviceElectricity.HIGH_BATTERY;
                    break;

                default:
                    break;
            }
            listener.onGetDeviceElectricitySucc(de);
        }
        else
            listener.onError(r.commResult.ordinal(),
                    r.commResult.toDisplayName());
    }

    /**
     * 连接终端设备(默认通信双工模式)
     *
     * @param deviceInfo 设备信息
     * @param listener   异步回调对象
     */
    public void MfopenDevice(DeviceInfo deviceInfo, OpenDeviceListener listener) {
        // Delegates to the three-argument overload with the duplex mode.
        this.MfopenDevice(CommunicationMode.MODE_DUPLEX, deviceInfo, listener);
    }


    /**
     * 停止搜索
     */
    public void MfstopSearchDev() {
        // MfstopSearchDev, MfbreakOpenProcess and MfcancleTrade all issue this same CancelComm
        // call, so they behave identically here.
        Controler.CancelComm();
    }

    /**
     * 断开终端设备的连接
     *
     * @param listener 异步回调对象
     */
    public void MfcloseDevice(CloseDeviceListener listener) {
        // Success is reported right after the disconnect request, with no check of the connection
        // state.
        Controler.disconnectPos();
        listener.closeSucc();
    }

    /**
     * 加载MAC密钥
     *
     * @param keyIndex 密钥索引
     * @param keys     数据
     * @param listener 异步回调对象
     */
    public void MfloadMacKey(Byte keyIndex, byte[] keys, LoadMacKeyListener listener) {
        // keys is read as three slices: bytes 0-7 and 8-15 are the two key halves and 16-19 the
        // check value. keyIndex is used as an ordinal into KEYINDEX, so an index past its values
        // throws ArrayIndexOutOfBoundsException, and a null Byte fails on unboxing. The MAC, PIN
        // and track loaders differ only in the type byte (0x02, 0x01, 0x03) and their error text.
        LoadWorkKeyResult r = Controler.LoadWorkKey2(CommEnum.KEYINDEX.values()[keyIndex], CommEnum.WORKKEYTYPE.DOUBLE, (byte) 0x02, Misc.getByteArray(keys, 0, 8), Misc.getByteArray(keys, 8, 8), Misc.getByteArray(keys, 16, 4));
        if (r.commResult.equals(CommEnum.COMMRET.NOERROR)) {
            // A successful exchange with loadResult false means the device refused the key; it is
            // reported as OTHERERR with an empty message.
            if (r.loadResult)
                listener.onLoadMacKeySucc();
            else
                errorother(listener, "");
        }
        else
            listener.onError(r.commResult.ordinal(),
                    r.commResult.toDisplayName());
    }

    /**
     * 加载主密钥(固定写入索引0)
     *
     * @param keyIndex 密钥索引
     * @param keys     密钥数据，第16~19字节为校验值
     * @param listener
     */
    public void MfloadMasterKey(Byte keyIndex, byte[] keys, LoadMasterKeyListener listener) {
        // The key halves and the check value are copied from the same offsets the work-key loaders
        // use.
        byte[] key1 = new byte[8];
        byte[] key2 = new byte[8];
        byte[] kcv = new byte[4];
        Misc.memcpy(key1, 0, keys, 0, 8);
        Misc.memcpy(key2, 0, keys, 8, 8);
        Misc.memcpy(kcv, 0, keys, 16, 4);
        // The main key goes out as a double-length key under the KEK mode into INDEX0.
        LoadMainKeyResult r = Controler.LoadMainKey(CommEnum.MAINKEYENCRYPT.KEK, CommEnum.KEYINDEX.INDEX0, CommEnum.MAINKEYTYPE.DOUBLE, key1, key2, kcv);
        if (r.commResult.equals(CommEnum.COMMRET.NOERROR)) {
            if (r.loadResult)
                listener.onLoadMasterKeySucc();
            else
                errorother(listener, "主密钥校验失败");
        }
        else
            listener.onError(r.commResult.ordinal(),
                    r.commResult.toDisplayName());
    }

    /**
     * 加载PIN密钥
     *
     * @param keyIndex 密钥索引
     * @param keys     密钥数据，第16~19字节为校验值
     * @param listener
     */
    public void MfloadPinKey(Byte keyIndex, byte[] keys, LoadPinKeyListener listener) {
        LoadWorkKeyResult r = Controler.LoadWorkKey2(CommEnum.KEYINDEX.values()[keyIndex], CommEnum.WORKKEYTYPE.DOUBLE, (byte) 0x01, Misc.getByteArray(keys, 0, 8), Misc.getByteArray(keys, 8, 8), Misc.getByteArray(keys, 16, 4));
        if (r.commResult.equals(CommEnum.COMMRET.NOERROR)) {
            if (r.loadResult)
                listener.onLoadPinKeySucc();
            else
                errorother(listener, "");
        }
        else
            listener.onError(r.commResult.ordinal(),
                    r.commResult.toDisplayName());
    }

    /**
     * 加载磁道密钥
     *
     * @param keyIndex
     * @param keys     密钥数据，第16~19字节为校验值
     * @param listener
     */
    public void MfloadTrackKey(Byte keyIndex, byte[] keys, LoadTrackKeyListener listener) {
        LoadWorkKeyResult r = Controler.LoadWorkKey2(CommEnum.KEYINDEX.values()[keyIndex], CommEnum.WORKKEYTYPE.DOUBLE, (byte) 0x03, Misc.getByteArray(keys, 0, 8), Misc.getByteArray(keys, 8, 8), Misc.getByteArray(keys, 16, 4));
        if (r.commResult.equals(CommEnum.COMMRET.NOERROR)) {
            if (r.loadResult)
                listener.onLoadTrackKeySucc();
            else
                errorother(listener, "磁道密钥校验失败");
        }
        else
            listener.onError(r.commResult.ordinal(),
                    r.commResult.toDisplayName());
    }

    /**
     * 请求终端输入PIN，并返回终端对所输入PIN以及其他内容的加密结果
     *
     * @param param    输入PIN参数
     * @param listener
     */
    public void MfinputPin(InputPinParameter param, InputPinListener listener) {
        // Sends fixed byte arguments 6 and 60 along with the card number. Success needs both a
        // clean exchange and key type OK; any other key type the device returns is reported as
        // OTHERERR with that enum's name as the message.
        InputPinResult r = Controler.InputPin((byte) 6, (byte) 60, param.cardNO);
        if (r.commResult.equals(CommEnum.COMMRET.NOERROR)) {
            if (r.keyType.equals(CommEnum.POSKEYTYPE.OK))
                listener.onInputPinSucc(r.pinBlock);
            else
                errorother(listener, r.keyType.name());
        }
        else
            listener.onError(r.commResult.ordinal(),
                    r.commResult.toDisplayName());
    }

    /**
     * 使用上次读卡得到的主账号计算PIN密文
     *
     * @param pin      PIN
     * @param listener
     */
    public void MfgetEncPinblock(String pin, GetEncPinblockListener listener) {
        // pan is masked here because it may hold a full card number from the last read.
        Log.w(TAG, "MfgetEncPinblock" + mask(pan));
        // PIN text is converted with the platform default charset and paired with the stored pan;
        // called before any card read, the device receives an empty card number.
        CalPinResult r = Controler.CalPin(pin.getBytes(), pan);
        if (r.commResult.equals(CommEnum.COMMRET.NOERROR)) {
            listener.GetEncPinblockSucc(r.pinBlock);
        }
        else
            listener.onError(r.commResult.ordinal(),
                    r.commResult.toDisplayName());
    }

    /**
     * 请求终端对指定内容使用指定的Mac key进行加密计算
     *
     * @param macData
     * @param listener
     */
    public void MfcalculateMac(byte[] macData, CalcMacListener listener) {
        // MAC is computed with the UCB algorithm over the whole array; a null macData throws
        // before anything is sent.
        CalMacResult r = Controler.CalMac(CommEnum.MACALG.UCB, macData, macData.length);
        if (r.commResult.equals(CommEnum.COMMRET.NOERROR)) {
            listener.onCalcMacSucc(r.macvalue);
        }
        else
            listener.onError(r.commResult.ordinal(),
                    r.commResult.toDisplayName());
    }

    /**
     * 获取终端时间
     *
     * @param listener
     */
    public void MfgetDateTime(GetDateTimeListener listener) {
        GetDateTimeResult r = Controler.GetDatetime();
        if (r.commResult.equals(CommEnum.COMMRET.NOERROR)) {
            listener.onGetDateTimeSucc(r.datetime);
        }
        else
            listener.onError(r.commResult.ordinal(),
                    r.commResult.toDisplayName());
    }

    /**
     * 设置终端的用户数据
     *
     * @param type     0-批次号,1-流水号
     * @param userData 信息
     * @param listener
     * @param keyType  未使用
     */
    public void MfsetUserData(int type, String userData,
                              SetUserDataListener listener, int keyType) {
        // type selects the parameter: 0 gives the batch number, 1 the flow number, anything else
        // null; success is reported once the helper call returns, without reading back its
        // outcome.
        DeviceParamter sName;

        DeviceParamterHelper dph = new DeviceParamterHelper();
        switch (type) {
            case 0:
                sName = DeviceParamter.DeviceParamBatchNo;
                break;

            case 1:
                sName = DeviceParamter.DeviceParamFlowNo;
                break;

            default:
                sName = null;
                break;
        }
        dph.addParameter(sName, userData);
        listener.onSetUserDataSucc();

    }

    /**
     * 获取终端的用户数据
     *
     * @param type     0-批次号+流水号,1-设备序列号
     * @param listener
     * @param keyType  未使用
     */
    public void MfgetUserData(int type, GetUserDataListener listener, int keyType) {
        String userData = null;
        DeviceParamterHelper dph = new DeviceParamterHelper();
        // For type 0 each part falls back to "000000" when missing or shorter than six characters.
        // For example, batch "000123" with flow "45" gives "000123000000"; longer values are kept
        // whole, so the result can exceed twelve characters.
        if (type == 0) {
            String sName = dph
                    .getParameter(DeviceParamter.DeviceParamBatchNo);
            if (sName == null || sName.length() < 6)
                sName = "000000";
            String fName = dph
                    .getParameter(DeviceParamter.DeviceParamFlowNo);
            if (fName == null || fName.length() < 6)
                fName = "000000";

            userData = sName + fName;
        }
        else if (type == 1) {
            ReadPosInfoResult r = Controler.ReadPosInfo2();
            if (r.commResult.equals(CommEnum.COMMRET.NOERROR)) {
                userData = r.sn;
            }
            else {
                listener.onError(r.commResult.ordinal(),
                        r.commResult.toDisplayName());
                return;
            }

        }
        listener.onGetUserDataSucc(userData);
    }

    /**
     * 获取离线流水数量(未实现)
     *
     * @param listener
     */
    public void MfgetOfflineFlowNum(GetOfflineFlowNumListener listener) {

    }

    /**
     * 从终端指定位置读取离线流水信息(未实现)
     *
     * @param index    指第几笔离线流水
     * @param listener
     */
    public void MfreadAOfflineFlow(int index,
                                   ReadOfflineFlowListener listener) {

    }

    /**
     * 从终端删除指定位置的离线流水信息(未实现)
     *
     * @param index    指第几笔离线流水
     * @param listener
     */
    public void MfdeleteAOfflineFlow(int index,
                                     DeleteOfflineFlowListener listener) {

    }

    /**
     * 删除终端上所有离线流水(未实现)
     *
     * @param listener
     */
    public void MfdeleteAllOffilineFlow(DeleteAllOfflineFlowListener listener) {

    }


    /**
     * 处理联机返回数据，并读取IC卡数据
     *
     * @param params   联机数据
     * @param listener
     */
    public void MfonlineDataProcess(PBOCOnlineData params, PBOCOnlineDataProcessListener listener) {
        // Without online data no response is sent to the card flow; the method only reads back the
        // same tag list that the other branch reads after a response.
        if (params == null || params.onlineData == null) {
            OnlineDataProcessResult pbr = new OnlineDataProcessResult();
            // Nine tag entries, one of them empty, requested from the device with the flag false;
            // the list must stay identical to the one built in the else branch.
            List<byte[]> l = new ArrayList();
            l.add(new byte[]{(byte) 0x9f, 0x26});
            l.add(new byte[]{(byte) 0x95});
            l.add(new byte[]{0x4f});
            l.add(new byte[]{});

            l.add(new byte[]{(byte) 0x9b});
            l.add(new byte[]{(byte) 0x9f, 0x36});
            l.add(new byte[]{(byte) 0x82});
            l.add(new byte[]{(byte) 0x9f, 0x37});
            l.add(new byte[]{(byte) 0x50});

            GetEmvDataResult rrr = Controler.GetEmvData(l, false);
            if (rrr.commResult.equals(CommEnum.COMMRET.NOERROR)) {

                // The full tlvData array is passed on here, whereas MfstartPBOC trims its copy to
                // nDatalen.
                pbr.setICCardData(rrr.tlvData);
                listener.onPBOCOnlineDataProcess(pbr);

            } else {
                listener.onError(rrr.commResult.ordinal(),
                        rrr.commResult.toDisplayName());
            }
        }
        else {
            // Converts the onlineData string with Misc.asc2hex, over its full length, into the
            // byte array sent to the device.
            byte[] onlinedata = Misc.asc2hex(params.onlineData,
                    params.onlineData.length(), 1);
            // The approval flag is true only when authRespCode is exactly "00"; a null
            // authRespCode throws here, after the online data was already converted.
            EmvDealOnlineRspResult r = Controler.EmvDealOnlineRsp(params.authRespCode.equals("00"), onlinedata, onlinedata.length);
            if (r.commResult.equals(CommEnum.COMMRET.NOERROR)) {
                OnlineDataProcessResult pbr = new OnlineDataProcessResult();
                List<byte[]> l = new ArrayList();
                l.add(new byte[]{(byte) 0x9f, 0x26});
                l.add(new byte[]{(byte) 0x95});
                l.add(new byte[]{0x4f});
                l.add(new byte[]{});

                l.add(new byte[]{(byte) 0x9b});
                l.add(new byte[]{(byte) 0x9f, 0x36});
                l.add(new byte[]{(byte) 0x82});
                l.add(new byte[]{(byte) 0x9f, 0x37});
                l.add(new byte[]{(byte) 0x50});

                GetEmvDataResult rrr = Controler.GetEmvData(l, false);
                if (rrr.commResult.equals(CommEnum.COMMRET.NOERROR)) {

                    pbr.setICCardData(rrr.tlvData);
                    listener.onPBOCOnlineDataProcess(pbr);
                    return;
                }

            }
            // Reached when either the online response or the tag read fails; in both cases the
            // code and text are taken from the online-response result r.
            listener.onError(r.commResult.ordinal(),
                    r.commResult.toDisplayName());
        }
    }

    /**
     * 打开IC卡电源(未实现)
     *
     * @param slot     卡槽
     * @param listener
     */
    public void MfpowerUpICCard(final byte slot, PowerUpICCardListener listener) {

    }

    /**
     * 关闭IC卡电源(未实现)
     *
     * @param listener
     */
    public void MfpowerDownICCard(PowerDownICCardListener listener) {

    }

    /**
     * 请求终端向IC卡发送APDU(未实现)
     *
     * @param slot     CLA
     * @param apdus    APDUS
     * @param listener
     */
    public void MfsendAPDU(byte slot, byte[] apdus, SendAPDUListener listener) {

    }

    /**
     * 请求设备等待IC卡/磁卡/或两者中的一个事件
     *
     * @param cardType 要等待的卡类型
     * @param timeout  超时时间
     * @param message  提示信息
     * @param mode     检测模式
     * @param listener 异步回调对象
     */
    public void MfwaitingCard(final WaitCardType cardType, String timeout, String message, int mode, WaitingCardListener listener) {
        // COMBINED is the starting value, so a null or unmatched cardType opens both the magnetic
        // and the IC reader.
        CommEnum.OPENCARDTYPE openCardType = CommEnum.OPENCARDTYPE.COMBINED;
        if (cardType == WaitCardType.MAGNETIC_IC_CARD) {
            openCardType = CommEnum.OPENCARDTYPE.COMBINED;
        }
        else if (cardType == WaitCardType.MAGNETIC_CARD) {
            openCardType = CommEnum.OPENCARDTYPE.MAGCARD;
        }
        else if (cardType == WaitCardType.IC_CARD) {
            openCardType = CommEnum.OPENCARDTYPE.IC;
        }

        // timeout must be a decimal string; anything else throws NumberFormatException before the
        // device is touched.
        long timlong = Long.parseLong(timeout);
        showmsg("");
        // The terminal is reset before every card wait, then the reader is opened with the
        // caller's message, timeout and mode and an empty final argument.
        Controler.ResetPos();
        OpenCardReaderResult r = Controler.OpenCardReader(message, timlong, mode, openCardType, "");
        if (r.commResult.equals(CommEnum.COMMRET.NOERROR)) {
            CardType card = null;
            // Only IC and magnetic detections count as success; any other returned card type is
            // reported as OTHERERR with that type's display name.
            if (r.cardType.equals(CommEnum.SWIPECARDTYPE.ICCARD))
                card = CardType.IC_CARD;
            else if (r.cardType.equals(CommEnum.SWIPECARDTYPE.MAGCARD))
                card = CardType.MAGNETIC_CARD;
            else {
                listener.onError(CommEnum.COMMRET.OTHERERR.ordinal(), r.cardType
                        .toDisplayName());
                return;
            }

            listener.onWaitingCardSucc(card);
        }
        else
            listener.onError(r.commResult.ordinal(),
                    r.commResult.toDisplayName());
    }

    /**
     * 取消等待刷卡
     */
    public void MfbreakOpenProcess() {
        Controler.CancelComm();
    }

    /**
     * 取消交易
     */
    public void MfcancleTrade() {
        Controler.CancelComm();
    }

    /**
     * returns 是否已连接终端设备
     */
    public boolean MfisConnected() {
        // Reports Controler's own connection flag; no state is kept in this class.
        return Controler.posConnected();
    }

    /**
     * Blocks the calling thread for up to timeout milliseconds while devices arrive through
     * BluetoothReceiver. The shared cancel flag is cleared first, so a cancel issued before this
     * call does not cut the new search short. When isBle is false it skips straight to
     * discoverComplete.
     */
    public void MfstartSearchDev(DeviceSearchListener dsl, boolean clear, boolean isBle, long timeout) {
        this.startSearchDevcancel = false;
        this.dsl = dsl;
        MessageComm.setcancel(false);
        if (isBle) {
            //蓝牙
            Controler.Init(context, CommEnum.CONNECTMODE.BLUETOOTH);
            // getDefaultAdapter returns null on hardware without Bluetooth, which would make the
            // next line throw.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // t starts a single timeout budget for both the power-on wait and discovery: with
            // timeout 10000 and an adapter taking 2000 ms to switch on, discovery gets roughly
            // 8000 ms.
            long t = System.currentTimeMillis();
            if (!bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.enable();
            }
            // enable() only begins turning the adapter on; discovery needs it on
            while (!bluetoothAdapter.isEnabled() && System.currentTimeMillis() - t < timeout && !MessageComm.iscancel)
                Misc.Sleep(100);
            showmsg("正在搜索设备。.");
            bluetoothAdapter.startDiscovery();
            // Polls every 500 ms, so a timeout or a cancel is noticed up to about half a second
            // late.
            while (true) {
                if (System.currentTimeMillis() - t >= timeout)
                    break;
                if (MessageComm.iscancel)
                    break;
                Misc.Sleep(500);
            }
            // Discovery is stopped before completion is reported to the listener.
            bluetoothAdapter.cancelDiscovery();
        }
        // Called on every path that returns normally: timeout, cancel, or a non-BLE request.
        dsl.discoverComplete();
    }

    /**
     * 连接终端设备
     *
     * @param mode               通信方式(双工/半双工)
     * @param deviceInfo         设备信息
     * @param openDeviceListener 异步回调对象
     */
    public void MfopenDevice(CommunicationMode mode, DeviceInfo deviceInfo,
                             OpenDeviceListener openDeviceListener) {
        // Success is judged by posConnected after the call, not by anything connectPos returns.
        // The identifier is the Bluetooth address BluetoothReceiver put into DeviceInfo, and a
        // failed connect is reported as CONNFAIL.
        showmsg("正在连接设备。.");
        Controler
                .connectPos(deviceInfo.getIdentifier());
        if (Controler.posConnected()) {
            openDeviceListener.openSucc();
        }
        else {
            openDeviceListener.onError(CommEnum.COMMRET.CONNFAIL.ordinal(),
                    CommEnum.COMMRET.CONNFAIL.toDisplayName());
        }
    }

    /**
     * 以明文的方式获取主账号(未实现)
     *
     * @param listener 异步回调对象
     */
    public void MfgetPANPlain(GetPANListener listener) {

    }

    /**
     * 以明文的方式获取磁道数据
     *
     * @param listener 异步回调对象
     */
    public void MfgetTrackDataPlain(GetTrackDataPlainListener listener) {
        // Reads with COMBINED_N and no PAN masking. The PAN is kept in pan for MfgetEncPinblock
        // and not passed on: the listener's first argument is always an empty string.
        ReadMagcardResult r = Controler.ReadMagcard(CommEnum.READCARDTRACK.COMBINED_N, CommEnum.PANMASK.NOMASK);
        if (r.commResult.equals(CommEnum.COMMRET.NOERROR)) {
            pan = r.sPan;
            Log.w(TAG, "MfgetTrackDataPlain " + mask(pan));
            Log.w(TAG, "MfgetTrackDataPlain  r.sTrack2 =" + mask(r.sTrack2));
            Log.w(TAG, "MfgetTrackDataPlain  r.sTrack3 =" + mask(r.sTrack3));
            listener.onGetTrackDataPlainSucc("", r.sTrack2,
                    r.sTrack3);
        }
        else
            listener.onError(r.commResult.ordinal(),
                    r.commResult.toDisplayName());
    }

    /**
     * 以密文的方式获取磁道数据
     *
     * @param listener 异步回调对象
     */
    public void MfgetTrackDataCipher(GetTrackDataCipherListener listener) {

        // Same as MfgetTrackDataPlain except that the reader is asked for COMBINED rather than
        // COMBINED_N.
        ReadMagcardResult r = Controler.ReadMagcard(CommEnum.READCARDTRACK.COMBINED, CommEnum.PANMASK.NOMASK);
        if (r.commResult.equals(CommEnum.COMMRET.NOERROR)) {
            pan = r.sPan;
            Log.w(TAG, "MfgetTrackDataCipher " + mask(pan));
            Log.w(TAG, "MfgetTrackDataCipher r.sTrack2 =" + mask(r.sTrack2));
            Log.w(TAG, "MfgetTrackDataCipher r.sTrack3 =" + mask(r.sTrack3));
            listener.onGetTrackDataCipherSucc("", r.sTrack2,
                    r.sTrack3);
        }
        else
            listener.onError(r.commResult.ordinal(),
                    r.commResult.toDisplayName());
    }

    /**
     * 启动PBOC智能卡支付流程第一步
     *
     * @param param             启动PBOC第一步参数
     * @param listener          EMV处理结果回调
     * @param pbocStartListener 异步回调对象
     */
    public void MfstartPBOC(StartPBOCParam param, EMVProcessListener listener, PBOCStartListener pbocStartListener) {
        // Both amounts arrive as decimal strings and are parsed before any device call, so a
        // non-numeric value throws without starting EMV.
        long authorizedAmount = Long.parseLong(param.authorizedAmount);
        long otherAmount = Long.parseLong(param.otherAmount);
        CommEnum.TRANSTYPE transType = CommEnum.TRANSTYPE.FUNC_SALE;
        // transactionType 0x00 and 0x40 both give FUNC_SALE, 0x20 FUNC_VOID_SALE and 0x30
        // FUNC_BALANCE; any other value keeps the FUNC_SALE default.
        switch (param.transactionType) {
            case 0x00:
                transType = CommEnum.TRANSTYPE.FUNC_SALE;
                break;

            case 0x20:
                transType = CommEnum.TRANSTYPE.FUNC_VOID_SALE;
                break;

            case 0x30:
                transType = CommEnum.TRANSTYPE.FUNC_BALANCE;
                break;

            case 0x40:
                transType = CommEnum.TRANSTYPE.FUNC_SALE;
                break;

            default:
                break;
        }
        // Electronic cash is forbidden and the full EMV flow is requested on every call; only
        // forceOnline is taken from param.
        CommEnum.ECASHPERMIT ecashpermit = CommEnum.ECASHPERMIT.FORBIT;
        CommEnum.EMVEXECTYPE emvExecType = CommEnum.EMVEXECTYPE.FULL;
        CommEnum.FORCEONLINE forceOnline = param.forceOnline ? CommEnum.FORCEONLINE.YES : CommEnum.FORCEONLINE.NO;
        showmsg("");
        StartEmvResult r = Controler.StartEmv(authorizedAmount, otherAmount,
                transType, ecashpermit, emvExecType, forceOnline);
        if (r.commResult.equals(CommEnum.COMMRET.NOERROR)) {
            // Only SUCC, ONLINE and ACCEPT go on to read card data; any other result is reported
            // as OTHERERR named after that result.
            if (r.execResult.equals(CommEnum.STARTEMVRESULT.SUCC) || r.execResult.equals(CommEnum.STARTEMVRESULT.ONLINE) || r.execResult.equals(CommEnum.STARTEMVRESULT.ACCEPT)) {
                showmsg("");
                // Reads the EMV data set for this transaction type with the flag true.
                GetEmvDataResult rrr = Controler.GetEmvData(transType, true);
                if (rrr.commResult.equals(CommEnum.COMMRET.NOERROR)) {
                    StartPBOCResult pbr = new StartPBOCResult();
                    // Overwrites pan so a following MfgetEncPinblock uses this IC card's number.
                    pan = rrr.pan;
                    Log.w(TAG, "MfstartPBOC " + mask(pan));

                    // tlvData is copied only up to nDatalen: a 512-byte buffer with nDatalen 180
                    // yields 180 bytes for setICCardData.
                    byte[] bd = new byte[rrr.nDatalen];
                    Misc.memcpy(bd, rrr.tlvData, rrr.nDatalen);
                    pbr.setICCardData(bd);

                    MPosEMVProcessResult epr = new MPosEMVProcessResult();
                    epr.setExpireData(rrr.expiredate);
                    epr.setTrack2(rrr.track2);
                    epr.setPanSerial(rrr.pansn);
                    Log.w(TAG, "MfstartPBOC emvresult.getExpireData=" + epr.getExpireData());
                    Log.w(TAG, "MfstartPBOC emvresult.getTrack2=" + mask(epr.getTrack2()));
                    Log.w(TAG, "MfstartPBOC emvresult.getPanSerial=" + epr.getPanSerial());
                    // On success listener gets the EMV result first, then pbocStartListener gets
                    // the start result; every failure goes only to pbocStartListener.
                    listener.onEMVProcessSucc(epr);
                    pbocStartListener.onPBOCStartSuccess(pbr);
                }
                else
                    pbocStartListener.onError(rrr.commResult.ordinal(), rrr.commResult
                            .toDisplayName());
            }
            else
                pbocStartListener.onError(CommEnum.COMMRET.OTHERERR.ordinal(),
                        r.execResult.name());
        }
        else
            pbocStartListener
                    .onError(r.commResult.ordinal(),
                            r.commResult.toDisplayName());
    }

    /**
     * 停止EMV流程
     *
     * @param listener 异步回调对象
     */
    public void MfPBOCStop(PBOCStopListener listener) {
        // Asks the device to end the current EMV flow and reports the outcome of that exchange.
        EndEmvResult r = Controler.EndEmv();
        if (r.commResult.equals(CommEnum.COMMRET.NOERROR)) {
            listener.onPBOCStopSuccess();
        }
        else
            listener.onError(r.commResult.ordinal(),
                    r.commResult.toDisplayName());
        ;
    }

    /**
     * 激活NFC卡(未实现)
     *
     * @param listener
     */
    public void MfactiveM1Card(ActiveM1CardListener listener) {

    }

    /**
     * 休眠NFC卡(未实现)
     *
     * @param listener
     */
    public void MfpowerDownM1Card(PowerOffW1CardListener listener) {

    }


    /**
     * 验证M1卡密码(未实现)
     *
     * @param m1Model
     * @param listener
     */
    public void MfauthM1Card(M1CardAuthModel m1Model, AuthM1CardListener listener) {

    }

    /**
     * 读取M1卡内数据(未实现)
     *
     * @param bIndex
     * @param listener
     */
    public void MfreadDataFormM1Card(int bIndex, ReadM1CardDataListener listener) {

    }

    /**
     * 写入M1卡(未实现)
     *
     * @param bIndex
     * @param data
     * @param listener
     */
    public void MfwriteDataToM1Card(int bIndex, byte[] data, WriteM1CardDataListener listener) {

    }

    /**
     * 从M1卡的某块减值(未实现)
     *
     * @param bIndex
     * @param data
     * @param listener
     */
    public void MfsubDataFromM1Card(int bIndex, byte[] data, SubDataFromM1CardListener listener) {

    }

    /**
     * 向M1卡的某块加值(未实现)
     *
     * @param bIndex   M1卡数据第几块
     * @param data     数据
     * @param listener 异步回调对象
     */
    public void MfaddDataToM1Card(int bIndex, byte[] data, AddDataToM1CardListener listener) {

    }

    /**
     * 从M1卡的sIndex块复制数据到dIndex块(未实现)
     *
     * @param sIndex   源块Index
     * @param dIndex   目标块Index
     * @param listener
     */
    public void MfcopyDataFromM1Card(int sIndex, int dIndex, CopyDataFromM1CardListener listener) {

    }

    /**
     * 增加AID参数
     *
     * @param aid
     * @param listener
     */
    public void MfAddAid(byte[] aid, AddAidListener listener) {
        // The AID bytes go to the device unchanged under the ADD action; MfclearAids uses CLEAR
        // with null data.
        ICAidResult r = Controler.ICAidManage(CommEnum.ICAIDACTION.ADD, aid);
        if (r.commResult.equals(CommEnum.COMMRET.NOERROR)) {
            listener.onAddAidSucc();
        }
        else
            listener.onError(r.commResult.ordinal(),
                    r.commResult.toDisplayName());
    }

    /**
     * 增加公钥
     *
     * @param pubkey
     * @param listener
     */
    public void MfaddPubKey(byte[] pubkey, AddPubKeyListener listener) {
        // Public key bytes are forwarded unchanged under the ADD action.
        ICPublicKeyResult r = Controler.ICPublicKeyManage(CommEnum.ICPUBLICKEYACTION.ADD, pubkey);
        if (r.commResult.equals(CommEnum.COMMRET.NOERROR)) {
            listener.onAddPubKeySucc();
        }
        else
            listener.onError(r.commResult.ordinal(),
                    r.commResult.toDisplayName());
    }

    /**
     * 清AID
     *
     * @param listener
     */
    public void MfclearAids(ClearAidsListener listener) {
        // CLEAR needs no data, so null is sent as the payload.
        ICAidResult r = Controler.ICAidManage(CommEnum.ICAIDACTION.CLEAR, null);
        if (r.commResult.equals(CommEnum.COMMRET.NOERROR)) {
            listener.onClearAidsSucc();
        }
        else
            listener.onError(r.commResult.ordinal(),
                    r.commResult.toDisplayName());
    }

    /**
     * 清公钥
     *
     * @param listener
     */
    public void MfclearPubKey(ClearPubKeysListener listener) {
        // Clears the public keys on the device; like MfclearAids, it sends null as the data.
        ICPublicKeyResult r = Controler.ICPublicKeyManage(CommEnum.ICPUBLICKEYACTION.CLEAR, null);
        if (r.commResult.equals(CommEnum.COMMRET.NOERROR)) {
            listener.onClearPubKeysSucc();
        }
        else
            listener.onError(r.commResult.ordinal(),
                    r.commResult.toDisplayName());
    }

    /**
     * 开始qPBOC交易(未实现)
     *
     * @param tradeParam
     * @param listener
     */
    public void MfqpbocStartTrade(MPosQPBOCStartTradeParameter tradeParam, QpbocStartListener listener) {

    }

    /**
     * 打印凭条(未实现)
     *
     * @param copies     份数
     * @param printParam 打印内容
     * @param type       类型
     * @param listener   异步回调对象
     */
    public void MfprintSlip(int copies, ArrayList<MPosPrintLine> printParam, int type, PrintListener listener) {

    }

    /**
     * 升级固件(未实现)
     *
     * @param downloadfile 固件文件
     * @param callback     回调
     */
    public void MfupdateFirmware(String downloadfile, DownloadCallback callback) {

    }

    /**
     * 进入升级模式(未实现)
     */
    public void MfenterFirmwareUpdateMode(EnterFirmwareUpdateModeListener listener) {

    }

    /**
     * 二维码公钥设置(未实现)
     *
     * @param key       公钥
     * @param callbacks 异步回调
     */
    public void MfloadQrcodePubKey(byte[] key, LoadQrCodePublicKeyListener callbacks) {
    }


    /**
     * 产生二维码接口(未实现)
     *
     * @param baiweiData 二维码数据
     * @param pulishKey  公钥
     * @param callback   异步回调对象
     */
    public void MfcraeteQrcodImage(String baiweiData,
                                   byte pulishKey, CreateQrCodeImageListener callback) {
    }

    /****************
     * 内部使用集合
     **************************/

    //以OTHERERR错误码回调错误
    void errorother(IOnError listener, String msg) {
        // Every rejection that is not a communication failure (refused key, wrong key type) is
        // reported through this OTHERERR code.
        listener.onError(CommEnum.COMMRET.OTHERERR.ordinal(), msg);
    }

    /**
     * Registered on the application context, so the receiver's lifetime is tied to the application
     * rather than to the Context passed in. Any exception is printed and swallowed, so the Api is
     * still built without discovery callbacks.
     */
    void registerReceiver(Context context) {
        try {
            BluetoothReceiver receiver = new BluetoothReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);// 用BroadcastReceiver来取得搜索结果
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);//连接断开
            // The receiver is registered only through this local variable.
            context.getApplicationContext().registerReceiver(receiver, filter);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 蓝牙广播接受者类
     */
    class BluetoothReceiver extends BroadcastReceiver {
        /**
         * Runs on the main thread for each broadcast, independent of the thread blocked in
         * MfstartSearchDev; exceptions are caught and dropped so a bad intent cannot crash the
         * app.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Each found device becomes a DeviceInfo whose identifier is its Bluetooth
                // address, the value MfopenDevice later passes to connectPos; it is forwarded only
                // if a search listener has been set.
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    BluetoothDevice device = intent
                            .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null) {

                        Log.v(TAG,
                                new StringBuilder("Name : ")
                                        .append(device.getName())
                                        .append(" Address: ")
                                        .append(device.getAddress()).toString());
                        DeviceInfo di = new DeviceInfo();
                        di.setDevChannel(CommEnum.CONNECTMODE.BLUETOOTH);
                        di.setIdentifier(device.getAddress());
                        di.setName(device.getName());
                        if (dsl != null)
                            dsl.discoverOneDevice(di);
                        showmsg("找到蓝牙设备" + device.getName());
                    }
                }
                else if ((BluetoothDevice.ACTION_ACL_DISCONNECTED).equals(intent.getAction())) {
                }


            } catch (Exception ex) {
            }
        }
    }

    /**
     * Status messages such as the search and connect notices only go to the verbose log.
     */
    void showmsg(String showstr) {
        Log.v(TAG, showstr);
    }

}
