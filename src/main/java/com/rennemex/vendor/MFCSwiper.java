/*
 * Adapts another card-reader controller to the VendorAdapter contract. The constructor first
 * initialises the shared Controler in Bluetooth mode with a model-specific value, then builds the
 * controller around the anonymous state listener. connect judges success by the controller's
 * return value: on success it raises both pairing callbacks itself and requests the KSN, which
 * then arrives through the listener. stopSwipe also resets the terminal through Controler. Decoded
 * results are forwarded with a KSN string derived from one of the decode fields rather than the
 * one the device reported.
 */
package com.rennemex.vendor;

import android.content.Context;

import com.jfpaldl.contract.DLContract;
import com.mf.mpos.jf.CMFSwiperController;
import com.mf.mpos.jf.CMFSwiperStateChangedListener;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;

/**
 * * MFCSwiper MF刷卡器
 */

public class MFCSwiper implements DLContract.SwipeTaskImpl.VendorAdapter {

    /**
     * Created after Controler.Init in the constructor; all connect, swipe and stop calls use this
     * instance.
     */
    private CMFSwiperController controllerImpl;

    /**
     * False only for "BF" devices; decoded results then carry a fixed PIN-block string.
     */
    private boolean hasKeyBoard = true;

    private boolean hasBlueTooth = true;

    private boolean isInit = false;

    /**
     * Read by the listener when each event arrives, so replacing it through
     * setSwipeCardTaskCallback redirects all later events.
     */
    private DLContract.SwipeTaskImpl.SwipeCardTaskCallback listener;
    private String trackHead = "MF00";
    private String ICHead = "IC00";

    private String swiperName = "MF";

    /**
     * "MF..." devices keep the keyboard with headers "MF00"/"MI00"; "BF..." devices drop it with
     * "FF00"/"IC00". Any other deviceType throws NullPointerException before any controller is
     * created.
     */
    public MFCSwiper(Context context, String deviceType , final DLContract.SwipeTaskImpl.SwipeCardTaskCallback listener){
        this.listener = listener;
        if (deviceType.startsWith("MF")) {
            hasKeyBoard = true;
            trackHead = "MF00";
            ICHead = "MI00";
            swiperName = "MF";
            // In both branches Controler.Init must run before the controller is constructed; only
            // its third argument differs between the two models (21 here, 0 for "BF").
            Controler.Init(context, CommEnum.CONNECTMODE.BLUETOOTH, 21);
            controllerImpl = new  CMFSwiperController(context,cmfchangedListener);
        } else if (deviceType.startsWith("BF")) {
            hasKeyBoard = false;
            trackHead = "FF00";
            ICHead = "IC00";
            swiperName = "BF";
            Controler.Init(context, CommEnum.CONNECTMODE.BLUETOOTH, 0);
            controllerImpl = new  CMFSwiperController(context,cmfchangedListener);
        } else {
            throw new NullPointerException("没有找到Class!");
        }
    }

    /**
     * Same conversion as the other adapters: two lowercase hex digits per byte, an empty string
     * for null.
     */
    public static String byteArray2HexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            String hex = Integer.toHexString(0xFF & b);
            if (hex.length() < 2) {
                hex = '0' + hex;
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    @Override
    public void connect(final String address) {
        // A false return raises no callback at all. A true return raises bounding and then bounded
        // in that order, followed by a KSN request.
        boolean sucess = controllerImpl.connectBluetoothDevice(0, address);
        if (sucess) {
            listener.onBluetoothBounding();
            listener.onBluetoothBounded();
            controllerImpl.getCSwiperKsn();
        }
    }

    @Override
    public void disconnectSwipe() {
        controllerImpl.disconnectBT();
    }

    public boolean isHasBlueTooth() {
        return hasBlueTooth;
    }

    public boolean isHasKeyBoard() {
        return hasKeyBoard;
    }

    @Override
    public boolean requestQRcodePayResult(String requestPayString, int timeOut) {
        return false;
    }

    @Override
    public void setSwipeCardTaskCallback(DLContract.SwipeTaskImpl.SwipeCardTaskCallback callback) {
        this.listener = callback;
    }

    /**
     * 展示二维码
     */
    @Override
    public boolean showQRcode(String qRCodePath, String payMethod, int time) {
        return false;
    }

    @Override
    public void stopSwipe() {
        // Stops the read, then resets the shared terminal state, so the next swipeCard starts from
        // a reset device.
        controllerImpl.stopCSwiper();
        Controler.ResetPos();
    }

    @Override
    public void swipeCard(String money, String randomString, byte[] ksnByte) {

        // Any exception from the three controller steps reaches the callback as onInterrupted. As
        // in the other adapters, the KSN is passed as the ASCII of its hex text.
        try {
            // The reader is restarted before the amount is set, and the amount before the read
            // starts.
            controllerImpl.restartCSwiper();
            controllerImpl.setAmount(money, "", "156", CommEnum.TRANSTYPE.FUNC_SALE);
            controllerImpl.startCSwiper(0, byteArray2HexString(ksnByte).getBytes(), "0000000000000000".getBytes(), 45);
        }catch (Exception e){
            listener.onInterrupted();
        }
    }


    /**
     * Many controller events have empty bodies and are ignored. Some are remapped: onDetectIcc
     * becomes onDetectIC and onTimeout becomes onConnectTimeout.
     */
    CMFSwiperStateChangedListener cmfchangedListener = new CMFSwiperStateChangedListener() {

        @Override
        public void onAudioDetectStart() {

        }

        @Override
        public void onAudioDetected() {
        }

        @Override
        public void onBluetoothBounded() {// 已配对
            // No KSN request here, because connect already issues one after a successful
            // connection.
            listener.onBluetoothBounded();
        }

        @Override
        public void onBluetoothBounding() {// 配对中
            listener.onBluetoothBounding();
        }

        @Override
        public void onCardSwipeDetected() {
        }

        @Override
        public void onConnectTimeout() {// 连接超时
            listener.onConnectTimeout();
        }

        @Override
        public void onDecodeCompleted(String arg0, String arg1, String arg2,
                                      int arg3, int arg4, int arg5, String arg6, String arg7,
                                      String arg8, String arg9, String arg10, String arg11,
                                      String arg12, boolean arg13, String pinBlockJson,
                                      String ksnRaw) {
            // ksnRaw from the device is never forwarded. The callback receives "100103" when arg10
            // equals "3" and an empty string otherwise. A null arg10 would throw a
            // NullPointerException.
            String ksn = "";
            if (arg10.equals("3"))
                ksn = "100103";
            listener.onDecodeCompleted(arg0, arg1, arg2, arg3, arg4, arg5, arg6,
                    arg7, arg8, arg9, arg10, arg11, arg12, arg13,
                    hasKeyBoard==true ? pinBlockJson : "FFFFFFFFFFFFFFFFFFFFFFFF",
                    ksn, trackHead,ICHead,swiperName);
        }

        @Override
        public void onDecodeError(int arg0) {
            listener.onDecodeError(arg0);
        }

        @Override
        public void onDecodingStart() {
            listener.onDecodingStart();
        }

        @Override
        public void onDetectIC() {
            listener.onDetectIC();
        }

        // Both chip-detection events from the controller reach the callback as the same
        // onDetectIC.
        @Override
        public void onDetectIcc() {
            listener.onDetectIC();
        }

        @Override
        public void onDetectNoBlueTooth() {
        }

        @Override
        public void onDetectStart() {
        }

        @Override
        public void onDetectTrack() {
            listener.onDetectTrack();
        }

        @Override
        public void onDetecteError() {
        }

        @Override
        public void onDetected() {
        }

        @Override
        public void onDevicePlugged() {
        }

        @Override
        public void onDeviceUnplugged() {
        }

        @Override
        public void onError(int arg0, String arg1) {
            listener.onError(arg0,arg1);
        }

        @Override
        public void onGetKsnCompleted(String sn) {
            listener.onGetKsnCompleted(sn);
        }

        @Override
        public void onICResponse(int arg0, byte[] arg1, byte[] arg2) {
            listener.onICResponse(arg0, arg1, arg2);
        }

        @Override
        public void onInterrupted() {
            listener.onInterrupted();
        }

        @Override
        public void onNoDeviceDetected() {
        }

        @Override
        public void onSwipeCardTimeout() {// 刷卡超时
            listener.onSwipeCardTimeout();
        }

        // A generic controller timeout is reported to the callback as a connection timeout.
        @Override
        public void onTimeout() {
            listener.onConnectTimeout();

        }

        @Override
        public void onTradeCancel() {
            listener.onTradeCancel();
        }

        @Override
        public void onWaitingForCardSwipe() {
            listener.onWaitingForCardSwipe();
        }

        @Override
        public void onWaitingForDevice() {
        }
    };
}
