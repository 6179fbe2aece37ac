/*
 * Drives a card reader through the static Controler API and raw MessageSend/MessageRecv exchanges,
 * and reports each outcome to a CMFSwiperStateChangedListener rather than through return values. A
 * connect call must succeed first so that device info is stored in result. setAmount then stores
 * the amount, description and transaction type that both read paths use. startCSwiper picks one of
 * two read paths from the device version string, and each path ends in onDecodeCompleted, onError
 * or a cancel or timeout callback. After a card read, sendOnlineProcessResult hands the host reply
 * back to the device.
 */
package com.mf.mpos.swiper;

import android.content.Context;

import com.mf.mpos.message.MessageComm;
import com.mf.mpos.message.MessageRecv;
import com.mf.mpos.message.MessageSend;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.EmvTagDef;
import com.mf.mpos.pub.param.ReadCardParam;
import com.mf.mpos.pub.result.CalMacResult;
import com.mf.mpos.pub.result.EmvDealOnlineRspResult;
import com.mf.mpos.pub.result.OpenCardReaderResult;
import com.mf.mpos.pub.result.ReadCardResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.mf.mpos.pub.result.StartEmvResult;
import com.mf.mpos.util.Misc;

import java.util.ArrayList;
import java.util.List;

public class CMFSwiperController {


    /**
     * Stays null until a connect succeeds; a later failed connect leaves the previous value in
     * place.
     */
    ReadPosInfoResult result;
    Context cxt;
    CMFSwiperStateChangedListener listener;
    String amountDescribe;

    /**
     * Log tag, also read by DevicePlugListener.
     */
    String TAG = "CMFSwiperController";
    /**
     * Parsed from the string given to setAmount and passed as is to ReadCard, OpenCardReader and
     * StartEmv.
     */
    long amount;
    String currencyCode;
    CommEnum.TRANSTYPE transactionType;


    /**
     * Controler.listener is static, so plug events reach only the most recently constructed
     * controller.
     */
    public CMFSwiperController(Context cxt, CMFSwiperStateChangedListener listener) {
        this.listener = listener;
        this.cxt = cxt;

        Controler.listener = new DevicePlugListener(this);
    }

    /**
     * Builds a fresh list of EMV tag identifiers that the ReadCard path asks the device to return.
     * The IC branch of startCSwiper_shoushua keeps its own, different list, so changes here do not
     * reach it.
     */
    private List<byte[]> gettags() {
        List<byte[]> tags = new ArrayList<byte[]>();
        tags.add(EmvTagDef.EMV_TAG_9F06_TM_AID);
        tags.add(EmvTagDef.EMV_TAG_9F26_IC_AC);
        tags.add(EmvTagDef.EMV_TAG_9F27_IC_CID);
        tags.add(EmvTagDef.EMV_TAG_9F10_IC_ISSAPPDATA);
        tags.add(EmvTagDef.EMV_TAG_9F37_TM_UNPNUM);
        tags.add(EmvTagDef.EMV_TAG_9F36_IC_ATC);
        tags.add(EmvTagDef.EMV_TAG_95_TM_TVR);
        tags.add(EmvTagDef.EMV_TAG_9A_TM_TRANSDATE);
        tags.add(EmvTagDef.EMV_TAG_9C_TM_TRANSTYPE);
        tags.add(EmvTagDef.EMV_TAG_9F02_TM_AUTHAMNTN);
        tags.add(EmvTagDef.EMV_TAG_5F2A_TM_CURCODE);
        tags.add(EmvTagDef.EMV_TAG_82_IC_AIP);
        tags.add(EmvTagDef.EMV_TAG_9F1A_TM_CNTRYCODE);
        tags.add(EmvTagDef.EMV_TAG_9F03_TM_OTHERAMNTN);
        tags.add(EmvTagDef.EMV_TAG_9F33_TM_CAP);
        tags.add(EmvTagDef.EMV_TAG_9F74_IC_EC_IAC);

        tags.add(EmvTagDef.EMV_TAG_9F34_TM_CVMRESULT);
        tags.add(EmvTagDef.EMV_TAG_9F35_TM_TERMTYPE);

        tags.add(EmvTagDef.EMV_TAG_9F1E_TM_IFDSN);


        tags.add(EmvTagDef.EMV_TAG_84_IC_DFNAME);
        tags.add(EmvTagDef.EMV_TAG_9F09_TM_APPVERNO);

        tags.add(EmvTagDef.EMV_TAG_9F41_TM_TRSEQCNTR);

        tags.add(EmvTagDef.EMV_TAG_9F63_TM_BIN);

        tags.add(EmvTagDef.EMV_TAG_5F34_IC_PANSN);
        tags.add(EmvTagDef.EMV_TAG_5A_IC_PAN);
        tags.add(EmvTagDef.EMV_TAG_57_IC_TRACK2EQUDATA);
        tags.add(EmvTagDef.EMV_TAG_5F24_IC_APPEXPIREDATE);
        tags.add(EmvTagDef.EMV_TAG_9F21_TM_TRANSTIME);
        tags.add(EmvTagDef.EMV_TAG_9F40_TM_CAP_AD);
        tags.add(EmvTagDef.EMV_TAG_9B_TM_TSI);
        tags.add(EmvTagDef.EMV_TAG_9F12_IC_APNAME);
        tags.add(EmvTagDef.EMV_TAG_50_IC_APPLABEL);

        tags.add(EmvTagDef.EMV_TAG_9F39_TM_POSENTMODE);
        return tags;
    }

    /**
     * 连接蓝牙刷卡器，连接成功后读取设备信息
     */
    public boolean connectBluetoothDevice(int connectType, String bluetoothAddress) {
        Controler.connectPos(bluetoothAddress);

        boolean connected = Controler.posConnected();
        if (connected) {
            // result is filled here or in connectCSwiper, on a successful connection. startCSwiper
            // reads result.posVer, so a connection must succeed before any card read.
            result = Controler.ReadPosInfo2();

        }

        return connected;
    }

    /**
     * 连接C端刷卡器
     */
    public boolean connectCSwiper() {
        // Device info is read on a successful connection, as in connectBluetoothDevice.
        Controler.connectPos("");

        boolean connected = Controler.posConnected();
        if (connected) {
            result = Controler.ReadPosInfo2();
        }

        return connected;
    }

    /**
     * @summary 从手机端主动断开<br/>
     */
    public void disconnectBT() {
        Controler.disconnectPos();
    }

    /**
     * Sends a device command and reads the KSN as 20 plus 16 characters, 36 in total, which
     * matches the 36-character KSN read in the raw swipe paths. On success it also fires
     * onGetKsnCompleted. On a communication error it fires onError with code 1 and returns an
     * empty string.
     */
    public String getCSwiperKsn() {
        MessageSend tx_data = new MessageSend(0x8007);
        MessageRecv rx_data = MessageComm.blue_comm_prc(tx_data);

        CommEnum.COMMRET ret = rx_data.getCommRet();
        if (ret == CommEnum.COMMRET.NOERROR) {
            String ksn = rx_data.readString(20);
            ksn += rx_data.readString(16);
            listener.onGetKsnCompleted(ksn);

            return ksn;
        } else {
            listener.onError(1, ret.toDisplayName());

        }

        return "";
    }


    public boolean isDevicePresent() {

        return Controler.posConnected();
    }

    public void printData(String data) {

    }


    /**
     * 关闭控制器<br/>
     */
    public void releaseCSwiper() {
        // Same call as disconnectBT; the controller keeps its fields and its plug listener.
        Controler.disconnectPos();
    }

    /**
     * 重启C端刷卡器
     */
    public void restartCSwiper() {
        Controler.ResetPos();
    }

    /**
     * 调用之前，先确认是否成功开启过刷卡
     */
    public void sendOnlineProcessResult(String data) {


        // The whole data string is converted by Misc.asc2hex into the byte form sent to
        // EmvDealOnlineRsp. A null string fails here with a NullPointerException.
        byte[] key = Misc.asc2hex(data, data.length(), 0);

        // This local shadows the result field, which keeps holding the device info.
        EmvDealOnlineRspResult result = Controler.EmvDealOnlineRsp(true, key, key.length);

        // A communication failure reports error 1 without calling onICResponse. A reply that
        // arrives but is not SUCC reports onICResponse with 1, then error 5 carrying the auth
        // result name.
        if (result.commResult.equals(CommEnum.COMMRET.NOERROR)) {
            if (result.authResult.equals(CommEnum.EMVDEALONLINERSP.SUCC)) {
                listener.onICResponse(0, null, null);

            } else {
                listener.onICResponse(1, null, null);
                listener.onError(5, result.authResult.name());

            }
        } else {


            listener.onError(1, result.commResult.toDisplayName());

        }


    }

    public void setAmount(String amount, String describe, String currencycode, CommEnum.TRANSTYPE trstype) {
        // Long.parseLong throws NumberFormatException for empty or non-digit text such as "12.50",
        // and then none of the four fields changes.
        this.amount = Long.parseLong(amount);

        this.amountDescribe = describe;
        this.currencyCode = currencycode;
        this.transactionType = trstype;
    }

    /**
     * 开启一次新的刷卡
     */
    public void startCSwiper(int slotnum, byte[] operatorId, byte[] terminalTime, int timeout) {


        Misc.traceHex(TAG, "startCSwiper", operatorId);


        // Only devices whose version string starts with the prefix tested here use ReadCard; every
        // other device takes the raw command path.
        if (!result.posVer.startsWith("M60M-READER")) {
            startCSwiper_shoushua(slotnum, operatorId, terminalTime, timeout);

            return;
        }

        startCSwiper_mpos(slotnum, operatorId, terminalTime, timeout);


    }

    /**
     * Relies on setAmount having run; otherwise amount is 0 and the description and type are null.
     */
    public void startCSwiper_mpos(int slotnum, byte[] operatorId, byte[] terminalTime, int timeout) {

        ReadCardParam param = new ReadCardParam();

        param.setAmount(amount);
        param.setTransName(amountDescribe);
        param.setTransType(transactionType);


        param.setPinInput(true); // 需要密码输入
        param.setOnSteplistener(new CardStepListener(this));
        param.setTags(gettags());
        // The operatorId bytes become the Lsh string, which is read back through getLsh when the
        // pin block field is built.
        param.setLsh(new String(operatorId));
        // Step callbacks during this call arrive through CardStepListener, which forwards them to
        // the same listener.
        ReadCardResult readCardResult = Controler.ReadCard(param);


        if (readCardResult.isSucc()) {

            String ksn = readCardResult.ksn;
            String track2 = readCardResult.track2;

            // Gives 24 when a track 2 was read and 0 otherwise, the same convention as the raw
            // path's track2ok.
            int track2validate = readCardResult.track2Len > 0 ? 24 : 0;
            // With track 3 present, the index is half of what remains of track2 after 48
            // characters. For example, an 80-character track2 gives (80 - 48) / 2 = 16. Without
            // track 3, the track3Len value itself, 0 or below, is passed.
            int track3index = readCardResult.track3Len > 0 ?  ((track2.length() - 24 * 2) / 2):readCardResult.track3Len; // track3 index offset
            String session = readCardResult.randomdata;
            String cardnumber = readCardResult.pan;
            String expdata = readCardResult.expData;


            // Device card type 1 maps to "0", 2 to "1" and 3 to "3". Any other value keeps the
            // default "0", and fallback overrides all of them with "2".
            String cardType = "0"; // 磁卡
            switch (readCardResult.cardType) {
                case 1:
                    cardType = "0";
                    break;
                case 2:
                    cardType = "1";
                    break;
                case 3:
                    cardType = "3";
                    break;
            }

            if (readCardResult.fallback) {
                cardType = "2"; // fallback cardType
            }

            String serviceCode = readCardResult.serviceCode;

            String macprefix = "";

            new String(terminalTime);
            // The MAC input is track2, session, ksn and the hex form of terminalTime, joined in
            // that order as text. It is packed to bytes by Misc.asc2hex and MACed on the device
            // with the X99 algorithm, so changing the order or the fields changes the MAC.
            String leftInfo = track2 + session + ksn + Misc.hex2asc(terminalTime);
            int length = leftInfo.length();
            byte[] key = Misc.asc2hex(leftInfo, length, 0);
            CalMacResult calMacResult = Controler.CalMac(CommEnum.MACALG.ENCRYPTION_MAC_X99, key, key.length);

            // The returned MAC value and MAC random are joined as text, value first.
            String mac = new String(calMacResult.macvalue) + new String(calMacResult.macrandom);


            String icextend = readCardResult.icData;

            boolean haveic = true;
            // Only card type 1 is reported as having no IC data; fallback reads keep haveic true.
            if (readCardResult.cardType == 1) {
                haveic = false;


            }


            // The pin block field is the device pin block followed by the session data, the
            // literal "FF" and the Lsh string. A null or empty device pin block is replaced by 24
            // F characters instead.
            String pinblock = readCardResult.pinblock + (session) + "FF" + param.getLsh();

            if (readCardResult.pinblock==null || readCardResult.pinblock.length()==0) {
                pinblock="FFFFFFFFFFFFFFFFFFFFFFFF";

            }

            String pansn = readCardResult.pansn;

            // The fourth argument is fixed at 0 here, while the raw path passes the device's
            // track2validate byte.
            listener.onDecodeCompleted("0", ksn, track2, 0, track2validate, track3index, session, cardnumber, expdata, macprefix, cardType, mac, icextend, haveic, pinblock, pansn);


        } else {
            // Any failed ReadCard result is reported as error 1 with its communication status.
            listener.onError(1, readCardResult.commResult.toDisplayName());

        }
    }


    /**
     * Path for devices without the version prefix. It opens the reader for a combined swipe or
     * insert, then issues its own device command depending on the card type reported.
     */
    void startCSwiper_shoushua(int slotnum, byte[] operatorId, byte[] terminalTime, int timeout) {

        listener.onWaitingForCardSwipe();

        // onWaitingForCardSwipe has already fired before the reader opens, so the prompt comes
        // before the wait, which lasts up to timeout.
        OpenCardReaderResult readerResult = Controler.OpenCardReader(" ", amount, timeout, CommEnum.OPENCARDTYPE.COMBINED, "");


        if (!readerResult.commResult.equals(CommEnum.COMMRET.NOERROR)) {
            listener.onError(1, readerResult.commResult.toDisplayName());

            return;
        }


        if (readerResult.cardType.equals(CommEnum.SWIPECARDTYPE.MAGCARD)) {


            // The reply fields below are read strictly in sequence, so each read advances the
            // cursor and must stay in this order. This includes the service code, which is not
            // passed on.
            MessageSend tx_data = new MessageSend(0x8005);

            tx_data.Add(operatorId);
            tx_data.AddLL(terminalTime);
            MessageRecv rx_data = MessageComm.blue_comm_prc(tx_data);

            CommEnum.COMMRET ret = rx_data.getCommRet();
            if (ret == CommEnum.COMMRET.NOERROR) {
                byte posret = rx_data.readByte();
                // A nonzero status byte means the device could not read the card, and it is
                // reported as error 2.
                if (posret == 0x00) {
                    String ksn = rx_data.readString(36);

                    String track2 = Misc.hex2asc(rx_data.readLLByte());
                    byte track2validate = rx_data.readByte();

                    int track2ok = rx_data.readByte();

                    // Converts the flag to 24 or 0, as in the ReadCard path.
                    track2ok = track2ok>0?24:0;


                    int track3index = rx_data.readByte();
                    if (track3index >0) {
                        // Same formula as the ReadCard path: an 80-character track2 gives 16.
                        track3index = (track2.length()-24*2)/2;
                    }

                    byte[] sessionbyte = rx_data.readBytes(4);
                    String session = Misc.hex2asc(sessionbyte);

                    String cardnumber = rx_data.readLLString(true);
                    cardnumber = Misc.removef(cardnumber);

                    byte[] expdataByte = rx_data.readBytes(2);
                    String expdata = Misc.hex2asc(expdataByte);

                    String serviceCode = rx_data.readString(3);

                    byte[] mactagBuffer = rx_data.readBytes(8);
                    String macprefix = "";

                    String mataByteStr = Misc.hex2asc(mactagBuffer);

                    // Magnetic reads report card type "0", no IC data and no pin block, with the
                    // MAC bytes in hex as the MAC field.
                    listener.onDecodeCompleted("0", ksn, track2, track2validate, track2ok, track3index, session, cardnumber, expdata, macprefix, "0", mataByteStr, null, false, null, null);
                    return;
                } else {

                    listener.onError(2, "读卡失败");

                    return;
                }
            } else {

                listener.onError(1, ret.toDisplayName());
            }

        } else if (readerResult.cardType.equals(CommEnum.SWIPECARDTYPE.ICCARD)) {

            listener.onDetectIcc();
            listener.onDecodingStart();

            // The EMV kernel runs in full mode with online forced and e-cash forbidden, using the
            // stored amount, zero other amount and the stored transaction type.
            StartEmvResult emvResult = Controler.StartEmv(amount, 0L, transactionType, CommEnum.ECASHPERMIT.FORBIT, CommEnum.EMVEXECTYPE.FULL, CommEnum.FORCEONLINE.YES);

            if (!emvResult.commResult.equals(CommEnum.COMMRET.NOERROR)) {

                listener.onError(1, emvResult.commResult.toDisplayName());

                // Each return after a successful StartEmv call, including the success path below,
                // calls EndEmv so the EMV session is closed.
                Controler.EndEmv();
                return;
            }

            if (emvResult.execResult.equals(CommEnum.STARTEMVRESULT.REJECT) || emvResult.execResult.equals(CommEnum.STARTEMVRESULT.FAIL)) {
                listener.onError(3, emvResult.execResult.name());

                Controler.EndEmv();
                return;
            }
            List<byte[]> tags = new ArrayList<byte[]>();
            tags.add(EmvTagDef.EMV_TAG_9F26_IC_AC);
            tags.add(EmvTagDef.EMV_TAG_9F27_IC_CID);
            tags.add(EmvTagDef.EMV_TAG_9F10_IC_ISSAPPDATA);
            tags.add(EmvTagDef.EMV_TAG_9F37_TM_UNPNUM);
            tags.add(EmvTagDef.EMV_TAG_9F36_IC_ATC);
            tags.add(EmvTagDef.EMV_TAG_95_TM_TVR);
            tags.add(EmvTagDef.EMV_TAG_9A_TM_TRANSDATE);
            tags.add(EmvTagDef.EMV_TAG_9C_TM_TRANSTYPE);
            tags.add(EmvTagDef.EMV_TAG_9F02_TM_AUTHAMNTN);
            tags.add(EmvTagDef.EMV_TAG_5F2A_TM_CURCODE);
            tags.add(EmvTagDef.EMV_TAG_82_IC_AIP);
            tags.add(EmvTagDef.EMV_TAG_9F1A_TM_CNTRYCODE);
            tags.add(EmvTagDef.EMV_TAG_9F03_TM_OTHERAMNTN);
            tags.add(EmvTagDef.EMV_TAG_9F33_TM_CAP);
            tags.add(EmvTagDef.EMV_TAG_9F34_TM_CVMRESULT);
            tags.add(EmvTagDef.EMV_TAG_9F35_TM_TERMTYPE);
            tags.add(EmvTagDef.EMV_TAG_84_IC_DFNAME);
            tags.add(EmvTagDef.EMV_TAG_9F09_TM_APPVERNO);
            tags.add(EmvTagDef.EMV_TAG_9F1E_TM_IFDSN);
            tags.add(EmvTagDef.EMV_TAG_9F63_TM_BIN);

            tags.add(EmvTagDef.EMV_TAG_9F41_TM_TRSEQCNTR);
            tags.add(EmvTagDef.EMV_TAG_57_IC_TRACK2EQUDATA);
            tags.add(EmvTagDef.EMV_TAG_4F_IC_AID);
            tags.add(EmvTagDef.EMV_TAG_9F21_TM_TRANSTIME);
            tags.add(EmvTagDef.EMV_TAG_9F39_TM_POSENTMODE);

            tags.add(EmvTagDef.EMV_TAG_9B_TM_TSI);
            tags.add(EmvTagDef.EMV_TAG_9F12_IC_APNAME);
            tags.add(EmvTagDef.EMV_TAG_50_IC_APPLABEL);
            tags.add(EmvTagDef.EMV_TAG_5A_IC_PAN);
            tags.add(EmvTagDef.EMV_TAG_5F34_IC_PANSN);
            tags.add(EmvTagDef.EMV_TAG_5F24_IC_APPEXPIREDATE);
            tags.add(EmvTagDef.EMV_TAG_9F40_TM_CAP_AD);

            // Two passes flatten the tag list. The first sums the lengths to size one array, and
            // the second copies each tag in list order at a running offset.
            int len = 0;
            for (byte[] t : tags) {
                len += t.length;
            }
            byte[] taglen = new byte[len];
            len = 0;
            for (byte[] t : tags) {
                System.arraycopy(t, 0, taglen, len, t.length);
                len += t.length;
            }

            // The request carries operatorId as is, then terminalTime and the flattened tags, each
            // with a length prefix added by AddLL.
            MessageSend tx_data = new MessageSend(0x8006);
            tx_data.Add(operatorId);
            tx_data.AddLL(terminalTime);
            tx_data.AddLL(taglen);


            // 发送指令
            MessageRecv rx_data = MessageComm.blue_comm_prc(tx_data);

            CommEnum.COMMRET ret = rx_data.getCommRet();
            if (ret == CommEnum.COMMRET.NOERROR) {

                // Same sequential layout as the magnetic reply but with no leading status byte. It
                // is followed by the MAC, the PAN sequence number and the IC data, each
                // hex-encoded.
                String ksn = rx_data.readString(36);
                String track2 = Misc.hex2asc(rx_data.readLLByte());

                byte track2validate = rx_data.readByte();


                int track2ok = rx_data.readByte();

                track2ok = track2ok>0?24:0;

                int track3index = rx_data.readByte();
                if (track3index > 0) {
                    track3index = (track2.length()-24*2)/2;
                }

                byte[] sessionbyte = rx_data.readBytes(4);
                String session = Misc.hex2asc(sessionbyte);
                String cardnumber = rx_data.readLLString(true);
                cardnumber = Misc.removef(cardnumber);
                byte[] expdataByte = rx_data.readBytes(2);
                String expdata = Misc.hex2asc(expdataByte);
                String servicecode = rx_data.readString(3);


                byte[] macBuffer = rx_data.readBytes(8);
                String mac = Misc.hex2asc(macBuffer);

                byte[] pansnByte = rx_data.readLLByte();
                String pansn = Misc.hex2asc(pansnByte);


                byte[] icdata = rx_data.readLLByte();
                String icstr = Misc.hex2asc(icdata);

                // IC reads report card type "1" and haveic true; the pin block is null on this
                // path.
                listener.onDecodeCompleted("0", ksn, track2, track2validate, track2ok, track3index, session, cardnumber, expdata, "", "1", mac, icstr, true, null, pansn);

            } else {
                listener.onError(1, ret.toDisplayName());

                Controler.EndEmv();
                return;
            }

            Controler.EndEmv();

        } else if (readerResult.cardType.equals(CommEnum.SWIPECARDTYPE.USERCACEL)) {
            listener.onTradeCancel();

        } else if (readerResult.cardType.equals(CommEnum.SWIPECARDTYPE.TIMEOVER)) {
            listener.onTimeout();
        } else {
            // Any card type other than the four handled above is reported as error 4 with its
            // display name.
            listener.onError(4, readerResult.cardType.toDisplayName());

            return;
        }
    }

    /**
     * Delegates to Controler.CancelComm; no listener callback is fired here.
     */
    public void stopCSwiper() {
        Controler.CancelComm();

    }

}
