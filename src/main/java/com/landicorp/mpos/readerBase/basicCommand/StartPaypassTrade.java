package com.landicorp.mpos.readerBase.basicCommand;

import com.landicorp.mpos.readerBase.BasicReaderListeners;

/**
 * Runs a PayPass trade: the request and reply of StartQpbocTrade, the reply adding DF09, the
 * PaypassMode ordinal.
 */
public class StartPaypassTrade extends StartQpbocTrade {
    public BasicReaderListeners.PayPassStartListener paypassStartListener;

    public StartPaypassTrade() {
        super("E40E");
    }

    @Override
    protected void processResponseData() {
        // The table must be filled before result(), hex() and text() read it.
        reply = parseRespDataToMap();
        // Same fields as StartQpbocTrade, read from the same table. DF09's first byte indexes
        // PaypassMode, so the enum order must follow the reader's codes.
        paypassStartListener.onPayPassStartSucc(result(), hex("DF02"), text("DF03"), text("DF04"), text("DF05"),
                text("DF06"), hex("DF07"), BasicReaderListeners.PaypassMode.values()[TlvUtils.getBytes(reply, "DF09")[0]]);
    }
}
