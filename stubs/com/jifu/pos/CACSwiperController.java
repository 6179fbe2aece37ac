package com.jifu.pos;

import android.content.Context;

import com.rennemex.vendor.standin.SwiperSdk;
import com.rennemex.vendor.standin.VendorReader;

/**
 * Stands in for the ACC reader SDK's controller (another vendor's SDK that can't be had): it
 * drives the VendorReader plugged in at the address it connects to (see SwiperSdk) and reports
 * through CACSwiperStateChangedListener; an unreadable card and a command with no reader
 * connected come as onError.
 */
public class CACSwiperController extends SwiperSdk {

    private final CACSwiperStateChangedListener listener;

    public CACSwiperController(Context context, CACSwiperStateChangedListener listener) {
        this.listener = listener;
    }

    /** The stand-in writes no log, so there is nothing to switch. */
    public void setDebug(boolean debug) {
    }

    public void setAmount(String amount, String cashBack, String currencyCode, String transactionType) {
        setTradeAmount(amount);
    }

    public void onStartCSwiper(byte[] random, byte[] tlv, int timeoutSeconds) {
        startTrade(random);
    }

    @Override
    protected void connectTimeout() {
        listener.onConnectTimeout();
    }

    @Override
    protected void bounding() {
        listener.onBluetoothBounding();
    }

    @Override
    protected void bounded() {
        listener.onBluetoothBounded();
    }

    @Override
    protected void ksn(String ksn) {
        listener.onGetKsnCompleted(ksn);
    }

    @Override
    protected void waiting() {
        listener.onWaitingForCardSwipe();
    }

    @Override
    protected void detected(boolean chip) {
        if (chip) {
            listener.onDetectIC();
        } else {
            listener.onDetectTrack();
        }
    }

    @Override
    protected void decoded(VendorReader.Read read) {
        listener.onDecodeCompleted(read.formatId, read.ksn, read.encTracks, read.track1Length, read.track2Length,
                read.track3Length, read.randomNumber, read.maskedPan, read.pan, read.expiryDate, read.cardHolderName,
                read.mac, read.cardSerialNo, read.isIc, read.pinBlock, read.icData);
    }

    @Override
    protected void error(int code, String message) {
        listener.onError(code, message);
    }

    @Override
    protected void cancelled() {
        listener.onTradeCancel();
    }
}
