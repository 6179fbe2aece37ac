/*
 * Adapts a card swiper controller to the DLContract vendor adapter interface so the swipe task can
 * drive it. The constructor picks a configuration from the device name prefix, gets the shared
 * controller, and registers the inner listener, which forwards controller events to whichever
 * callback is current. After Bluetooth bonding the adapter asks for the KSN, and decoded card data
 * is passed on with the chosen track head, IC head and device name added. swipeCard sets the
 * amount and then starts the swipe with the random bytes hex-encoded.
 */
package com.rennemex.vendor;

import android.content.Context;

import com.jf.template.impl.CSwiperStateChangedListener;
import com.jfpaldl.contract.DLContract;
import com.renritec.bluetooth.ibridge.BluetoothIBridgeDevice;
import com.renritec.controller.JHLSwiperController;

import java.util.ArrayList;

public final class JHLCSwiper implements DLContract.SwipeTaskImpl.VendorAdapter {


    /**
     * Assigned only in the constructor, and only for the two accepted name prefixes.
     */
    private JHLSwiperController controller;

    /**
     * Decides whether the decoded pinBlock is forwarded or replaced by a fixed string of F
     * characters.
     */
    private boolean hasKeyBoard = true;
    /**
     * Stays true, since no code here assigns it, and is only read by isHasBlueTooth.
     */
    private boolean hasBlueTooth = true;
    /**
     * The forwarding methods call this without a null check, so it must be set before the
     * controller reports any event.
     */
    private DLContract.SwipeTaskImpl.SwipeCardTaskCallback listener;
    /**
     * These three defaults are overwritten by the constructor for both accepted prefixes.
     */
    private String trackHead = "MF00";
    private String ICHead = "IC00";
    private String swiperName = "MJ";//设备名称

    /**
     * Relays controller events one to one, except that audio detection, device discovery and EMV
     * config load events are dropped by empty bodies.
     */
    CSwiperStateChangedListener mSwiperListener = new CSwiperStateChangedListener() {
        @Override
        public void onAudioDetectStart() {

        }

        @Override
        public void onAudioDetected() {

        }

        @Override
        public void onInterrupted() {
            JHLCSwiper.this.listener.onInterrupted();
        }

        @Override
        public void onDeviceFound(ArrayList<BluetoothIBridgeDevice> devices) {

        }

        @Override
        public void onTradeCancel() {
            JHLCSwiper.this.listener.onTradeCancel();
        }

        @Override
        public void onSwipeCardTimeout() {
            JHLCSwiper.this.listener.onSwipeCardTimeout();
        }

        @Override
        public void onLoadEMVTermConfig(boolean success, int code) {


        }

        @Override
        public void onICResponse(int type, byte[] response, byte[] data) {
            JHLCSwiper.this.listener.onICResponse(type, response, data);
        }

        @Override
        public void onGetKsnCompleted(String ksn) {

            JHLCSwiper.this.listener.onGetKsnCompleted(ksn);
        }

        @Override
        public void onError(int code, String message) {
            JHLCSwiper.this.listener.onError(code, message);
        }

        @Override
        public void onDecodingStart() {
            JHLCSwiper.this.listener.onDecodingStart();
        }

        @Override
        public void onDecodeError(int code) {
            JHLCSwiper.this.listener.onDecodeError(code);
        }

        @Override
        public void onDecodeCompleted(String formatID, String ksn, String encTracks,
                                      int encTracksLen, int track1Length, int track2Length, String randomNumber,
                                      String maskedPAN, String expiryDate, String cardHolderName,
                                      String batteryLevelStr, String otherInfo, String emvMaskedInfo, boolean trackAreEncrypted, String pinBlock, String extra) {
            // When hasKeyBoard is false (the BS configuration), the device pinBlock is replaced by
            // 24 F characters, and the three configuration strings are appended after extra.
            JHLCSwiper.this.listener.onDecodeCompleted(formatID, ksn, encTracks, encTracksLen, track1Length,
                    track2Length, randomNumber, maskedPAN, expiryDate, cardHolderName, batteryLevelStr, otherInfo, emvMaskedInfo,
                    trackAreEncrypted, JHLCSwiper.this.hasKeyBoard ? pinBlock : "FFFFFFFFFFFFFFFFFFFFFFFF", extra, trackHead, ICHead, swiperName);
        }

        @Override
        public void onDetectTrack() {
            JHLCSwiper.this.listener.onDetectTrack();
        }

        @Override
        public void onDetectIC() {

            JHLCSwiper.this.listener.onDetectIC();
        }

        @Override
        public void onWaitingForCardSwipe() {
            JHLCSwiper.this.listener.onWaitingForCardSwipe();
        }

        @Override
        public void onBluetoothBounding() {
            JHLCSwiper.this.listener.onBluetoothBounding();
        }

        @Override
        public void onBluetoothBounded() {

            JHLCSwiper.this.listener.onBluetoothBounded();
            // The KSN requested here comes back through onGetKsnCompleted above.
            JHLCSwiper.this.controller.onGetKsn();


        }

        @Override
        public void onConnectTimeout() {

            JHLCSwiper.this.listener.onConnectTimeout();


        }


    };


    /**
     * The prefix is case-sensitive: "MJ01" gets the MJ configuration, "BS7" gets BS, and anything
     * else throws NullPointerException, as does a null name.
     */
    public JHLCSwiper(Context context, String name, DLContract.SwipeTaskImpl.SwipeCardTaskCallback callback) {
        listener = callback;

        if (name.startsWith("MJ")) {
            hasKeyBoard = true;
            trackHead = "MF00";
            ICHead = "MI00";
            swiperName = "MJ";
            controller = JHLSwiperController.getInstance(context);
            controller.setCSwiperStateChangedListener(mSwiperListener);
        } else if (name.startsWith("BS")) {
            hasKeyBoard = false;
            trackHead = "FF00";
            ICHead = "IC00";
            swiperName = "BS";
            controller = JHLSwiperController.getInstance(context);
            controller.setCSwiperStateChangedListener(mSwiperListener);
            // Only the BS configuration starts a Bluetooth scan at construction.
            controller.scanBTDevice(0);
        } else {
            throw new NullPointerException("没有找到Class!");
        }

    }

    public boolean isHasKeyBoard() {
        return hasKeyBoard;
    }

    public boolean isHasBlueTooth() {
        return hasBlueTooth;
    }

    @Override
    public void connect(String macaddr) {
        try {
            // Exceptions are printed and not rethrown, so the caller gets no failure signal from
            // this call.
            controller.onConnectBluetooth(30000, macaddr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void disconnectSwipe() {
        controller.disconnectBT();
    }

    @Override
    public void setSwipeCardTaskCallback(DLContract.SwipeTaskImpl.SwipeCardTaskCallback mListener) {
        this.listener = mListener;
    }

    @Override
    public void stopSwipe() {
        controller.stopCSwiper();
    }

    @Override
    public void swipeCard(String amount, String cashBack, byte[] random) {
        try {
            // For example, {0x0A, (byte) 0xFF} becomes "0aff", and getBytes then sends those four
            // ASCII characters, not the two raw bytes.
            String randomHEx = byteArray2HexString1(random);
            controller.setAmount(amount, "", "156",
                    536875009);
            controller.onStartCSwiper(0, randomHEx.getBytes(),
                    "0000000000000000".getBytes(), 45000);
        } catch (Exception e) {
            e.printStackTrace();
            // Reports the failure to the callback as an interruption, since nothing is thrown to
            // the caller.
            listener.onInterrupted();
        }
    }

    @Override
    public boolean requestQRcodePayResult(String result, int payType) {
        // This adapter has no QR code support, so both QR methods report false.
        return false;
    }

    @Override
    public boolean showQRcode(String remark, String amount, int payType) {
        return false;
    }

    /**
     * An empty array yields an empty string; each byte adds exactly two lowercase hex digits.
     */
    private String byteArray2HexString1(byte[] bytes) {
        String strDigest = "";
        for (int i = 0; i < bytes.length; i++) {
            strDigest += byte2HexString1(bytes[i]);
        }
        return strDigest;
    }

    // Adding 0x100 keeps a leading zero, which substring(1) then keeps as two hex digits
    private String byte2HexString1(byte b) {
        // For example, b = -1 gives 0xff + 0x100 = "1ff", then "ff"; b = 5 gives "105", then "05".
        String hexStr = Integer.toString((b & 0xff) + 0x100, 16).substring(1);
        return hexStr;
    }


}
