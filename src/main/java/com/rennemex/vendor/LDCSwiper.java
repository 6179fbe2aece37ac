/*
 * Adapts one card-reader controller to the VendorAdapter contract, so callers can connect over
 * Bluetooth, start and stop a card read, and get results through a SwipeCardTaskCallback. The
 * constructor picks model settings from the deviceType prefix and builds the controller around the
 * anonymous state listener. The listener receives the device events and forwards nearly all of
 * them to whichever callback is current. Once pairing completes, the listener asks the controller
 * for the KSN, so a host calls connect, waits for onGetKsnCompleted and then calls swipeCard.
 * Decoded card data is forwarded together with this model's track header, IC header and swiper
 * name.
 */
package com.rennemex.vendor;

import android.content.Context;
import android.util.Log;

import com.jfpaldl.contract.DLContract;
import com.landicorp.mpos.rennemex.CLDSwiperController;
import com.landicorp.mpos.rennemex.CLDSwiperStateChangedListener;

/**
 * * LDCSwiper LD刷卡器
 */

public class LDCSwiper implements DLContract.SwipeTaskImpl.VendorAdapter {

    /**
     * Built in the constructor around cmfchangedListener; every connect, swipe, stop and KSN call
     * goes through this one instance.
     */
    private CLDSwiperController controllerImpl;

    /**
     * False only for "BL" devices; when false, decoded results carry a fixed PIN-block string
     * instead of the one the device reported.
     */
    private boolean hasKeyBoard = true;

    /**
     * Nothing in this class assigns it, so isHasBlueTooth returns true.
     */
    private boolean hasBlueTooth = true;

    private boolean isInit = false;

    /**
     * Read by the listener at the moment each event arrives, so a callback set later through
     * setSwipeCardTaskCallback receives all events from then on.
     */
    private DLContract.SwipeTaskImpl.SwipeCardTaskCallback listener;
    /**
     * These defaults are overwritten in both accepted constructor branches; the unknown-type
     * branch throws before the object can be used.
     */
    private String trackHead = "MF00";
    private String ICHead = "IC00";

    private String swiperName = "ML";

    /**
     * The prefix decides the model: "ML..." keeps the keyboard with headers "MF00"/"MI00", and
     * "BL..." drops it with "FF00"/"IC00". Any other deviceType throws NullPointerException, so
     * callers must pass a matching type.
     */
    public LDCSwiper(Context context, String deviceType , final DLContract.SwipeTaskImpl.SwipeCardTaskCallback listener){
        this.listener = listener;

        Log.e("LDCSwiper",deviceType);
        if (deviceType.startsWith("ML")) {
            hasKeyBoard = true;
            trackHead = "MF00";
            ICHead = "MI00";
            swiperName = "ML";
            // cmfchangedListener is a field initializer, and Java runs those before the
            // constructor body, so the listener is already non-null here.
            controllerImpl = new CLDSwiperController(context,cmfchangedListener);
        } else if (deviceType.startsWith("BL")) {
            hasKeyBoard = false;
            trackHead = "FF00";
            ICHead = "IC00";
            swiperName = "BL";
            controllerImpl = new CLDSwiperController(context,cmfchangedListener);
        } else {
            throw new NullPointerException("没有找到Class!");
        }
    }

    /**
     * Writes each byte as two lowercase hex digits, so {0x0A, (byte)0xFF} gives "0aff", and a null
     * array gives an empty string. The 0xFF mask stops negative bytes from sign-extending into
     * "ffffffff".
     */
    public static String byteArray2HexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            String hex = Integer.toHexString(0xFF & b);
            // toHexString drops leading zeros, so 0x0A would come out as "a" and shift every later
            // byte by one digit.
            if (hex.length() < 2) {
                hex = '0' + hex;
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    @Override
    public void connect(final String address) {
        Log.e("connect",address);
        try {
            controllerImpl.connectBluetooth(45,address);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void disconnectSwipe() {
        controllerImpl.disConnectBT();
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
        controllerImpl.stopCSwiper();
    }

    @Override
    public void swipeCard(final String money, String randomString, byte[] ksnByte) {
        Log.e("swipeCard",money);
        try {
            controllerImpl.setAmount(money, "", "156", "");
            controllerImpl.startCSwiper(byteArray2HexString(ksnByte).getBytes(), "0000000000000000".getBytes(), 45);
        }catch (Exception e){
            listener.onInterrupted();
        }
    }

    /**
     * Bridges controller events to the current callback, reading both listener and controllerImpl
     * at call time rather than capturing them.
     */
    CLDSwiperStateChangedListener cmfchangedListener = new CLDSwiperStateChangedListener() {
        @Override
        public void onBluetoothBounded() {// 已配对
            // After pairing, the KSN is requested right away; it comes back through
            // onGetKsnCompleted below.
            listener.onBluetoothBounded();
            controllerImpl.onGetKsn();

        }

        @Override
        public void onBluetoothBounding() {// 配对中
            listener.onBluetoothBounding();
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
                                      String ksn) {

            // Keyboard-less models get the fixed PIN-block string in place of pinBlockJson. The
            // three trailing values tell the callback which header format and swiper produced the
            // data.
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

        // RF detection events are dropped here, so the callback never learns of them.
        @Override
        public void onDetectRF() {
        }

        @Override
        public void onDetectTrack() {
            listener.onDetectTrack();
        }

        @Override
        public void onError(int arg0, String arg1) {
            listener.onError(arg0,arg1);
        }

        @Override
        public void onGetKsnCompleted(final String sn) {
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
        public void onSwipeCardTimeout() {// 刷卡超时
            listener.onSwipeCardTimeout();
        }

        @Override
        public void onTradeCancel() {
            listener.onTradeCancel();
        }

        @Override
        public void onWaitingForCardSwipe() {
            listener.onWaitingForCardSwipe();
        }
    };
}
