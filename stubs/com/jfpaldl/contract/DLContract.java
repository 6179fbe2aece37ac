package com.jfpaldl.contract;

/**
 * Stands in for the payment app's plug-in contract (the host program, not part of this project).
 * The app loads a vendor adapter by class name through its (Context, String name,
 * SwipeCardTaskCallback) constructor, drives it as a VendorAdapter and hears the reader through
 * SwipeCardTaskCallback. Only the methods the adapters in com.rennemex.vendor use are here.
 */
public interface DLContract {

    interface SwipeTaskImpl {

        interface VendorAdapter {
            void connect(String address);

            void disconnectSwipe();

            boolean isHasBlueTooth();

            boolean isHasKeyBoard();

            boolean requestQRcodePayResult(String request, int timeout);

            void setSwipeCardTaskCallback(SwipeCardTaskCallback callback);

            boolean showQRcode(String qrCode, String payMethod, int timeout);

            void stopSwipe();

            void swipeCard(String amount, String extra, byte[] random);
        }

        interface SwipeCardTaskCallback {
            void onBluetoothBounding();

            void onBluetoothBounded();

            void onConnectTimeout();

            void onGetKsnCompleted(String ksn);

            void onWaitingForCardSwipe();

            void onDetectTrack();

            void onDetectIC();

            void onDecodingStart();

            void onDecodeError(int code);

            void onDecodeCompleted(String formatId, String ksn, String encTracks, int track1Length,
                                   int track2Length, int track3Length, String randomNumber, String maskedPan,
                                   String pan, String expiryDate, String cardHolderName, String mac,
                                   String cardSerialNo, boolean isIc, String pinBlock, String icData,
                                   String trackHead, String icHead, String swiperName);

            void onICResponse(int code, byte[] request, byte[] response);

            void onError(int code, String message);

            void onInterrupted();

            void onSwipeCardTimeout();

            void onTradeCancel();
        }
    }
}
