/*
 * Builds the E205 request from the public fields and reports success to displayLinesListener; P1
 * and every cell are set only when the frame is built.
 */
package com.landicorp.mpos.readerBase.basicCommand;

import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;

/**
 * Shows text on the reader's screen. P1: 1 to clear the screen first. Request: row, column,
 * text, seconds to show it.
 */
public class DisplayTexts extends BaseCommandCell {
    public boolean isClearScreen;
    public int row;
    public int col;
    public String text;
    public int displayTimeout;
    public BasicReaderListeners.DisplayLinesListener displayLinesListener;

    public DisplayTexts() {
        super("E205");
        setP2((byte) 0);
    }

    @Override
    public byte[] toBytes() {
        // P1 is set here rather than in the constructor, so it follows isClearScreen as it stands
        // when toBytes runs.
        setP1((byte) (isClearScreen ? 1 : 0));
        // Masking with 0xFF keeps the number to one byte and two hex digits: row 3 gives "03" and
        // row 300 gives "2C". The same holds for col and displayTimeout.
        addDataCell("DF01", String.format("%02X", row & 0xFF));
        addDataCell("DF02", String.format("%02X", col & 0xFF));
        // The text is encoded in mCharsetName and then written as hex.
        addDataCell("DF03", TlvUtils.toHex(text, mCharsetName));
        addDataCell("DF04", String.format("%02X", displayTimeout & 0xFF));
        return super.toBytes();
    }

    @Override
    protected void processResponseData() {
        displayLinesListener.onDisplayLinesSucc();
    }
}
