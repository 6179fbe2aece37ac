/*
 * Wraps a Bluetooth card reader behind a single shared instance. getMposMain builds it once: the
 * constructor resets the Controler link in Bluetooth mode, creates an ApiExecutorService around an
 * inner MposMainLongTask, and registers a receiver for device discovery. The public methods pass
 * their arguments and IApiReturn callbacks to the executor. MposMainLongTask holds the same-named
 * methods that do the blocking work through Controler and MessageComm, build hex strings from the
 * card data, and report status, track data and errors to the MposListener. The field current holds
 * the Device set on a successful connect; getDeviceInfo and finishInitDevice read it.
 */
package com.mf.mpos.yj;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.mf.mpos.lefu.IOnError;
import com.mf.mpos.message.MessageComm;
import com.mf.mpos.message.MessageRecv;
import com.mf.mpos.message.MessageSend;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.EmvTagDef;
import com.mf.mpos.pub.result.ConnectPosResult;
import com.mf.mpos.pub.result.EmvDealOnlineRspResult;
import com.mf.mpos.pub.result.GetCSwiperKsnResult;
import com.mf.mpos.pub.result.OpenCardReaderResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.mf.mpos.pub.result.StartEmvResult;
import com.mf.mpos.util.MFUtils;
import com.mf.mpos.util.Misc;
import com.mf.mpos.yeepay.DeviceParamterHelper;
import com.yeepay.mpos.support.DeviceParamter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * MposMain提供了对与底层操作设备的封装，
 * 并提供线程管理，提供事件派发，该类使用单例模式设计，仅允许有一个实例。
 */
public class MposMain {

    final static String TAG = "MposMain";
    /**
     * Set only by getMposMain and cleared by releaseDevice, so at most one instance is reachable
     * through it at a time.
     */
    static MposMain instance;

    Context context;
    MposListener listener;
    DeviceReceiver receiver;
    ApiExecutorService executor;
    /**
     * Stays null until conectionDevice succeeds; a later successful connect replaces it.
     */
    Device current = null;


    /**
     * Joins the arguments with a trailing space after each and writes them at warn level. A null
     * becomes "null", and a byte array is printed as hex of at most its first 100 bytes, so a
     * 300-byte buffer logs only 100 bytes.
     */
    static void log(Object... o) {
        int l = o.length;
        StringBuffer sb = new StringBuffer("");
        for (int i = 0; i < l; i++) {
            String s = null;
            if (o[i] == null)
                s = "null";
            else {
                // The canonical name is exactly "byte[]" only for byte arrays; other array types
                // fall through to toString.
                if (o[i].getClass().getCanonicalName().equals("byte[]"))
                    s = MFUtils.printHex((byte[]) o[i], ((byte[]) o[i]).length > 100 ? 100 : ((byte[]) o[i]).length);
                else
                    s = o[i].toString();
            }
            sb.append(s);
            sb.append(" ");
        }

        Log.w(TAG, sb.toString());
    }

    /**
     * Holds the blocking device work. One instance is created in the MposMain constructor and
     * handed to the executor, so last persists between calls.
     */
    public class MposMainLongTask {
        /**
         * Card data from one read. Most string fields hold hex text made by Misc.hex2asc from the
         * device reply; status defaults to "0".
         */
        class TradeData
        {
            public String status = "0";
            public String track2;
            public String pan;

            public String cardholderName;
            public String cardMode;
            public String expiryDate;
            public String issuerCode;
            public String reserved;
            public String randomData;
            public String emvData;
            public String signature;
            public String emvTag;


            public boolean isIcCard;
            public int keyIndex;
            public int pinCapability;
            public int panLength;
            public String ksn;
        };
        @SuppressWarnings("unused")
        MposMain mposMain;
        /**
         * Set only after a card read succeeds on either path; startGetCardNo reads it.
         */
        TradeData last;

        class ConnectResult {
            boolean connected;
            Device device;
        }

        /**
         * 连接设备,并获取设备信息
         *
         * @param unit 蓝牙设备地址
         * @return connect result
         */

        public ConnectResult conectionDevice(String unit) {
            // When the link fails, connected is false and device stays null, so callers must check
            // connected first.
            ConnectResult cr = new ConnectResult();
            ConnectPosResult r = Controler.connectPos(unit);
            cr.connected = r.bConnected;
            if (r.bConnected) {
                ReadPosInfoResult r2= Controler.ReadPosInfo2();
                GetCSwiperKsnResult r3 = Controler.GetCSwiperKsn();
                // The terminal number it reads is the one stored by finishInitDevice.
                DeviceParamterHelper helper = new DeviceParamterHelper();
                cr.device = new Device();
                // battery level is reported in five steps
                cr.device.batteryPercentage = r2.btype*100/5;
                cr.device.terminalId = helper.getParameter(DeviceParamter.DeviceParamTrmnlNo);
                cr.device.uid = r2.sn;
                cr.device.softVersion = r2.posVer;
                cr.device.psamNo = r3.padid;
                current = cr.device;
            }
            return cr;
        }

        /**
         * Posts to the main looper. startPOS uses status 0 when the card wait begins and 4 once
         * card data has been read.
         */
        private void onTransStatusChange(final int status) {
            executor.mainLooperPost(new Runnable() {

                @Override
                public void run() {
                    listener.onTransStatusChange(status);
                }
            });
        }

        /**
         * Opens the reader for a combined card wait. A magnetic card is read with request 0x8005.
         * A chip card first runs EMV and is then read with request 0x8006. Cancel and timeout go
         * to onTradeCancel and other failures go to onError, each returning a TradeData with
         * default fields. Error codes used are 1 communication, 2 read failed, 3 EMV rejected or
         * failed, 4 unexpected card type, 5 online authorisation failed.
         */
        public TradeData startPOS(String merchantId, String ydTraceNo, double txnAmt, CommEnum.TRANSTYPE transtype, int timeOut) {
            TradeData td = new TradeData();
            // The cast drops any fraction, so 123.9 becomes 123.
            long amount = (long)txnAmt;
            onTransStatusChange(0);
            OpenCardReaderResult r = Controler.OpenCardReader(" ",amount,timeOut,CommEnum.OPENCARDTYPE.COMBINED,"");
            if (!r.commResult.equals(CommEnum.COMMRET.NOERROR)) {
                if(r.commResult.equals(CommEnum.COMMRET.CANCEL)){
                    onTradeCancel();
                }else
                    onError(1, r.commResult.toDisplayName());
                return td;
            } else {
                if (r.cardType.equals(CommEnum.SWIPECARDTYPE.MAGCARD)){
                    // The request carries the trace number through Add, then the merchant id
                    // through AddLL.
                    MessageSend ms = new MessageSend(0x8005);
                    ms.Add(ydTraceNo);
                    ms.AddLL(merchantId);
                    MessageRecv arc = MessageComm.blue_comm_prc(ms);

                    CommEnum.COMMRET ret = arc.getCommRet();
                    if (ret != CommEnum.COMMRET.NOERROR) {
                        onError(1, ret.toDisplayName());
                        return td;
                    } else {
                        // A nonzero first reply byte means the read failed and ends the trade with
                        // error 2 before any other field is read.
                        int readTrackRes = arc.readByte();
                        if (readTrackRes != 0) { // none = 0
                            onError(2, "读卡失败");
                            return td;
                        }
                        td.status = "0";
                        // The reads must follow the reply layout in this order: 36-character
                        // track2, pan via readLLByte, key index, PIN flag, PAN-length flag, 4 KSN
                        // bytes, name, 2 issuer bytes, 3-character expiry, 8 random bytes.
                        td.track2 = arc.readString(36);

                        td.pan =  Misc.hex2asc(arc.readLLByte());
                        td.keyIndex = arc.readByte();
                        td.pinCapability = arc.readByte();
                        // Any nonzero PIN flag becomes 0x18 and zero stays 0x00.
                        td.pinCapability = (td.pinCapability > 0 ? 0x18 : 0x00);
                        td.panLength = arc.readByte();
                        if ( td.panLength > 0) {
                            // A nonzero flag is replaced by a length taken from the pan hex text;
                            // a 64-character pan gives (64-48)/2 = 8.
                            td.panLength = (td.pan.length() - 48) / 2;
                        }
                        td.ksn = Misc.hex2asc(arc.readBytes(4) );
                        td.cardholderName = Misc.removef(arc.readLLString(true));
                        td.issuerCode = Misc.hex2asc(arc.readBytes(2) );
                        td.reserved = "";
                        td.cardMode = "0";
                        td.expiryDate = arc.readString(3);
                        td.randomData = Misc.hex2asc(arc.readBytes(8));
                        td.emvData = null;
                        td.isIcCard = false;
                        td.signature = null;
                        td.emvTag = null;
                        // post event comming
                        onTransStatusChange(4);
                        last = td;

                        // Header fields are two hex digits each: key index, PIN capability, PAN
                        // length, the constant 4, the track2 byte count (hex characters divided by
                        // 2), and the name length in characters.
                        StringBuilder sb = new StringBuilder();
                        sb.append(String.format("%02X", td.keyIndex));
                        sb.append(String.format("%02X", td.pinCapability));
                        sb.append(String.format("%02X", td.panLength));
                        // The 4 matches the four KSN bytes read above.
                        sb.append(String.format("%02X", 4));
                        int len = td.track2.length()/2;
                        sb.append(String.format("%02X", len));
                        len = td.cardholderName.length();
                        sb.append(String.format("%02X", len));
                        // The name and issuer code are converted to hex again from their character
                        // bytes, unlike pan, ksn, track2 and randomData, which are appended as
                        // read.
                        sb.append(td.pan).append(td.ksn).append(td.track2)
                                .append(Misc.hex2asc(td.cardholderName.getBytes()))
                                .append(Misc.hex2asc(td.issuerCode.getBytes()))
                                .append(td.randomData);
                        // Prefixes FF00 and four hex digits of the body's byte count; a body of
                        // 100 hex characters gets the prefix FF000032.
                        sb.insert(0, String.format("FF00%04X", sb.toString().length()/2));

                        // The listener receives the cardholder name and the whole hex string on
                        // the main looper.
                        onGetTrackData(td.cardholderName, sb.toString());
                        return td;
                    }
                } else if (r.cardType.equals(CommEnum.SWIPECARDTYPE.ICCARD)){
                    onDetectIcc();
                    onDecodingStart();
                    // Starting EMV
                    StartEmvResult r2 = Controler.StartEmv(amount, 0L,
                            transtype, CommEnum.ECASHPERMIT.FORBIT,
                            CommEnum.EMVEXECTYPE.FULL, CommEnum.FORCEONLINE.YES);
                    // StartEmv runs the full flow with forced online, e-cash forbidden and an
                    // other-amount of 0. A communication failure is reported with error 1 and
                    // skips the read.
                    if (!r2.commResult.equals(CommEnum.COMMRET.NOERROR)) {
                        onError(1,r2.commResult.toDisplayName());
                    }else {
                        // Only REJECT and FAIL stop here; every other result continues to the
                        // 0x8006 read.
                        if(r2.execResult.equals(CommEnum.STARTEMVRESULT.REJECT)||r2.execResult.equals(CommEnum.STARTEMVRESULT.FAIL))
                            onError(3,r2.execResult.name());
                        else{
                            // These tag ids are joined in this order into eDat, which becomes the
                            // last field of the 0x8006 request.
                            List<byte[]> emvTags = new ArrayList<byte[]>();
                            emvTags.add(EmvTagDef.EMV_TAG_9F26_IC_AC);
                            emvTags.add(EmvTagDef.EMV_TAG_9F27_IC_CID);
                            emvTags.add(EmvTagDef.EMV_TAG_9F10_IC_ISSAPPDATA);
                            emvTags.add(EmvTagDef.EMV_TAG_9F37_TM_UNPNUM);
                            emvTags.add(EmvTagDef.EMV_TAG_9F36_IC_ATC);
                            emvTags.add(EmvTagDef.EMV_TAG_95_TM_TVR);
                            emvTags.add(EmvTagDef.EMV_TAG_9A_TM_TRANSDATE);
                            emvTags.add(EmvTagDef.EMV_TAG_9C_TM_TRANSTYPE);
                            emvTags.add(EmvTagDef.EMV_TAG_9F02_TM_AUTHAMNTN);
                            emvTags.add(EmvTagDef.EMV_TAG_5F2A_TM_CURCODE);
                            emvTags.add(EmvTagDef.EMV_TAG_82_IC_AIP);
                            emvTags.add(EmvTagDef.EMV_TAG_9F1A_TM_CNTRYCODE);
                            emvTags.add(EmvTagDef.EMV_TAG_9F03_TM_OTHERAMNTN);
                            emvTags.add(EmvTagDef.EMV_TAG_9F33_TM_CAP);
                            emvTags.add(EmvTagDef.EMV_TAG_9F34_TM_CVMRESULT);
                            emvTags.add(EmvTagDef.EMV_TAG_9F35_TM_TERMTYPE);
                            emvTags.add(EmvTagDef.EMV_TAG_9F1E_TM_IFDSN);
                            emvTags.add(EmvTagDef.EMV_TAG_84_IC_DFNAME);
                            emvTags.add(EmvTagDef.EMV_TAG_9F09_TM_APPVERNO);
                            emvTags.add(EmvTagDef.EMV_TAG_9F41_TM_TRSEQCNTR);
                            // The first pass sums the tag lengths to size eDat; the second copies
                            // each tag at the running offset.
                            int len = 0;
                            for(byte[] i : emvTags)
                                len+=i.length;
                            byte[] eDat = new byte[len];
                            len = 0;
                            for(byte[] i : emvTags)
                            {
                                System.arraycopy(i, 0, eDat, len, i.length);
                                len+=i.length;
                            }

                            MessageSend mgsSp = new MessageSend(0x8006);
                            mgsSp.Add(ydTraceNo);
                            mgsSp.AddLL(merchantId);
                            mgsSp.AddLL(eDat);
                            MessageRecv msgRp = MessageComm.blue_comm_prc(mgsSp);
                            CommEnum.COMMRET rp = msgRp.getCommRet();
                             if(rp==CommEnum.COMMRET.NOERROR){
                                 td.status = "0";
                                 // The chip reply differs from the magnetic one. The name comes
                                 // through readLLByte as hex, and emvTag and emvData follow the
                                 // random bytes. A final LL string becomes the holderName given to
                                 // the listener.
                                 td.track2 = msgRp.readString(36);
                                 td.pan = Misc.hex2asc(msgRp.readLLByte());
                                 td.keyIndex = msgRp.readByte();

                                 td.pinCapability = msgRp.readByte();
                                 td.pinCapability = (td.pinCapability > 0 ? 0x18 : 0x00);
                                 td.panLength = msgRp.readByte();
                                 if (td.panLength > 0) {
                                     td.panLength = (td.pan.length() - 48) / 2;
                                 }
                                 td.ksn = Misc.hex2asc(msgRp.readBytes(4));
                                 td.cardholderName =  Misc.hex2asc(msgRp.readLLByte());
                                 td.issuerCode = Misc.hex2asc(msgRp.readBytes(2) );
                                 td.reserved = "";
                                 td.cardMode = "1";
                                 td.expiryDate = msgRp.readString(3);
                                 td.randomData = Misc.hex2asc(msgRp.readBytes(8));
                                 td.emvTag = Misc.hex2asc(msgRp.readLLByte());
                                 td.emvData = Misc.hex2asc(msgRp.readLLByte());
                                 td.isIcCard = true;
                                 td.signature = null;
                                 String holderName = Misc.removef(msgRp.readLLString(true));
                                // post event comming
                                 onTransStatusChange(4);
                                 last = td;

                                 StringBuilder sb = new StringBuilder();
                                 // The first field is four hex digits of the emvData byte count
                                 // minus 4. For example, 40 hex characters make 20 bytes, which
                                 // gives 0010.
                                 sb.append(String.format("%04X", td.emvData.length() / 2 - 4));
                                 sb.append(String.format("%02X", 4));
                                 sb.append(String.format("%02X", 4));
                                 int len2;
                                 len2 = td.track2.length()/2;
                                 sb.append(String.format("%02X", len2));
                                 // The name length is its byte count minus 4; cardholderName here
                                 // is already hex text, so its character count is halved.
                                 len2 = td.cardholderName.length()/2-4;
                                 sb.append(String.format("%02X", len2));
                                 sb.append(td.emvData)
                                         .append(td.track2)
                                         .append(td.cardholderName)
                                         .append("30" + Misc.hex2asc(td.emvTag.getBytes()))
                                         .append(Misc.hex2asc(td.issuerCode.getBytes()))
                                         .append(td.randomData);
                                 // Chip data gets the prefix FC00, where magnetic data gets FF00,
                                 // followed by the body's byte count in four hex digits.
                                 sb.insert(0, String.format("FC00%04X",sb.toString().length()/2));
                                 onGetTrackData(holderName, sb.toString());
                             }else
                            onError(1, rp.toDisplayName());
                     }
                }
                // Runs after every chip-card outcome once the card type was ICCARD, including EMV
                // failures and read errors.
                Controler.EndEmv();
                }else if (r.cardType.equals(CommEnum.SWIPECARDTYPE.USERCACEL)||r.cardType.equals(CommEnum.SWIPECARDTYPE.TIMEOVER)){
                    // Both a user cancel and a timeout are reported as a cancel, not an error.
                    onTradeCancel();
                }
                else{
                    onError(4,r.cardType.toDisplayName());
                }
            }
            return td;
        }
        public int sendPayResult(boolean res, String arg, byte[] panInf) {
            int ret = 0;
            // The device is told the online result given in res, and the given data and its
            // length are forwarded. The method always returns 0.
            EmvDealOnlineRspResult dlr = Controler.EmvDealOnlineRsp(res, panInf, panInf.length);
            // SUCC gives onICResponse(0). Any other authorisation result gives onICResponse(1)
            // plus error 5, and a communication failure gives error 1. panInf must not be null
            // because its length is read.
            if (dlr.commResult.equals(CommEnum.COMMRET.NOERROR)) {
                if(dlr.authResult.equals(CommEnum.EMVDEALONLINERSP.SUCC))
                    onICResponse(0, null, null);
                else {
                    onICResponse(1, null, null);
                    onError(5, dlr.authResult.name());
                }
            } else {
                onError(1, dlr.commResult.toDisplayName());
            }
            return ret;
        }

        private void onDetectIcc() {
        }

        private void onDecodingStart() {
        }

        /**
         * The posted runnable is empty, so the arguments currently reach no listener.
         */
        private void onICResponse(int responseStatus, Object trxStatus, Object icStatus) {
            executor.mainLooperPost(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        /**
         * Goes through executor.WaitRet, while the status and track-data events use
         * mainLooperPost.
         */
        private void onError(int ret, String msg) {
            final int fret = ret;
            final String fmsg = msg;
            executor.WaitRet(new Runnable() {

                @Override
                public void run() {
                    listener.onYJEMVError(fret, fmsg);
                }
            });
        }
        private void onTradeCancel() {
            executor.WaitRet(new Runnable() {

                @Override
                public void run() {
                    listener.onFlotCardCancer();
                    // After the listener is told of the cancel, 1 is handed to the executor
                    // through SetRet.
                    executor.SetRet(1);
                }
            });
        }



        private void onTimeout() {
        }

        void onGetTrackData(String name, String Tlv) {
            final String exdata = name;
            final String mposData = Tlv;
            executor.mainLooperPost(new Runnable() {
                public void run() {
                    listener.onGetTrackData(exdata, mposData);
                }
            });

        }

        public String startGetCardNo() {
            // Returns the cardholderName field of the last read, so a card must have been read
            // first.
            return last.cardholderName;
        }
        public int finishInitDevice(String terminalId, String uid, String softVersion) {
            DeviceParamterHelper helper = new DeviceParamterHelper();
            // Stores the terminal number so that the next conectionDevice reads it into the new
            // Device; a device already connected is updated directly.
            helper.addParameter(DeviceParamter.DeviceParamTrmnlNo, terminalId);
            if(current!=null)
                current.terminalId = terminalId;
            return 0;
        }

    }
    public void setScreenLight(int patid) {

    }


    /**
     * An ACTION_FOUND broadcast with a device is logged and passed to onFindDevice. ACL disconnect
     * broadcasts are matched but cause no action.
     */
    class DeviceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if ( BluetoothDevice.ACTION_FOUND.equals(intent.getAction()) ){
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if(device!=null)
                    {
                        Log.v(TAG,"Name : "+device.getName()+" Address: "+device.getAddress());
                        showmsg("找到蓝牙设备 " + device.getName() + " " + device.getAddress());
                        listener.onFindDevice(device);
                    }
                } else if ( BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction()) ){

                }
            } catch (Exception e) {
                ;
            }
        }
    }

    void registerReceiver()
    {
        try{
            receiver = new DeviceReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            // Registered through the application context; unregisterReceiver uses the same one, so
            // the pair must stay on that context.
            context.getApplicationContext().registerReceiver(receiver,filter);
        }catch(Exception e ){
            e.printStackTrace();
        }
    }

    void unregisterReceiver()
    {
        try {
            context.getApplicationContext().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The order matters. Any old link is dropped, then Controler is initialised in Bluetooth mode
     * before the executor can run device calls, and discovery broadcasts are wired last.
     */
    MposMain(Context context_, MposListener listener_) {
        context = context_;
        listener = listener_;
        Controler.disconnectPos();
        Controler.Init(context,CommEnum.CONNECTMODE.BLUETOOTH,1);
        executor = new ApiExecutorService(new MposMainLongTask(), context_);
        registerReceiver();
    }

    /**
     * Only the first call's context and listener are used; later calls return the existing
     * instance and ignore their arguments until releaseDevice clears it.
     */
    public static MposMain getMposMain(Context context_, MposListener listener_) {
        if (instance == null)
            instance = new MposMain(context_, listener_);
        return instance;
    }


    /**
     * The receiver stays registered here. unregisterReceiver has to be called on its own. The next
     * getMposMain builds a new instance, with the link set up again.
     */
    public void releaseDevice() {
        Controler.disconnectPos();
        Controler.Destory();
        instance = null;
    }

    /**
     * Get API Version
     */

    public String getApiVersion() {
        return Controler.SDKVer();
    }


    /**
     * 调用设备取卡号，结果通过 onBackCardNo 回调返回
     *
     * @return 1
     */
    public int startGetCardNo() {
        // The executor's result is cast to String and delivered to onBackCardNo.
        executor.run(new IApiReturn() {

            @Override
            public void OnReturn(Object r) {
                listener.onBackCardNo((String) r);
            }
        });
        return 1;
    }

    /**
     * Passes the online response data back to the device.
     *
     * @param response online result
     * @param arg      additional argument
     * @param panInf   online response data for the card
     * @return 0
     */
    public int sendPayResult(boolean response, String arg, byte[] panInf) {
        // The callback does nothing; the outcome reaches the app through the listener events
        // raised by the long task.
        executor.run(response, arg, panInf, new IApiReturn() {
            @Override
            public void OnReturn(Object r) {
            }
        });
        return 0;
    }

    /**
     * 开始一笔交易
     *
     * @param dciCash   刷卡金额，最小币种单位(人民币为分)
     * @param trxType   TRX_TYPE, 交易类型
     * @param timeoutMS 最长等待时间
     * @return 1
     */
    public int startPOS(String urlParams, String connectTimes, double dciCash, CommEnum.TRANSTYPE trxType, int timeoutMS) {
        // Arguments go to the executor in the same order that MposMainLongTask.startPOS takes
        // them; progress and results arrive only through listener events.
        executor.run(urlParams, connectTimes, dciCash, trxType, timeoutMS, new IApiReturn() {
            @Override
            public void OnReturn(Object r) {
            }
        });
        return 1;
    }

    /**
     * Not supported; always returns -1.
     *
     * @param keyData Type hex
     * @return -1
     */
    public int reSetMasterkey(String keyData) {
        return -1;
    }

    public Device getDeviceInfo() {
        return current;
    }

    public Set<BluetoothDevice> getBondedDevices() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter.getBondedDevices();
    }

    /**
     * Not supported; does nothing.
     *
     * @param index LCD Screen Index.
     * @param flag  reserve.
     * @param text  String to display
     */
    public void LcdString(int index, int flag, String text) {
    }

    public void conectionDevice(BluetoothDevice target, boolean announce) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Discovery is stopped before the connect starts.
        bluetoothAdapter.cancelDiscovery();
        executor.run(target.getAddress(),new IApiReturn()
        {

            @Override
            public void OnReturn(Object r) {
                // The result is treated as a ConnectResult: connected gives onDeviceConnected and
                // anything else gives onDeviceConnectTimeout.
                MposMainLongTask.ConnectResult cr = (MposMainLongTask.ConnectResult)r;
                if(cr.connected)
                    listener.onDeviceConnected();
                else
                    listener.onDeviceConnectTimeout();
            }

        });
    }

    /**
     * Reports a generic error with the given message.
     */
    void errorother(IOnError onError, String msg) {
        // The error code passed is the ordinal of OTHERERR.
        onError.onError(CommEnum.COMMRET.OTHERERR.ordinal(), msg);
    }

    /**
     * Writes a status message to the log.
     *
     * @param msg message
     */
    void showmsg(String msg) {
        log(msg);
    }

    public int finishInitDevice(String closeChinaNetworkUrl, String minutes, String title) {
        // No callback is given, so the caller only gets 1 back.
        executor.run(closeChinaNetworkUrl, minutes, title);
        return 1;
    }

    public int startScanDevice() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // enable() returns before the adapter is on, so startDiscovery may return false on the
        // first call after enabling.
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
        Controler.disconnectPos();
        showmsg("正在搜索设备。.");
        bluetoothAdapter.cancelDiscovery();
        // Returns 1 when discovery started and 0 otherwise; found devices arrive through
        // DeviceReceiver and onFindDevice.
        boolean br = bluetoothAdapter.startDiscovery();
        if(br)
            return 1;
        else
            return 0;
    }

    public int cancelWaitForCard() {
        // Returns 1 whatever CancelComm does.
        Controler.CancelComm();
        return 1;
    }
}
