package com.landicorp.mpos.commonClass;

/** The card's last cryptogram after the online reply (EmvComplete), with its response data. */
public class MPosEMVCompleteResult {
    public enum AC {
        AC_APPROVE,
        AC_DECLINE
    }

    /**
     * Null until set from the card's answer.
     */
    private AC ac;
    private byte[] responDOL;

    public AC getAc() {
        return ac;
    }

    public void setAc(AC ac) {
        this.ac = ac;
    }

    /** TLV data; DF31 holds the issuer script results. */
    public byte[] getResponDOL() {
        return responDOL;
    }

    public void setResponDOL(byte[] responDOL) {
        this.responDOL = responDOL;
    }
}
