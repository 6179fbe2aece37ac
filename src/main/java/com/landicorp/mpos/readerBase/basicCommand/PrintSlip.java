/*
 * Sends a slip to print. toBytes joins the lines' texts with line feeds, none before the first
 * line or after the last. It sends the copy count as DF01 and the joined text as DF02.
 */
package com.landicorp.mpos.readerBase.basicCommand;

import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;

import java.util.ArrayList;

/** Prints a slip. Request: number of copies, the lines' texts joined by line feeds. */
public class PrintSlip extends BaseCommandCell {
    public int pageCount;
    public ArrayList<MPosPrintLine> printData;
    public BasicReaderListeners.PrintListener printListener;

    public PrintSlip() {
        super("E209");
        setP1((byte) 0);
        setP2((byte) 0);
    }

    @Override
    public byte[] toBytes() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < printData.size(); i++) {
            text.append(i > 0 ? "\n" : "").append(printData.get(i).getText());
        }
        // Only the low byte of pageCount is sent, so 3 copies goes out as 03 and 256 as 00.
        addDataCell("DF01", String.format("%02X", pageCount & 0xFF));
        addDataCell("DF02", TlvUtils.toHex(text.toString(), mCharsetName));
        return super.toBytes();
    }

    @Override
    protected void processResponseData() {
        printListener.onPrintSucc();
    }
}
