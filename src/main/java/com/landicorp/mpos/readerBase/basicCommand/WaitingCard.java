package com.landicorp.mpos.readerBase.basicCommand;

import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;
import com.landicorp.mpos.readerBase.OnProgressMsgListener;

/**
 * Waits for a card. P1: the WaitCardType ordinal. Request: timeout in seconds, amount text,
 * display text. Reply: the CardType ordinal of the card presented. The reader's prompts while
 * it waits reach the listener's onProgressMsg as their texts.
 */
public class WaitingCard extends BaseCommandCell {
    public int readcardTimeout;
    public String displayData;
    public String amount;
    public BasicReaderListeners.WaitCardType type;
    public BasicReaderListeners.WaitingCardListener waitingCardListener;

    public WaitingCard() {
        super("E201");
        setP2((byte) 0);
        // The base listener delivers prompts with a code. Only the text is forwarded, and a null
        // text is dropped.
        onProgressMsgListener = new OnProgressMsgListener() {
            @Override
            public void onProgressMsg(int code, String msg) {
                if (msg != null) {
                    waitingCardListener.onProgressMsg(msg);
                }
            }
        };
    }

    @Override
    public byte[] toBytes() {
        // P1 is set here rather than in the constructor because type is only known once the caller
        // has filled it; it must be non-null by now.
        setP1((byte) type.ordinal());
        // Only the low byte is sent, so the timeout ranges from 0 to 255 seconds; 256 would go out
        // as 00.
        addDataCell("DF01", String.format("%02X", readcardTimeout & 0xFF));
        if (amount != null) {
            addDataCell("DF02", TlvUtils.toHex(amount, mCharsetName));
        }
        if (displayData != null) {
            addDataCell("DF03", TlvUtils.toHex(displayData, mCharsetName));
        }
        return super.toBytes();
    }

    @Override
    protected void processResponseData() {
        // The reply carries the card type bare, and its first byte indexes CardType, so the enum
        // order must follow the reader's codes.
        waitingCardListener.onWaitingCardSucc(BasicReaderListeners.CardType.values()[respRawData[0]]);
    }
}
