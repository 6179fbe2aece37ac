package com.newland.mtypex.module.common.emv;

import com.newland.mtype.module.common.emv.AbstractEmvPackage;

/**
 * Turns EMV packages into the TLV data the kernel and the readers take, and back.
 */
public class EmvPackager {

    public byte[] pack(AbstractEmvPackage emvPackage) {
        return emvPackage.pack();
    }

    /**
     * Fills origin from data, or a new package of the type when origin is null.
     */
    public <T extends AbstractEmvPackage> T unpack(byte[] data, Class<T> type, T origin) {
        T target = origin != null ? origin : AbstractEmvPackage.newPackage(type);
        target.unpack(data);
        return target;
    }
}
