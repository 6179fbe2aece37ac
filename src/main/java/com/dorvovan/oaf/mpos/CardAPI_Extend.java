/*
 * Turns card, IC-chip, MAC and PBOC/EMV requests into command packets and posts them on the
 * EventBus as RequestData for the device link to carry. One shared ResponseReceiver collects the
 * replies. For PBOC start, second authorization and terminal setup, the session's PBOC type and
 * connected machine decide where the work runs. One path runs the EMV kernel locally through
 * EmvL2, with results going straight to the callback. The other sends the packet to the device.
 * While the local kernel runs, DataFetcher turns each card read or APDU it needs into a request
 * posted here and a blocking wait for the ResponseData reply.
 */
package com.dorvovan.oaf.mpos;

import android.os.Environment;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.libpboc.EmvL2;
import com.dorvovan.libpboc.callback.AppInfo;
import com.dorvovan.libpboc.callback.CerInfo;
import com.dorvovan.libpboc.callback.ConfirmCardNoInfo;
import com.dorvovan.libpboc.callback.InputPwdInfo;
import com.dorvovan.libpboc.callback.ReadCardAgainInfo;
import com.dorvovan.oaf.apiv2_extend.CallBackCardInterface_Extend;
import com.dorvovan.oaf.apiv2_extend.RequestCardInterface_Extend;
import com.dorvovan.oaf.card.ICCardInfo;
import com.dorvovan.oaf.card.PbocQPBOCProcessAttribute;
import com.dorvovan.oaf.card.SecondAuthResult;
import com.dorvovan.oaf.card.StartPbocOptionAttribute;
import com.dorvovan.oaf.key.CalculationMAC;
import com.dorvovan.oaf.key.PbocAttribute;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import oaf.datahub.DatahubInit;
import oaf.datahub.protocol.PackageUtils;
import oaf.datahub.protocol.RequestData;
import oaf.datahub.protocol.ResponseData;

import org.scf4a.ConnSession;
import org.scf4a.Event;

public class CardAPI_Extend implements RequestCardInterface_Extend {
    /**
     * Static, so every instance shares one receiver; it is created by the first constructor and
     * registered with the EventBus at most once.
     */
    private static ResponseReceiver eventReceiver = null;
    private EmvL2 emvL2 = null;
    private CallBackCardInterface_Extend callback;

    /**
     * Fixed answers for the local kernel's prompts: PIN and certificate steps get true,
     * card-number confirm gets true, the EC switch gets false, the amount is twelve zero digits
     * and application index 1 is chosen. A read-card-again prompt gets no reply.
     */
    private EmvL2.OnEmvL2Listener emvListener = new EmvL2.OnEmvL2Listener() {
        @Override
        public void onCardHolderInputPin(InputPwdInfo inputPwdInfo) {
            emvL2.onSetPinInputResponse(true, false);
        }

        @Override
        public void onCertVerify(CerInfo cerInfo) {
            emvL2.onSetCertVerifyResponse(true);
        }

        @Override
        public void onConfirmCardNo(ConfirmCardNoInfo confirmCardNoInfo) {
            emvL2.onSetConfirmCardNoResponse(true);
        }

        @Override
        public void onConfirmEcSwitch() {
            emvL2.onSetConfirmEcSwitchResponse(false);
        }

        @Override
        public void onReadCardAgain(ReadCardAgainInfo readCardAgainInfo) {
        }

        @Override
        public void onRequestAmount() {
            emvL2.onSetRequestAmountResponse("000000000000");
        }

        @Override
        public void onSelApp(AppInfo appInfo) {
            emvL2.onSetSelAppResponse(1);
        }
    };

    /**
     * Lets the synchronous EmvL2 kernel read the card through the asynchronous EventBus: each
     * fetch posts a request, then parks the kernel's thread on a one-count latch until onEvent
     * stores the reply.
     */
    public class DataFetcher implements EmvL2.EmvFetchDataHandler {
        private byte[] result = null;
        private CountDownLatch latch;

        // The reply to the request posted below; EventBus calls only public methods of public classes.
        public void onEvent(ResponseData response) {
            result = response.getData();
            // Releases the thread waiting in fetchIcTrackInfo or sendApdu. This only happens while
            // that method has this object registered, so the latch is set.
            latch.countDown();
        }

        @Override
        public byte[] fetchIcTrackInfo() {
            // The object is registered and the latch made before the request goes out, so a reply
            // that arrives at once is not missed.
            EventBus.getDefault().register(this);
            latch = new CountDownLatch(1);

            requestIcTrack();

            try {
                // onEvent carries no thread mode, so EventBus 2 delivers it on the posting thread;
                // the ResponseData must be posted from a thread other than the one blocked here.
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Unregistering after each fetch stops later ResponseData events from reaching a null
            // latch.
            latch = null;
            EventBus.getDefault().unregister(this);
            return result;
        }

        @Override
        public byte[] sendApdu(byte[] apdu) {
            // The first two bytes become the head and the rest the body; an APDU shorter than two
            // bytes makes copyOfRange throw IllegalArgumentException. Example: a 5-byte APDU gives
            // a 2-byte head and a 3-byte body.
            byte apduHead[] = Arrays.copyOf(apdu, 2);
            byte apduBody[] = Arrays.copyOfRange(apdu, 2, apdu.length);

            EventBus.getDefault().register(this);
            latch = new CountDownLatch(1);
            // Card type 0, with the body sent before the head, each with its own two-byte length.
            requestSendApduEx(0, apduBody, apduBody.length, apduHead, apduHead.length);

            try {
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            latch = null;
            EventBus.getDefault().unregister(this);
            return result;
        }
    }

    /**
     * One fetcher per instance, handed to every local startEmv call.
     */
    private CardAPI_Extend.DataFetcher dataFetcher = new DataFetcher();

    /**
     * emvL2 is null when this body starts, so each instance takes the EmvL2 singleton.
     */
    public CardAPI_Extend() {
        if (emvL2 == null)
            emvL2 = EmvL2.getInstance();

        if (eventReceiver == null) {
            eventReceiver = new ResponseReceiver();
        }

        LogUtils.debug("connect to machine type: {}", ConnSession.getInstance().getConnectMachine());

        if (!EventBus.getDefault().isRegistered(eventReceiver)) {
            EventBus.getDefault().register(eventReceiver);
        }
    }

    /**
     * Runs the local kernel synchronously with its app id pointing at the /emv/k100 folder under
     * external storage, then hands the kernel's returned bytes to the callback as ICCardInfo.
     */
    private void startEmv(StartPbocOptionAttribute option) {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        LogUtils.debug("path:{}", path + "/emv/k100");
        emvL2.setAppId(path + "/emv/k100");


        // The TLV goes in without the two-byte length prefix that the device path adds in
        // sendStartPbocOption.
        byte[] secondAuth = emvL2.startEmv(option.getTlv(), option.getTlv().length, option.isRf(), option.getTEK2_TEXT(), dataFetcher, emvListener);

        if (callback != null) {
            callback.onReceivePbocStartOption(new ICCardInfo(secondAuth));
        }
    }

    /**
     * Local counterpart of sendSecondAuthorize: the same length-prefixed TLV goes to the kernel,
     * and its reply reaches the callback as SecondAuthResult.
     */
    private void secondAuthorize(PbocAttribute option) {
        // 添加长度
        byte[] byTlvPack = option.getTlv();
        int iLen = byTlvPack.length;

        // The packet is the two bytes from int2BCDByteArray followed by the TLV. Example: a
        // 10-byte TLV gives a 12-byte array with the TLV starting at index 2.
        byte[] arrTlvPack = new byte[iLen + 2];

        byte[] len = ByteUtils.int2BCDByteArray(iLen);
        arrTlvPack[0] = len[0];
        arrTlvPack[1] = len[1];

        System.arraycopy(byTlvPack, 0, arrTlvPack, 2, byTlvPack.length);
        byte[] secondAuthData = emvL2.secondAuthorize(arrTlvPack, arrTlvPack.length);
        LogUtils.debug("secondAuthData: {}", ByteUtils.byteArray2HexString(secondAuthData));

        if (callback != null) {
            LogUtils.debug("send secondAuthData to Caller by CallBack!");
            callback.onReceivePbocSecondAuthorize(new SecondAuthResult(secondAuthData));
        }
    }

    /**
     * The kernel's int result is passed to the callback unchanged.
     */
    private void setPosTerminal(byte[] data) {
        int result = emvL2.setTerminalAttribute(data, data.length);
        LogUtils.debug("K100 requestPbocSetPosTerminal() result：{}", result);

        if (callback != null) {
            callback.onReceiveSetPosTerminal(result);
        }
    }

    /**
     * Every device command except reset leaves through here; the reply comes back later as a
     * ResponseData event.
     */
    private void postRequest(byte[] cmd, byte[] data) {
        EventBus.getDefault().post(new RequestData(cmd, data));
    }

    /**
     * Device path for requestPbocStartOption, with the same two-byte length prefix as
     * secondAuthorize.
     */
    private void sendStartPbocOption(StartPbocOptionAttribute option) {
        byte cmd[] = PackageUtils.CMD_PBOC_START_PBOC_OPTION;

        byte[] byTlvPack = option.getTlv();
        int iLen = byTlvPack.length;

        byte[] arrTlvPack = new byte[iLen + 2];

        byte[] len = ByteUtils.int2BCDByteArray(iLen);
        arrTlvPack[0] = len[0];
        arrTlvPack[1] = len[1];

        System.arraycopy(byTlvPack, 0, arrTlvPack, 2, byTlvPack.length);

        postRequest(cmd, arrTlvPack);
    }

    private void sendSecondAuthorize(PbocAttribute option) {
        byte cmd[] = PackageUtils.CMD_PBOC_SECOND_AUTHORIZE;

        // 添加长度
        byte[] byTlvPack = option.getTlv();
        int iLen = byTlvPack.length;

        byte[] arrTlvPack = new byte[iLen + 2];

        byte[] len = ByteUtils.int2BCDByteArray(iLen);
        arrTlvPack[0] = len[0];
        arrTlvPack[1] = len[1];

        System.arraycopy(byTlvPack, 0, arrTlvPack, 2, byTlvPack.length);

        postRequest(cmd, arrTlvPack);
    }

    /**
     * Because the receiver is static, this stops reply delivery for every instance, not just one.
     */
    public static void unRegister() {
        EventBus.getDefault().unregister(eventReceiver);
    }

    /**
     * The caller's answers go to the same kernel response methods that emvListener already answers
     * with fixed values.
     */
    @Override
    public void onCardHolderInputPinResult(boolean error, boolean byPass) {
        emvL2.onSetPinInputResponse(error, byPass);
    }

    @Override
    public void onSetCertVerifyResponse(boolean error) {
        emvL2.onSetCertVerifyResponse(error);
    }

    @Override
    public void onSetConfirmCardNoResponse(boolean result) {
        emvL2.onSetConfirmCardNoResponse(result);
    }

    @Override
    public void onSetSelAppResponse(int selAppIdx) {

        emvL2.onSetSelAppResponse(selAppIdx);
    }

    @Override
    public void requestCalculationMAC(int iDesMode, int iMacMode, int iDataMode, byte[] byData) {
        byte[] cmd = PackageUtils.CMD_DEVICE_CALCULATION_MAC;

        CalculationMAC macParam = new CalculationMAC(iDesMode, iMacMode, iDataMode, byData);

        // Layout: key owner, MAC type and certificate format at one byte each, two length bytes,
        // then the text. Example: 8 bytes of text make a 13-byte packet.
        byte[] data = new byte[1 + 1 + 1 + 2 + macParam.getText().length];

        data[0] = (byte) macParam.getKeyOwner();
        data[1] = (byte) macParam.getMacType();
        data[2] = (byte) macParam.getCertificateFormat();
        byte[] len = ByteUtils.int2BCDByteArray(macParam.getText().length);
        data[3] = len[0];
        data[4] = len[1];

        System.arraycopy(macParam.getText(), 0, data, 5, macParam.getText().length);

        postRequest(cmd, data);
    }

    @Override
    public void requestCheckCard(int cardType, int timeout, int pattenBegin, int pattenEnd) {
        byte[] cmd = PackageUtils.CMD_CARD_CHECK;

        byte type = (byte) cardType;
        // timeout is cast to short, so only its low 16 bits are sent.
        byte[] tmo = ByteUtils.short2ByteArrayHigh((short) timeout);

        byte[] data = new byte[5];
        data[0] = type;
        data[1] = tmo[0];
        data[2] = tmo[1];
        data[3] = (byte) pattenBegin;
        data[4] = (byte) pattenEnd;

        postRequest(cmd, data);
    }

    @Override
    public void requestCheckCard(int cardType, int timeout, int pattenBegin, int pattenEnd, byte[] cardInfo) {
        // timeout: 超时时间 short int
        // pattenBegin 指定卡片位显示内容的前N位
        // pattenEnd 指定卡片位显示内容的后N位
        // cardInfo 卡号
        int totalLen = 1 + 2 + 1 + 1 + 1 + cardInfo.length;
        byte[] cmd = PackageUtils.CMD_CARD_CHECK;
        byte[] tmo = ByteUtils.short2ByteArrayHigh((short) timeout);


        // Same five-byte head as the shorter overload, then one length byte and the card number.
        // Example: a 19-byte cardInfo makes 25 bytes.
        byte[] dataBody = new byte[totalLen];
        dataBody[0] = (byte) cardType;
        dataBody[1] = tmo[0];
        dataBody[2] = tmo[1];
        dataBody[3] = (byte) pattenBegin;
        dataBody[4] = (byte) pattenEnd;

        byte[] lenOfCard = ByteUtils.int2BCDByteArray(cardInfo.length);
        // Only the second of the two bytes from int2BCDByteArray is kept, so the length field here
        // is one byte.
        dataBody[5] = lenOfCard[1];

        System.arraycopy(cardInfo, 0, dataBody, 6, cardInfo.length);

        postRequest(cmd, dataBody);
    }

    @Override
    public void requestCloseCheckCard(int cardType) {
        byte[] cmd = PackageUtils.CMD_CARD_CLOSE;
        byte[] data = new byte[1];
        data[0] = (byte) cardType;

        postRequest(cmd, data);
    }

    /**
     * Public with an empty payload; DataFetcher.fetchIcTrackInfo calls it and waits for the reply.
     */
    public void requestIcTrack() {
        byte[] cmd = PackageUtils.CMD_CARD_IC_TRACK;
        byte[] data = new byte[0];

        postRequest(cmd, data);
    }

    @Override
    public void requestIccState() {
        byte[] cmd = PackageUtils.CMD_ICC_GET_STATE;
        byte[] data = new byte[0];

        postRequest(cmd, data);
    }

    @Override
    public void requestPbocEndOption(int cardType) {
        byte[] cmd = PackageUtils.CMD_PBOC_END_PBOC_OPTION;
        byte[] data = new byte[1];
        data[0] = (byte) cardType;

        postRequest(cmd, data);
    }

    @Override
    public void requestPbocSecondAuthorize(byte[] tags) {
        PbocAttribute attribute = new PbocAttribute(tags);
        // PBOC type 0 runs locally only on a K100 or K100S, type 1 always runs locally and any
        // other type goes to the device; the start and terminal-setup requests route the same way.
        if(0 == ConnSession.getInstance().getPbocType()){
            if(ConnSession.getInstance().getConnectMachine() ==
                    Event.ConnectMachine.K100 || ConnSession.getInstance().getConnectMachine() == Event.ConnectMachine.K100S){
                secondAuthorize(attribute);
            }else {
                sendSecondAuthorize(attribute);
            }
        }else if(1 == ConnSession.getInstance().getPbocType()){
            secondAuthorize(attribute);
        }else {
            sendSecondAuthorize(attribute);
        }
    }

    @Override
    public void requestPbocSetPosTerminal(byte[] tags) {

        byte[] cmd = PackageUtils.CMD_TERMINAL_SET_ATTRIBUTE;


        PbocAttribute option = new PbocAttribute(tags);

        // 添加长度
        byte[] byTlvPack = option.getTlv();
        int iLen = byTlvPack.length;

        byte[] arrTlvPack = new byte[iLen + 2];

        byte[] len = ByteUtils.int2BCDByteArray(iLen);
        arrTlvPack[0] = len[0];
        arrTlvPack[1] = len[1];

        System.arraycopy(byTlvPack, 0, arrTlvPack, 2, byTlvPack.length);
        // The packet is built before routing, so the local and device paths get identical
        // length-prefixed bytes.
        if (0 == ConnSession.getInstance().getPbocType()) {
            if (ConnSession.getInstance().getConnectMachine() ==
                    Event.ConnectMachine.K100 || ConnSession.getInstance().getConnectMachine() == Event.ConnectMachine.K100S){
                setPosTerminal(arrTlvPack);
            }else{
                postRequest(cmd, arrTlvPack);
            }
        } else if (1 == ConnSession.getInstance().getPbocType()) {
            setPosTerminal(arrTlvPack);
        }else {
            postRequest(cmd, arrTlvPack);
        }
    }

    @Override
    public void requestPbocStartOption(StartPbocOptionAttribute option) {

        if(0 == ConnSession.getInstance().getPbocType()){
            if(ConnSession.getInstance().getConnectMachine() ==
                    Event.ConnectMachine.K100 || ConnSession.getInstance().getConnectMachine() == Event.ConnectMachine.K100S){
                startEmv(option);
            }else {
                sendStartPbocOption(option);
            }
        }else if(1 == ConnSession.getInstance().getPbocType()){
            startEmv(option);
        }else {
            sendStartPbocOption(option);
        }
    }

    @Override
    public void requestPbocStartQPBOCOption(PbocQPBOCProcessAttribute option) {
        // Unlike the PBOC start, the QPBOC start always goes to the device, whatever the PBOC
        // type.
        byte[] cmd = PackageUtils.CMD_PBOC_START_QPBOC_OPTION;


        // 添加长度
        byte[] byTlvPack = option.getTlv();
        int iLen = byTlvPack.length;

        byte[] arrTlvPack = new byte[iLen + 2];

        byte[] len = ByteUtils.int2BCDByteArray(iLen);
        arrTlvPack[0] = len[0];
        arrTlvPack[1] = len[1];

        System.arraycopy(byTlvPack, 0, arrTlvPack, 2, byTlvPack.length);

        postRequest(cmd, arrTlvPack);
    }

    @Override
    public void requestPowerOffIcc(int cardType) {
        byte[] cmd = PackageUtils.CMD_ICC_POWER_OFF;
        byte[] data = new byte[1];
        data[0] = (byte) cardType;

        postRequest(cmd, data);
    }

    @Override
    public void requestPowerOnIcc(int cardType, int voltage, int delay) {
        byte[] cmd = PackageUtils.CMD_ICC_POWER_ON;

        // The delay's decimal digits are read as hex, so a delay of 12 becomes bytes 00 00 00 12.
        // Values 0 to 99 keep the string at eight digits, which is four bytes.
        String shortTime = String.format("000000%02d", Integer.valueOf(delay));
        byte[] smallDelay = ByteUtils.hexString2ByteArray(shortTime);

        byte[] data = new byte[1 + 1 + 4];
        data[0] = (byte) cardType;
        data[1] = (byte) voltage;
        System.arraycopy(smallDelay, 0, data, 2, 4);


        postRequest(cmd, data);
    }

    @Override
    public void requestReset() {
        byte[] cmd = PackageUtils.CMD_DEVICE_RESET_MPOS;

        // Reset goes through DatahubInit directly instead of being posted on the EventBus.
        DatahubInit.getInstance().requestResetMpos(cmd);
    }

    @Override
    public void requestSendApdu(int cardType, byte[] apdu, int lenOfApdu) {
        byte[] cmd = PackageUtils.CMD_ICC_SEND_APDU;

        // Card type, two length bytes, then the first lenOfApdu bytes of apdu; lenOfApdu larger
        // than apdu.length makes arraycopy throw.
        byte[] data = new byte[1 + 2 + lenOfApdu];
        byte[] len = ByteUtils.int2BCDByteArray(lenOfApdu);
        data[0] = (byte) cardType;
        data[1] = len[0];
        data[2] = len[1];

        System.arraycopy(apdu, 0, data, 1 + 2, lenOfApdu);

        postRequest(cmd, data);
    }

    public void requestSendApduEx(int cardType, byte[] apdu, int lenOfApdu, byte[] apdu2, int lenOfApdu2) {
        byte[] cmd = PackageUtils.CMD_ICC_SEND_APDU;

        // Two length-prefixed parts follow the card type. Example: a 3-byte body and a 2-byte head
        // give 1+2+3+2+2 = 10 bytes.
        int iPackLen = 1 + 2 + lenOfApdu + 2 + lenOfApdu2;
        byte[] arrApduPack = new byte[iPackLen];

        arrApduPack[0] = (byte) cardType;

        byte[] len = ByteUtils.int2BCDByteArray(lenOfApdu);
        arrApduPack[1] = len[0];
        arrApduPack[2] = len[1];
        System.arraycopy(apdu, 0, arrApduPack, 1 + 2, lenOfApdu);

        int nOffSet = 1 + 2 + lenOfApdu;


        len = ByteUtils.int2BCDByteArray(lenOfApdu2);
        arrApduPack[nOffSet++] = len[0];
        arrApduPack[nOffSet++] = len[1];
        System.arraycopy(apdu2, 0, arrApduPack, nOffSet, lenOfApdu2);


        postRequest(cmd, arrApduPack);

    }

    public void setCallback(CallBackCardInterface_Extend callBack) {
        // Null unregisters the shared receiver for all instances but leaves this instance's
        // callback field as it was. Any other value updates both this instance and the shared
        // receiver, and registers the receiver again if needed.
        if (callBack == null) {
            CardAPI_Extend.unRegister();
        } else {
            callback = callBack;
            eventReceiver.setCallback(callBack);
            if (!EventBus.getDefault().isRegistered(eventReceiver)) {
                EventBus.getDefault().register(eventReceiver);
            }
        }
    }

}
