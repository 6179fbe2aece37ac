package com.newland.mtype.module.common.emv;

/**
 * Terminal transaction qualifiers (9F66): the contactless modes and what the terminal can do.
 */
public class TransferProperty extends AbstractBitSetting {
    public static final int EMV_PROP_MSD = 0;
    public static final int EMV_PROP_PBOCCLSS = 1;
    public static final int EMV_PROP_QPBOC = 2;
    public static final int EMV_PROP_PBOC = 3;
    public static final int EMV_PROP_OFFLINE_ONLY = 4;
    public static final int EMV_PROP_ONLINEPIN = 5;
    public static final int EMV_PROP_SIGNATURE = 6;

    public TransferProperty() {
        // Four bytes, of which only bits 0 to 6 of the first byte are named here.
        super(4);
    }
}
