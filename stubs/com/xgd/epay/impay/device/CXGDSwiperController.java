package com.xgd.epay.impay.device;

import android.content.Context;

import com.jifu.pos.CACSwiperController;
import com.rennemex.vendor.standin.VendorReader;

/**
 * Stands in for the XGD reader SDK's controller (another vendor's SDK that can't be had): the ACC
 * stand-in's CSwiper controller under the XGD calls, which also says when decoding starts and
 * reports an unreadable card as onDecodeError.
 */
public class CXGDSwiperController extends CACSwiperController {

    private final CSwiperStateChangedListener listener;

    private CXGDSwiperController(Context context, CSwiperStateChangedListener listener) {
        super(context, listener);
        this.listener = listener;
    }

    public static CXGDSwiperController getInstance(Context context, CSwiperStateChangedListener listener) {
        return new CXGDSwiperController(context, listener);
    }

    public void setAmount(String amount, String currencyCode, String transactionType) {
        setTradeAmount(amount);
    }

    public void startCSwiper(int mode, byte[] random, byte[] tlv, int timeoutMillis) {
        startTrade(random);
    }

    @Override
    protected void detected(boolean chip) {
        super.detected(chip);
        listener.onDecodingStart();
    }

    @Override
    protected void error(int code, String message) {
        if (code == VendorReader.UNREADABLE) {
            listener.onDecodeError(code);
        } else {
            super.error(code, message);
        }
    }
}
