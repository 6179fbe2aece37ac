package com.rennemex.vendor.standin;

import com.zaldalia.p27.reader.LkReader;

/**
 * The part that the SDK replacements for com.jifu.pos, com.xgd.epay.impay.device and b.a.a.a
 * share (each stands in for another vendor's SDK that can't be had): the Bluetooth link to the
 * VendorReader plugged in at an address, the KSN, the amount and the trade. Each replacement
 * reports these events through its own vendor's listener.
 */
public abstract class SwiperSdk {

    protected VendorReader reader;
    private String amount = "0";

    public void onConnectBluetooth(int timeoutMillis, String address) {
        reader = VendorReader.at(address);
        if (reader == null) {
            connectTimeout();
            return;
        }
        bounding();
        bounded();
    }

    public void onGetKsn() {
        if (connected()) {
            ksn(reader.ksn);
        }
    }

    protected void setTradeAmount(String amount) {
        this.amount = VendorReader.amount(amount);
    }

    /** Starts a trade with the host's random; the card read then reaches detected and decoded. */
    protected void startTrade(byte[] random) {
        if (!connected()) {
            return;
        }
        reader.startTrade(amount, LkReader.hexString(random), read -> {
            detected(read.isIc);
            if (read.error != null) {
                error(VendorReader.UNREADABLE, read.error);
            } else {
                decoded(read);
            }
        });
        waiting();
    }

    public void stopCSwiper() {
        if (reader != null && reader.stopTrade()) {
            cancelled();
        }
    }

    public void disconnectBT() {
        if (reader != null) {
            reader.stopTrade();
        }
        reader = null;
    }

    private boolean connected() {
        if (reader == null) {
            error(VendorReader.NOT_CONNECTED, "no reader connected");
        }
        return reader != null;
    }

    protected abstract void connectTimeout();

    protected abstract void bounding();

    protected abstract void bounded();

    protected abstract void ksn(String ksn);

    protected abstract void waiting();

    protected abstract void detected(boolean chip);

    protected abstract void decoded(VendorReader.Read read);

    protected abstract void error(int code, String message);

    protected abstract void cancelled();
}
