package com.newland.mtype.module.common.emv;

/**
 * What an EMV card tells of itself: its number, expiry, track 2 equivalent data, sequence number,
 * holder name and application.
 */
public class EmvCardInfo extends AbstractEmvPackage {

    public EmvCardInfo() {
        // This order is the order getRelativeTags returns. The values come from unpack.
        super(0x5A, 0x5F24, 0x57, 0x5F34, 0x5F20, 0x4F);
    }
}
