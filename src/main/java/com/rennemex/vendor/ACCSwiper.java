/*
 * Adapts a CACSwiperController card reader to the DLContract vendor-adapter interface. Requests
 * such as connect, swipeCard, stopSwipe and disconnectSwipe go straight to the controller. The
 * controller's events come back through stateChangedListener, which forwards them to the current
 * task callback, sometimes with changes. Once the device reports it is bonded, the adapter asks
 * for the key serial number at once. The constructor fixes the reader's prefixes and name, and
 * these go out with every decode result.
 */
package com.rennemex.vendor;

import android.content.Context;

import com.jfpaldl.contract.DLContract;
import com.jifu.pos.CACSwiperController;
import com.jifu.pos.CACSwiperStateChangedListener;

public final class ACCSwiper implements DLContract.SwipeTaskImpl.VendorAdapter {

    /**
     * Every forwarded event goes to whichever callback is stored here now.
     * setSwipeCardTaskCallback can swap it, and a null value would cause a NullPointerException on
     * the next event.
     */
    private DLContract.SwipeTaskImpl.SwipeCardTaskCallback listener;
    /**
     * Reported by isHasKeyBoard, and used by the decode handler to choose between the device's PIN
     * block and a fixed filler.
     */
    private boolean hasKeyBoard = true;
    /**
     * Stays true in this class and is only read through isHasBlueTooth.
     */
    private boolean hasBlueTooth = true;
    private CACSwiperController controller;
    /**
     * Set to fixed values in the constructor. Together with ICHead and swiperName, it is appended
     * to every onDecodeCompleted call.
     */
    private String trackHead = "";
    private String ICHead = "";
    private String swiperName= "";
    
    /**
     * Created as a field initializer, before the constructor body runs. It reads listener and
     * controller only when an event fires, so by then they already hold the values set in the
     * constructor.
     */
    private CACSwiperStateChangedListener stateChangedListener = new CACSwiperStateChangedListener() {
        
        @Override
        public void onWaitingForCardSwipe() {
            listener.onWaitingForCardSwipe();
        }
        
        @Override
        public void onTradeCancel() {
            listener.onTradeCancel();
        }
        
        @Override
        public void onSwipeCardTimeout() {
            listener.onSwipeCardTimeout();
        }
        
        @Override
        public void onInterrupted() {
            listener.onInterrupted();
        }
        
        @Override
        public void onICResponse(int errorCode, byte[] req, byte[] resp) {
            listener.onICResponse(errorCode, req, resp);
        }
        
        @Override
        public void onGetKsnCompleted(String ksn) {
            listener.onGetKsnCompleted(ksn);
        }
        
        @Override
        public void onError(int errorCode, String data) {
            // Error code -200 is dropped here. Every other code is forwarded unchanged.
            if(errorCode != -200)
            listener.onError(errorCode, data);
        }
        
        @Override
        public void onDetectTrack() {
            listener.onDetectTrack();
        }
        
        @Override
        public void onDetectIC() {
            listener.onDetectIC();
        }
        
        @Override
        public void onDecodeCompleted(String formatId, String ksn, String encTracks, int track1Length,
                int track2Length, int track3Length, String randomNumber, String maskedPan, String pan,
                String expiryDate, String cardHolderName, String mac, String cardSerialNo,
                boolean isIc, String pinBlock, String icData) {
            
            // Without a keypad the PIN block is replaced by a fixed filler
            listener.onDecodeCompleted(formatId, ksn, encTracks, track1Length, track2Length, track3Length,
                    randomNumber, maskedPan, pan, expiryDate, cardHolderName, mac, cardSerialNo,
                    isIc, hasKeyBoard?pinBlock:"FFFFFFFFFFFFFFFFFFFFFFFF",
                    icData,trackHead,ICHead,swiperName);
        }
        
        @Override
        public void onConnectTimeout() {
            listener.onConnectTimeout();
        }
        
        @Override
        public void onBluetoothBounding() {
            listener.onBluetoothBounding();
        }
        
        @Override
        public void onBluetoothBounded() {
            listener.onBluetoothBounded();
            // Asks the controller for the key serial number straight after bonding. The answer
            // comes back through onGetKsnCompleted, which forwards it to the task callback.
            controller.onGetKsn();
        }
    };

    public ACCSwiper(Context context, String swiper_bt, DLContract.SwipeTaskImpl.SwipeCardTaskCallback listener) {
        this.listener = listener;
        
       
        hasKeyBoard = true;
        trackHead = "MF00";
        ICHead = "MI00";
        swiperName = "MI";
         
        // The controller sends all its events to stateChangedListener, so it must be built after
        // that field has been initialized.
        controller = new CACSwiperController(context, stateChangedListener);
        controller.setDebug(false);
        
    }

    @Override
    public void connect(String swiper_bt) {
        // The timeout passed is 45 * 1000 = 45000.
        controller.onConnectBluetooth(45 * 1000, swiper_bt);
    }

    @Override
    public void disconnectSwipe() {
        controller.disconnectBT();
    }

    @Override
    public boolean isHasBlueTooth() {
        return hasBlueTooth;
    }

    @Override
    public boolean isHasKeyBoard() {
        return hasKeyBoard;
    }

    @Override
    public boolean requestQRcodePayResult(String requestData, int timeout) {
        // QR payments are not supported by this reader, so the method reports false and does
        // nothing.
        return false;
    }

    @Override
    public void setSwipeCardTaskCallback(DLContract.SwipeTaskImpl.SwipeCardTaskCallback listener) {
        this.listener = listener;
    }

    @Override
    public boolean showQRcode(String temp, String temp2, int timeout) {
        return false;
    }

    @Override
    public void stopSwipe() {
        controller.stopCSwiper();
    }

    @Override
    public void swipeCard(String amout, String aidIndex, byte[] transactionData) {
        try {
            // Sets an empty cashback along with fixed currency and type codes, before the read
            // starts.
            controller.setAmount(amout, "", "0156", "00");
            // The second argument is 16 ASCII '0' characters as bytes. The read timeout passed is
            // 45.
            controller.onStartCSwiper(transactionData,"0000000000000000".getBytes(),45);
        } catch (Exception e) {
            // Any exception from setting up the read is reported to the task callback as
            // onInterrupted, so the caller sees a stopped read instead of an exception.
            e.printStackTrace();
            listener.onInterrupted();
        }
    }

}
