package com.newland.me.module.emv;

/**
 * A controller's request to the EMV core: the transaction's properties, the data its result is
 * asked for under (the trans context, a list of tags), and a payload for the reader (the online
 * PIN settings, or the data its card block is sealed with).
 */
public class EmvTransRequest extends EmvTransProperty {
    private byte[] payload;
    private byte[] transContext;

    public EmvTransRequest() {
        // no account type selection
        setByte(0xDF73, 0);
    }

    public void setCardInterface(int cardInterface) {
        // The card interface is held as the media type, not under a tag: 0 contact, 1 contactless.
        setMediaType(cardInterface);
    }

    public void setTransType(int transType) {
        setByte(0x9C, transType);
    }

    public void setProcessMode(int processMode) {
        setByte(0xDF7C, processMode);
    }

    public void setCashbackAmount(String cashbackAmount) {
        setValue(0x9F03, toNumeric12(cashbackAmount));
    }

    public void setOnlineFlag(boolean onlineFlag) {
        // DF72 is one byte: 1 to force online, 0 not to.
        setByte(0xDF72, onlineFlag ? 1 : 0);
    }

    public void setPbocStep(int pbocStep) {
        // DF71 names the core step the kernel runs up to.
        setByte(0xDF71, pbocStep);
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getTransContext() {
        return transContext;
    }

    public void setTransContext(byte[] transContext) {
        // The array is stored as given, so later changes the caller makes to it reach the request.
        this.transContext = transContext;
    }
}
