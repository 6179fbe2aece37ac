package com.landicorp.mpos.commonClass;

/** The card's decision after cardholder verification (EmvContinue), with the IC data (field 55). */
public class MPosEMVContinueTradeResult {
    public enum EMVContinueTradeOption {
        ONLINE_REQUEST,
        OFFLINE_APPROVE
    }

    private EMVContinueTradeOption option;
    /**
     * The IC data (field 55) to send online, as the reader gave it.
     */
    private byte[] dol;

    public EMVContinueTradeOption getOption() {
        return option;
    }

    public void setOption(EMVContinueTradeOption option) {
        this.option = option;
    }

    public byte[] getDol() {
        return dol;
    }

    public void setDol(byte[] dol) {
        this.dol = dol;
    }
}
