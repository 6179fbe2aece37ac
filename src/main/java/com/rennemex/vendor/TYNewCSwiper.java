/*
 * Adapts a card-reader controller to DLContract's vendor adapter, passing adapter calls to the
 * controller and relaying its events to a task callback. The constructor sets the reader up only
 * when the type string starts with "MW". In that case it fills the track and IC headers and the
 * device name, gets the controller, and registers changedListener. Decode results reach the
 * callback with these headers, the name and a keyboard-dependent KSN added.
 */
package com.rennemex.vendor;

import android.content.Context;

import b.a.a.a.b.a_2;
import b.a.a.a.b.b_2;

import com.jfpaldl.contract.DLContract;

/**
 * 兼容新CSwiper蓝牙刷卡器   <br/>
 */
public final class TYNewCSwiper implements DLContract.SwipeTaskImpl.VendorAdapter {

    /**
     * Target of every event relayed by changedListener; setSwipeCardTaskCallback can replace it at
     * any time.
     */
    private DLContract.SwipeTaskImpl.SwipeCardTaskCallback listener;
    private a_2 controller;

    // 判断该机器是否有键盘
    private boolean hasKeyBoard = true;
    // 判断是否蓝牙方式
    private boolean hasBlueTooth = true;
    // 磁道数据头
    private String trackHead = "";
    // IC卡数据头
    private String ICHead = "";
    //该刷卡器设备名称
    private String swiperName = "";

    /**
     * For example "MW01" sets trackHead "MF00", ICHead "MI00" and swiperName "MW". Any other
     * prefix keeps the empty strings, both flags true, and no controller.
     */
    public TYNewCSwiper(Context context, String typeStr, DLContract.SwipeTaskImpl.SwipeCardTaskCallback callback) {
        listener = callback;
        if (typeStr.startsWith("MW")) {
            hasKeyBoard = true;
            trackHead = "MF00";
            ICHead = "MI00";
            swiperName = "MW";
            this.controller = b.a.a.a.a_2.a(context);
            // changedListener is a field initializer, which runs before this constructor body, so
            // the listener is already built when it is registered here.
            controller.a(changedListener);
        }
    }


    public void connect(String keyIndex) {
        try {
            // A fixed 30000 goes with the key index; exceptions are only printed, so the caller
            // gets no failure signal from this call.
            controller.onConnectBluetooth(30000, keyIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void disconnectSwipe() {
        controller.a();
    }

    public boolean isHasBlueTooth() {
        return hasBlueTooth;
    }

    public boolean isHasKeyBoard() {
        return hasKeyBoard;
    }

    /**
     * Always false: this adapter offers no QR operations, and showQRcode below does the same.
     */
    public boolean requestQRcodePayResult(String QRordernum, int timeout) {
        return false;
    }

    public void setSwipeCardTaskCallback(DLContract.SwipeTaskImpl.SwipeCardTaskCallback callback) {
        listener = callback;
    }

    public boolean showQRcode(String QField, String QRbarcode, int timeout) {
        return false;
    }

    public void stopSwipe() {
        controller.stopCSwiper();
    }


    public void swipeCard(String cardNo, String price, byte[] pinKey) {
        try {
            // Both controller calls run in this order inside one try; an exception from either one
            // reports onInterrupted to the callback.
            controller.a(cardNo, "", "156", "交易");
            // 45 * 1000 gives 45000.
            controller.a(pinKey, "0000000000000000".getBytes(), 45 * 1000);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onInterrupted();
        }
    }

    b_2 changedListener = new b_2() {

        @Override
        public void onBluetoothBounded() {
            listener.onBluetoothBounded();
            // Once bonded, the KSN is requested; the result comes back through
            // onGetKsnCompleteted.
            controller.onGetKsn();
        }

        @Override
        public void onBluetoothBounding() {
            listener.onBluetoothBounding();
        }


        @Override
        public void onConnectTimeOut() {
            listener.onConnectTimeout();
        }

        @Override
        public void onDecodeCompleted(String trackLog, String cardSerial, String cardPIN, int flagPIN, int cardValid, int resultDecode, String pinKSN, String bankCardCardNo, String bankCardOwnerName, String bankCardNo, String cardCompany, String trackKsn, String trackData, Boolean isPrint, String cswiper_ksn, String trackCardNum) {
            // pinKSN keeps only its first 8 characters when trackCardNum is "100101", so
            // "1234567890AB" becomes "12345678". A reader without keyboard sends 24 F characters
            // instead of cswiper_ksn.
            listener.onDecodeCompleted(trackLog, cardSerial, cardPIN, flagPIN, cardValid, resultDecode,
                    trackCardNum.equals("100101") ? pinKSN.substring(0, 8) : pinKSN,
                    bankCardCardNo, bankCardOwnerName, bankCardNo, cardCompany,
                    trackKsn, trackData, isPrint,
                    hasKeyBoard ? cswiper_ksn : "FFFFFFFFFFFFFFFFFFFFFFFF", trackCardNum, trackHead, ICHead, swiperName);
        }

        @Override
        public void onError(String errCode, String errMsg) {
            // The string errCode is dropped, so the callback always gets code 0 with the message.
            listener.onError(0, errMsg);
        }


        @Override
        public void onGetKsnCompleteted(String ksnStr) {
            listener.onGetKsnCompleted(ksnStr);
        }


        public void onSwipeCardTimeOut() {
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

        // Disconnection is not passed on to the callback.
        @Override
        public void onDeviceDisconnect() {
        }

        @Override
        public void onDetectIC() {
            listener.onDetectIC();
        }

        @Override
        public void onDetectTrack() {
            listener.onDetectTrack();
        }
    };

}
