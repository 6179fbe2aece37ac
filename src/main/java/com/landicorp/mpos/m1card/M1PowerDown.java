/*
 * Sends E608 with zero parameter bytes and no data. On a reply it calls powerOffW1CardListener,
 * which must be set beforehand because it is not null-checked.
 */
package com.landicorp.mpos.m1card;

import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;

/** Switches the M1 card off. */
public class M1PowerDown extends BaseCommandCell {
    public BasicReaderListeners.PowerOffW1CardListener powerOffW1CardListener;

    public M1PowerDown() {
        super("E608");
        setP1((byte) 0);
        setP2((byte) 0);
    }

    @Override
    protected void processResponseData() {
        powerOffW1CardListener.onPowerOffW1CardSucc();
    }
}
