/*
 * Builds the E206 request from qrCode and timeOut, and reports success to
 * createQrCodeImageListener.
 */
package com.landicorp.mpos.readerBase.basicCommand;

import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;

/** Shows a QR code on the reader's screen. Request: the code's text, seconds to show it. */
public class CreateQrcodeImg extends BaseCommandCell {
    public String qrCode;
    public byte timeOut;
    public BasicReaderListeners.CreateQrCodeImageListener createQrCodeImageListener;

    public CreateQrcodeImg() {
        super("E206");
        setP1((byte) 0);
        setP2((byte) 0);
    }

    @Override
    public byte[] toBytes() {
        // The text is encoded in mCharsetName before it becomes hex, so how non-ASCII content is
        // sent depends on that charset.
        addDataCell("DF01", TlvUtils.toHex(qrCode, mCharsetName));
        // timeOut is a single byte, and %02X on a Byte writes a negative value as its unsigned
        // form: 30 gives "1E" and -1 gives "FF".
        addDataCell("DF02", String.format("%02X", timeOut));
        return super.toBytes();
    }

    @Override
    protected void processResponseData() {
        createQrCodeImageListener.onCreateQrCodeImageSucc();
    }
}
