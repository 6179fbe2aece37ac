package com.mf.mpos.lefu;

public class StartPBOCParam {
    /** Amounts in minor units, as digits. */
    public String authorizedAmount;
    /**
     * In the same minor-unit digits as authorizedAmount.
     */
    public String otherAmount;
    /** 9C: 0x00 sale, 0x20 void, 0x30 balance, 0x40 sale. */
    public int transactionType;
    public boolean forceOnline;
}
