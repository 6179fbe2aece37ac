package com.xgd.epay.impay.device;

import android.content.Context;

import com.rennemex.vendor.standin.SwiperSdk;
import com.rennemex.vendor.standin.VendorReader;

/**
 * Stands in for the XGD reader SDK's controller (another vendor's SDK that can't be had): it
 * drives the VendorReader plugged in at the address it connects to (see SwiperSdk) and reports
 * through CSwiperStateChangedListener; an unreadable card comes as onDecodeError, a command with no
 * reader connected as onError.
 */
public class CXGDSwiperController extends SwiperSdk {

    private final CSwiperStateChangedListener listener;

    private CXGDSwiperController(CSwiperStateChangedListener listener) {
        this.listener = listener;
    }

    public static CXGDSwiperController getInstance(Context context, CSwiperStateChangedListener listener) {
        return new CXGDSwiperController(listener);
    }

    public void setAmount(String amount, String currencyCode, String transactionType) {
        setTradeAmount(amount);
    }

    public void startCSwiper(int mode, byte[] random, byte[] tlv, int timeoutMillis) {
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
        listener.onDecodingStart();
    }

    @Override
    protected void decoded(VendorReader.Read read) {
        listener.onDecodeCompleted(read.formatId, read.ksn, read.encTracks, read.track1Length, read.track2Length,
                read.track3Length, read.randomNumber, read.maskedPan, read.pan, read.expiryDate, read.cardHolderName,
                read.mac, read.cardSerialNo, read.isIc, read.pinBlock, read.icData);
    }

    @Override
    protected void error(int code, String message) {
        if (code == VendorReader.UNREADABLE) {
            listener.onDecodeError(code);
        } else {
            listener.onError(code, message);
        }
    }

    @Override
    protected void cancelled() {
        listener.onTradeCancel();
    }
}
