/*
 * Adapts a third card-reader controller, obtained through CXGDSwiperController.getInstance, to the
 * VendorAdapter contract. Unlike the other adapters it ignores deviceType and always uses keyboard
 * settings. connect starts pairing, and the listener's onBluetoothBounded then asks for the KSN,
 * which reaches the callback through onGetKsnCompleted. swipeCard sets the amount and starts the
 * read with the KSN bytes as given. Results are forwarded unchanged, along with the fixed headers
 * and swiper name.
 */
package com.rennemex.vendor;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.jfpaldl.contract.DLContract;
import com.xgd.epay.impay.device.CSwiperStateChangedListener;
import com.xgd.epay.impay.device.CXGDSwiperController;

/**
 * * XGDCSwiper XGD刷卡器
 */

public final class XGDCSwiper implements DLContract.SwipeTaskImpl.VendorAdapter {

    /**
     * Obtained once in the constructor with stateChangedListener; every device call goes through
     * it.
     */
    private CXGDSwiperController cxgdSwiperController;

    private boolean hasKeyBoard = true;

    private boolean hasBlueTooth = true;

    /**
     * Read by the listener at event time; setSwipeCardTaskCallback replaces it for all later
     * events.
     */
    private DLContract.SwipeTaskImpl.SwipeCardTaskCallback listener;
    private String trackHead = "MF00";
    private String ICHead = "IC00";

    private String swiperName = "MX";

    /**
     * deviceType is not consulted, so every instance reports a keyboard and uses
     * "MF00"/"MI00"/"MX". This overrides the "IC00" field default.
     */
    public XGDCSwiper(Context context, String deviceType, final DLContract.SwipeTaskImpl.SwipeCardTaskCallback listener) {
        this.listener = listener;
            hasKeyBoard = true;
            trackHead = "MF00";
            ICHead = "MI00";
            swiperName = "MX";
            // stateChangedListener is a field initializer, already set before this body runs, so
            // the controller never receives null.
            cxgdSwiperController = CXGDSwiperController.getInstance(context, stateChangedListener);
    }

    @Override
    public void connect(final String address) {
        // No result is returned. Pairing progress, timeouts and the later KSN all come back
        // through stateChangedListener.
        cxgdSwiperController.onConnectBluetooth(30000, address);
    }

    @Override
    public void disconnectSwipe() {
        cxgdSwiperController.disconnectBT();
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
        cxgdSwiperController.stopCSwiper();
    }

    @Override
    public void swipeCard(String money, String randomString, byte[] ksnByte) {
        // There is no try/catch here, so controller exceptions propagate to the caller rather than
        // becoming onInterrupted. ksnByte is passed as raw bytes, not converted to hex text.
        cxgdSwiperController.setAmount(money, "156", "consume");
        cxgdSwiperController.startCSwiper(0, ksnByte, "0000000000000000".getBytes(), 45000);
    }


    /**
     * Forwards controller events to the current callback. The audio-detection and device-found
     * events have empty bodies and are dropped.
     */
    CSwiperStateChangedListener stateChangedListener = new CSwiperStateChangedListener() {
        @Override
        public void onAudioDetectStart() {

        }

        @Override
        public void onAudioDetecteFail() {

        }

        @Override
        public void onAudioDetected() {

        }

        @Override
        public void onBluetoothBounded() {
            Log.e("onBluetoothBounding", "onBluetoothBounding");
            listener.onBluetoothBounded();
            // Requesting the KSN right after pairing is what makes onGetKsnCompleted follow a
            // successful connect.
            cxgdSwiperController.onGetKsn();
        }

        @Override
        public void onBluetoothBounding() {
            listener.onBluetoothBounding();
            Log.e("onBluetoothBounding", "onBluetoothBounding");
        }

        @Override
        public void onBluetoothFounded(BluetoothDevice bluetoothDevice) {

        }

        @Override
        public void onConnectTimeout() {
            Log.e("onConnectTimeout", "onConnectTimeout");
            listener.onConnectTimeout();
        }

        @Override
        public void onDecodeCompleted(String arg0, String arg1, String arg2,
                                      int arg3, int arg4, int arg5, String arg6, String arg7,
                                      String arg8, String arg9, String arg10, String arg11,
                                      String arg12, boolean arg13, String pinBlockJson,
                                      String ksn) {

            // pinBlockJson is forwarded as the device reported it, because hasKeyBoard is always
            // true in this class.
            listener.onDecodeCompleted(arg0, arg1, arg2, arg3, arg4, arg5, arg6,
                    arg7, arg8, arg9, arg10, arg11, arg12, arg13, pinBlockJson,
                    ksn, trackHead, ICHead, swiperName);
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

        @Override
        public void onDetectTrack() {
            listener.onDetectTrack();
        }

        @Override
        public void onError(int arg0, String arg1) {
            listener.onError(arg0, arg1);
        }

        @Override
        public void onGetKsnCompleted(final String sn) {
            Log.e("onGetKsnCompleted", "onGetKsnCompleted"+sn);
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
            Log.e("onWaitingForCardSwipe", "onWaitingForCardSwipe");
            listener.onWaitingForCardSwipe();
        }
    };
}
