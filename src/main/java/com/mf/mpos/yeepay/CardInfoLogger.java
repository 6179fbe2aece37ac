/*
 * Logs card-read results from the payment SDK at verbose level, masking the account number and
 * reducing raw track and tag-55 data to byte counts. The other card and PIN callbacks do nothing.
 * Each instance keeps a reference to the DeviceEventLogger that creates it.
 */
package com.mf.mpos.yeepay;

import android.util.Log;

import com.mf.mpos.util.Misc;
import com.yeepay.mpos.support.MposCardInfo;
import com.yeepay.mpos.support.MposCardListener;

/**
 * 刷卡信息
 */
class CardInfoLogger implements MposCardListener {
    /**
     * Back reference to the owning device listener; set once in the constructor and not read
     * inside this class.
     */
    final DeviceEventLogger outer;

    CardInfoLogger(DeviceEventLogger deviceListener) {
        this.outer = deviceListener;
    }

    /**
     * Keeps the first six and last four characters only when the number is longer than ten
     * characters, replacing the rest with '*'. A 16-digit number becomes 6 digits, 6 stars and 4
     * digits, while a 10-character value becomes ten stars; null is returned as null.
     */
    private static String maskPan(String pan) {
        if (pan == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(pan.length());
        for (int i = 0; i < pan.length(); i++) {
            boolean visible = pan.length() > 10 && (i < 6 || i >= pan.length() - 4);
            sb.append(visible ? pan.charAt(i) : '*');
        }
        return sb.toString();
    }

    /**
     * Reports only the size, so raw track bytes stay out of the log; a null array logs as "null"
     * and a 19-byte array as "19 bytes".
     */
    private static String lengthOf(byte[] data) {
        return data == null ? "null" : data.length + " bytes";
    }

    @Override
    public void emvSecondIssuanceSuccess(MposCardInfo info) {

    }

    @Override
    public void cancelReadCard() {

    }

    @Override
    public void failReadCard() {

    }

    @Override
    public void notifyReadCard() {

    }

    @Override
    public void readCardSuccess(MposCardInfo info) {
        // Each field goes to its own verbose line under the driver's tag, and AID, ATC, TVR, TSI
        // and TC pass through Misc.hex2asc. A null info throws NullPointerException at the first
        // getter call.
        Log.v(MposDrivermf.TAG, "readCardSuccess");
        Log.v(MposDrivermf.TAG, "isICCard:" + info.isICCard());
        Log.v(MposDrivermf.TAG, "getAccount:" + maskPan(info.getAccount()));
        Log.v(MposDrivermf.TAG, "getIcTag55Data:" + lengthOf(info.getIcTag55Data()));
        Log.v(MposDrivermf.TAG, "getTrack1Data:" + lengthOf(info.getTrack1Data()));
        Log.v(MposDrivermf.TAG, "getTrack2Data:" + lengthOf(info.getTrack2Data()));
        Log.v(MposDrivermf.TAG, "getTrack3Data:" + lengthOf(info.getTrack3Data()));
        Log.v(MposDrivermf.TAG, "getIcAID:" + Misc.hex2asc(info.getIcAID()));
        Log.v(MposDrivermf.TAG, "getIcAPPNM:" + info.getIcAPPNM());
        Log.v(MposDrivermf.TAG, "getAccount:" + maskPan(info.getAccount()));
        Log.v(MposDrivermf.TAG, "getIcAID:" + Misc.hex2asc(info.getIcAID()));
        Log.v(MposDrivermf.TAG, "getIcAPPLAB:" + info.getIcAPPLAB());
        Log.v(MposDrivermf.TAG, "getIcAPPNM:" + info.getIcAPPNM());
        Log.v(MposDrivermf.TAG, "getIcATC:" + Misc.hex2asc(info.getIcATC()));
        Log.v(MposDrivermf.TAG, "getIcCardExpDate:" + info.getIcCardExpDate());
        Log.v(MposDrivermf.TAG, "getIcCardSeqNumber:" + info.getIcCardSeqNumber());
        Log.v(MposDrivermf.TAG, "getIcTVR:" + Misc.hex2asc(info.getIcTVR()));
        Log.v(MposDrivermf.TAG, "getIcTSI:" + Misc.hex2asc(info.getIcTSI()));
        Log.v(MposDrivermf.TAG, "getIcTC:" + Misc.hex2asc(info.getIcTC()));
    }

    @Override
    public void cancelPinInput() {

    }

    @Override
    public void inputPinSuccess(MposCardInfo info) {

    }

    @Override
    public void notifyPinInput() {

    }
}
