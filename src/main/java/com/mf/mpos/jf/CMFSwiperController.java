/*
 * Drives a card reader through the static Controler and MessageComm APIs and reports card-read
 * outcomes through CMFSwiperStateChangedListener callbacks rather than return values. A caller
 * first connects, which caches the device info. It then stores the transaction with setAmount and
 * calls startCSwiper, which picks one of two read flows from the device's version string. The
 * ReadCard flow gets card data, PIN block and IC data in one call and computes a MAC here. The
 * other flow opens the reader, then sends a raw command whose reply is parsed field by field, with
 * an EMV start and end around it for chip cards. onError codes are 1 for communication results, 2
 * for a failed magnetic decode, 3 for a rejected or failed EMV start, 4 for other reader outcomes
 * and 5 for an unsuccessful online response.
 */
package com.mf.mpos.jf;

import android.content.Context;
import android.util.Log;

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

/**
 * C座刷卡器管理器.
 *
 * <p>提供 C座读卡器的连接、刷卡、EMV 交易等功能.</p>
 */
public class CMFSwiperController {

    /**
     * Log tag for the plug events and for the hex trace in startCSwiper.
     */
    String TAG = "CMFSwiperController";

    // 交易信息
    String amountDescribe;
    String currencyCode;
    /**
     * Device info read on each successful connect; startCSwiper reads its posVer to choose a flow,
     * so it stays null until a connection succeeds.
     */
    ReadPosInfoResult result;
    /**
     * Set by setAmount and passed to both read flows; it stays 0 if setAmount is never called.
     */
    long amount;
    /**
     * Passed to ReadCard in one flow and to StartEmv in the other; null until setAmount runs.
     */
    CommEnum.TRANSTYPE transactionType;

    Context cxt;
    /**
     * Receives every callback, both from the read flows and from the plug handlers installed in
     * the constructor, so a null listener fails on the first event.
     */
    CMFSwiperStateChangedListener listener;

    /**
     * 构造函数.
     *
     * @param contain 上下文
     * @param listener 监听器
     */
    public CMFSwiperController(Context contain, CMFSwiperStateChangedListener listener) {
        this.listener = listener;
        this.cxt = contain;
        // Controler.listener is static, so each new instance replaces the handler and only the
        // most recently constructed controller gets plug and unplug events, which are logged and
        // forwarded.
        Controler.listener = new Controler.IControlerListener() {
            @Override
            public void device_Plugin(String s) {
                Log.i(TAG, "listener device_Plugin " + s);
                CMFSwiperController.this.listener.onDevicePlugged();
            }

            @Override
            public void device_Plugout(String s) {
                Log.i(TAG, "listener device_Plugout " + s);
                CMFSwiperController.this.listener.onDeviceUnplugged();
            }
        };

    }

    /**
     * 初始化 EMV 标签列表.
     *
     * @return EMV 标签列表
     */
    private List<byte[]> gettags() {
        // Builds a fresh list on each call for ReadCardParam.setTags. It differs from the
        // chip-flow list in startCSwiper_shoushua: it includes 9F06 and 9F74 and omits 4F.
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
     * 连接蓝牙设备.
     *
     * @param type 连接类型
     * @param address 设备地址
     * @return 是否连接成功
     */
    public boolean connectBluetoothDevice(int type, String address) {
        // type is not used; the connection is made by address alone, and its outcome is checked
        // afterwards through posConnected.
        Controler.connectPos(address);
        boolean bConnected = Controler.posConnected();
        if (bConnected) {
            // Cached for startCSwiper, which branches on its posVer.
            result = Controler.ReadPosInfo2();
        }
        return bConnected;
    }

    /**
     * 连接 C座刷卡器.
     *
     * @return 是否连接成功
     */
    public boolean connectCSwiper() {
        // An empty address is passed here. POS info is read on a successful connection, so
        // result is set for startCSwiper.
        Controler.connectPos("");
        boolean bConnected = Controler.posConnected();
        if (bConnected) {
            result = Controler.ReadPosInfo2();
        }
        return bConnected;
    }

    /**
     * Same effect as releaseCSwiper. result is not cleared, so the old posVer stays until the next
     * successful connect.
     */
    public void disconnectBT() {
        Controler.disconnectPos();
    }

    public String getCSwiperKsn() {
        // Sends command 32775 with no payload and reads the reply from blue_comm_prc.
        MessageSend info = new MessageSend(32775);
        MessageRecv ret = MessageComm.blue_comm_prc(info);
        CommEnum.COMMRET retCode = ret.getCommRet();

        // On success the KSN is two reply strings of 20 and 16 characters read back to back, 36 in
        // all, matching the single 36-character read in the swipe flow. It is both passed to
        // onGetKsnCompleted and returned.
        if (retCode == CommEnum.COMMRET.NOERROR) {
            //获取KSN
            String ksn = ret.readString(20) + ret.readString(16);
            listener.onGetKsnCompleted(ksn);
            return ksn;

        } else {
            // A communication failure is reported as code 1, and the method then returns an empty
            // string.
            listener.onError(1, retCode.toDisplayName());
        }
        return "";
    }

    public boolean isDevicePresent() {
        return Controler.posConnected();
    }

    public void printData(String s) {

    }

    public void releaseCSwiper() {
        Controler.disconnectPos();
    }

    public void restartCSwiper() {
        Controler.ResetPos();
    }

    public void sendOnlineProcessResult(String bTLVtags) {
        // bTLVtags is hex text packed into bytes by Misc.asc2hex; the packed array's own length,
        // not the text length, goes to EmvDealOnlineRsp. A null argument throws at length().
        byte[] rspIC = Misc.asc2hex(bTLVtags, bTLVtags.length(), 0);
        EmvDealOnlineRspResult rstOnline = Controler.EmvDealOnlineRsp(true, rspIC, rspIC.length);
        // Three outcomes: a link error gives only onError(1); SUCC gives onICResponse(0); any
        // other authResult gives onICResponse(1) followed by onError(5) with the enum name.
        if (rstOnline.commResult.equals(CommEnum.COMMRET.NOERROR)) {
            if (rstOnline.authResult.equals(CommEnum.EMVDEALONLINERSP.SUCC))
				listener.onICResponse(0, null, null);
            else {
                listener.onICResponse(1, null, null);
                listener.onError(5, rstOnline.authResult.name());
            }
        } else {
            listener.onError(1, rstOnline.commResult.toDisplayName());
        }
    }

    /**
     * 设置交易金额信息.
     *
     * @param dataa 金额
     * @param describe 描述
     * @param currency 货币代码
     * @param transtype 交易类型
     */
    public void setAmount(String dataa, String describe, String currency, CommEnum.TRANSTYPE transtype) {
        // Must be integer text: "1250" parses, "12.50" throws NumberFormatException before any of
        // the four fields is changed.
        amount = Long.parseLong(dataa);
        amountDescribe = describe;
        currencyCode = currency;
        transactionType = transtype;
    }

    /**
     * 开始 C座刷卡器读卡.
     *
     * @param type 类型
     * @param transver 流水号
     * @param key 密钥
     * @param timeout 超时时间
     */
    public void startCSwiper(int type, byte[] transver, byte[] key, int timeout) {
        Misc.traceHex(TAG, "startCSwiper", transver);
        // Only a posVer starting with "M60M-READER" takes the ReadCard path; every other model
        // uses the OpenCardReader path. result is set only by a successful connectBluetoothDevice
        // or connectCSwiper, so calling this before any connection leaves result null and throws
        // here.
        if (!result.posVer.startsWith("M60M-READER")) {
            startCSwiper_shoushua(type, transver, key, timeout);
        } else
            startCSwiper_mpos(type, transver, key, timeout);

    }

    /**
     * Single-call flow with PIN input enabled: ReadCard returns the card data, and this method
     * derives the track flags, card type code, MAC and PIN field before one onDecodeCompleted.
     * type and timeout are not used here.
     */
    public void startCSwiper_mpos(int type, byte[] transver, byte[] key, int timeout) {

        ReadCardParam p = new ReadCardParam();
        p.setAmount(amount);
        p.setTransName(amountDescribe);
        p.setTransType(transactionType);
        p.setPinInput(true);
        p.setOnSteplistener(new ReadCardParam.onStepListener() {
            @Override
            public void onStep(byte step) {
                // Steps 1 and 2 map to the waiting and chip-detected callbacks; other step values
                // are ignored.
                switch (step) {
                    case 1:
                        listener.onWaitingForCardSwipe();
                        break;
                    case 2:
                        listener.onDetectIcc();
                        break;
                }
            }
        });
        p.setTags(gettags());
        // new String(transver) decodes with the platform default charset; getLsh returns this text
        // for the PIN field below.
        p.setLsh(new String(transver));
        // This local result shadows the field, so the cached device info is untouched.
        ReadCardResult result = Controler.ReadCard(p);
        if (result.isSucc()) {
            String cardsn = result.ksn;
            String track2 = result.track2;
            // track2flag is 0x18 (24) whenever track 2 data is present, otherwise 0; the actual
            // track 2 length is not passed on.
            int track2flag = 0;
            if (result.track2Len > 0)
                track2flag = 0x18;
            // With track 3 present, its length is derived from the track2 text: 104 characters
            // gives (104 - 48) / 2 = 28. Otherwise it keeps track3Len, which is then 0 or below.
            int track3flag = result.track3Len;
            if (track3flag > 0)
                track3flag = (track2.length() - 48) / 2;
            String arpc = result.randomdata;
            String cardno = result.pan;
            String ved = result.expData;
            String servicecode = result.serviceCode;
            String cardType = "0";
            // Reader card types 1, 2 and 3 become "0", "1" and "3", and any other value keeps "0";
            // a fallback read then overrides all of them with "2".
            switch (result.cardType) {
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
            if (result.fallback)
                cardType = "2";
            String s = new String(key);
            // MAC input is the text of track2, randomdata, the KSN and the key in hex, joined and
            // packed to bytes, then MACed with ENCRYPTION_MAC_X99.
            String temp = track2 + arpc + cardsn + Misc.hex2asc(key);
            byte[] indata = Misc.asc2hex(temp, temp.length(), 0);
            CalMacResult macResult = Controler.CalMac(CommEnum.MACALG.ENCRYPTION_MAC_X99, indata, indata.length);
            // The reported MAC is the MAC value text followed by the MAC random text.
            String retMac = new String(macResult.macvalue) + new String(macResult.macrandom);
            String icdatat = result.icData;

            boolean isICc = false;
            // Any card type other than 1, including unmapped values, is flagged as chip.
            if (result.cardType != 1) {
                isICc = true;
            }
            // PIN field is pinblock, randomdata, "FF" and the serial text joined; with no PIN
            // block it becomes 24 'F' characters instead.
            String temp2 = result.pinblock + arpc + "FF" + p.getLsh();
            if (result.pinblock == null || result.pinblock.length() == 0) {
                temp2 = "FFFFFFFFFFFFFFFFFFFFFFFF";
            }
            String pansn = result.pansn;
            // The track error and the tenth argument are fixed at 0 and ""; randomdata goes in the
            // slot the other flow fills with the account sequence.
            listener.onDecodeCompleted("0", cardsn, track2, 0, track2flag, track3flag, arpc, cardno, ved, "", cardType, retMac, icdatat, isICc, temp2, pansn);

            return;
        } else {
            // Any unsuccessful read is reported as code 1 with commResult's display name.
            listener.onError(1, result.commResult.toDisplayName());
        }
    }

    /**
     * Two-stage flow: OpenCardReader waits up to timeout for a combined card read, then the card
     * type picks a raw command, 32773 for magnetic or 32774 for chip. Both replies start with the
     * same field layout, so the reads below must stay in reply order.
     */
    void startCSwiper_shoushua(int type, byte[] transver, byte[] key, int timeout) {

        listener.onWaitingForCardSwipe();
        OpenCardReaderResult result = Controler.OpenCardReader(" ", amount, timeout, CommEnum.OPENCARDTYPE.COMBINED, "");
        // cardType carries magnetic, chip, user cancel and timeout outcomes, checked in that
        // order; anything else falls to code 4.
        if (result.commResult.equals(CommEnum.COMMRET.NOERROR)) {
            //通讯成功
            if (result.cardType.equals(CommEnum.SWIPECARDTYPE.MAGCARD)) { //磁条卡
                MessageSend send = new MessageSend(32773);

                // Request body: transver as is, then key with a length prefix.
                send.Add(transver);
                send.AddLL(key);
                byte result1 = 0;
                MessageRecv ret = MessageComm.blue_comm_prc(send);
                CommEnum.COMMRET retCode = ret.getCommRet();
                if (retCode == CommEnum.COMMRET.NOERROR) {
                    //获取是否成功
                    result1 = ret.readByte();
                } else {
                    //通讯错误
                    listener.onError(1, retCode.toDisplayName());
                    return;
                }

                // A status byte of 0 means the reply carries card fields, read in order: 36-char
                // KSN, length-prefixed track 2, error byte, track 2 and 3 length bytes, 4-byte
                // sequence, length-prefixed account, 2-byte validity, 3-char service code, 8-byte
                // MAC.
                if (result1 == 0) {
                    //获取KSN
                    String ksn = ret.readString(36);
                    //获取track2
                    String track2 = Misc.hex2asc(ret.readLLByte());

                    //获取track12错误码
                    byte track1_2error = ret.readByte();
                    //获取track2长度
                    int track2length = ret.readByte();
                    // As in the ReadCard flow, a present track 2 is reported as 0x18 and a present
                    // track 3 as (track2 text length - 48) / 2.
                    if (track2length > 0)
                        track2length = 0x18;
                    //获取track3长度
                    int track3length = ret.readByte();
                    if (track3length > 0)
                        track3length = (track2.length() - 48) / 2;
                    String accountSequence = Misc.hex2asc(ret.readBytes(4));
                    String accountNo = Misc.removef(ret.readLLString(true));
                    String validityPeriod = Misc.hex2asc(ret.readBytes(2));
                    String serviceCode = ret.readString(3);
                    String mac = Misc.hex2asc(ret.readBytes(8));

                    // Magnetic results use card type "0", no IC data, isICc false, and null PIN
                    // field and PAN sequence.
                    listener.onDecodeCompleted("0", ksn, track2, track1_2error, track2length,
                            track3length, accountSequence,
                            accountNo, validityPeriod, "", "0", mac, null, false, null, null);

                } else {
                    //解码失败
                    listener.onError(2, "读卡失败");
                    return;
                }

            } else if (result.cardType.equals(CommEnum.SWIPECARDTYPE.ICCARD)) {

                listener.onDetectIcc();
                listener.onDecodingStart();
                // EMV starts with other amount 0, FORBIT, FULL execution and FORCEONLINE.YES. Only
                // REJECT and FAIL stop here; every other execResult continues to the data command.
                StartEmvResult result1 = Controler.StartEmv(amount, (long) 0, transactionType, CommEnum.ECASHPERMIT.FORBIT,
                        CommEnum.EMVEXECTYPE.FULL, CommEnum.FORCEONLINE.YES);
                if (!result1.commResult.equals(CommEnum.COMMRET.NOERROR)) {
                    listener.onError(1, result1.commResult.toDisplayName());
                } else {
                    if (result1.execResult.equals(CommEnum.STARTEMVRESULT.REJECT) || result1.execResult.equals(CommEnum.STARTEMVRESULT.FAIL)) {
                        listener.onError(3, result1.execResult.name());
                    } else {
                        List<byte[]> arrayList = new ArrayList<byte[]>();
                        arrayList.add(EmvTagDef.EMV_TAG_9F26_IC_AC);  //0x9F26
                        arrayList.add(EmvTagDef.EMV_TAG_9F27_IC_CID);    //0x9F27
                        arrayList.add(EmvTagDef.EMV_TAG_9F10_IC_ISSAPPDATA);  //0x9F10
                        arrayList.add(EmvTagDef.EMV_TAG_9F37_TM_UNPNUM);     //0x9F37
                        arrayList.add(EmvTagDef.EMV_TAG_9F36_IC_ATC); //0X9F36
                        arrayList.add(EmvTagDef.EMV_TAG_95_TM_TVR);     //0x95
                        arrayList.add(EmvTagDef.EMV_TAG_9A_TM_TRANSDATE);
                        arrayList.add(EmvTagDef.EMV_TAG_9C_TM_TRANSTYPE);
                        arrayList.add(EmvTagDef.EMV_TAG_9F02_TM_AUTHAMNTN); //0X9F02
                        arrayList.add(EmvTagDef.EMV_TAG_5F2A_TM_CURCODE); //0X5F2A
                        arrayList.add(EmvTagDef.EMV_TAG_82_IC_AIP);  //0X82
                        arrayList.add(EmvTagDef.EMV_TAG_9F1A_TM_CNTRYCODE);  //0X9F1A
                        arrayList.add(EmvTagDef.EMV_TAG_9F03_TM_OTHERAMNTN);
                        arrayList.add(EmvTagDef.EMV_TAG_9F33_TM_CAP);   //0X9F33
                        arrayList.add(EmvTagDef.EMV_TAG_9F34_TM_CVMRESULT);
                        arrayList.add(EmvTagDef.EMV_TAG_9F35_TM_TERMTYPE);
                        arrayList.add(EmvTagDef.EMV_TAG_84_IC_DFNAME);
                        arrayList.add(EmvTagDef.EMV_TAG_9F09_TM_APPVERNO);
                        arrayList.add(EmvTagDef.EMV_TAG_9F1E_TM_IFDSN);
                        arrayList.add(EmvTagDef.EMV_TAG_9F63_TM_BIN);
                        arrayList.add(EmvTagDef.EMV_TAG_9F41_TM_TRSEQCNTR);
                        arrayList.add(EmvTagDef.EMV_TAG_57_IC_TRACK2EQUDATA);  //0X57
                        arrayList.add(EmvTagDef.EMV_TAG_4F_IC_AID);
                        arrayList.add(EmvTagDef.EMV_TAG_9F21_TM_TRANSTIME);
                        arrayList.add(EmvTagDef.EMV_TAG_9F39_TM_POSENTMODE); //0X9F39
                        arrayList.add(EmvTagDef.EMV_TAG_9B_TM_TSI);
                        arrayList.add(EmvTagDef.EMV_TAG_9F12_IC_APNAME);
                        arrayList.add(EmvTagDef.EMV_TAG_50_IC_APPLABEL);
                        arrayList.add(EmvTagDef.EMV_TAG_5A_IC_PAN);
                        arrayList.add(EmvTagDef.EMV_TAG_5F34_IC_PANSN);
                        arrayList.add(EmvTagDef.EMV_TAG_5F24_IC_APPEXPIREDATE);
                        arrayList.add(EmvTagDef.EMV_TAG_9F40_TM_CAP_AD);
                        // The tags are flattened into one array: the first loop sums the lengths,
                        // the second copies each tag at running offset z, so two 2-byte tags and a
                        // 1-byte tag give a 5-byte array.
                        int size = 0;
                        for (byte[] itemTag : arrayList)
                            size += itemTag.length;
                        byte[] tngsTag = new byte[size];
                        int z = 0;
                        for (byte[] itemTag : arrayList) {
                            System.arraycopy(itemTag, 0, tngsTag, z, itemTag.length);
                            z += itemTag.length;
                        }


                        // The chip request appends the flattened tag list, length-prefixed, after
                        // transver and key.
                        MessageSend send = new MessageSend(32774);

                        send.Add(transver);
                        send.AddLL(key);
                        send.AddLL(tngsTag);
                        MessageRecv ret = MessageComm.blue_comm_prc(send);
                        CommEnum.COMMRET retCode = ret.getCommRet();
                        if (retCode == CommEnum.COMMRET.NOERROR) {
                            //获取KSN
                            String ksn = ret.readString(36);
                            //获取track2
                            String track2 = Misc.hex2asc(ret.readLLByte());

                            //获取track12错误码
                            byte track1_2error = ret.readByte();
                            //获取track2长度
                            int track2length = ret.readByte();
                            if (track2length > 0)
                                track2length = 0x18;
                            //获取track3长度
                            int track3length = ret.readByte();
                            if (track3length > 0)
                                track3length = (track2.length() - 48) / 2;
                            String accountSequence = Misc.hex2asc(ret.readBytes(4));
                            String accountNo = Misc.removef(ret.readLLString(true));
                            String validityPeriod = Misc.hex2asc(ret.readBytes(2));
                            String serviceCode = ret.readString(3);
                            String mac = Misc.hex2asc(ret.readBytes(8));
                            // After the fields shared with the magnetic reply come the
                            // length-prefixed PAN sequence and IC data.
                            String pansn = Misc.hex2asc(ret.readLLByte());
                            String icData = Misc.hex2asc(ret.readLLByte());

                            // Chip results use card type "1" and isICc true, with no PIN field.
                            listener.onDecodeCompleted("0", ksn, track2, track1_2error, track2length,
                                    track3length, accountSequence,
                                    accountNo, validityPeriod, "", "1", mac, icData, true, null, pansn);

                        } else {
                            //通讯错误
                            listener.onError(1, retCode.toDisplayName());
                        }

                    }
                }

                // EndEmv runs after every chip outcome, including a failed StartEmv and a failed
                // data command.
                Controler.EndEmv();
            } else if (result.cardType.equals(CommEnum.SWIPECARDTYPE.USERCACEL)) {
                //用户取消
                listener.onTradeCancel();
            } else if (result.cardType.equals(CommEnum.SWIPECARDTYPE.TIMEOVER)) {
                //刷卡超时
                listener.onTimeout();
            } else {
                // Any other cardType is reported as code 4 with its display name.
                listener.onError(4, result.cardType.toDisplayName());
            }
        } else {
            //通讯错误
            listener.onError(1, result.commResult.toDisplayName());
        }

    }

    public void stopCSwiper() {
        // Cancels the current Controler exchange; no listener callback is made here.
        Controler.CancelComm();
    }
}
