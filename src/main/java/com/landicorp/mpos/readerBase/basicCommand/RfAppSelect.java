package com.landicorp.mpos.readerBase.basicCommand;

import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;

/** Asks which kernel the card in the field runs under. Reply: the KernType ordinal. */
public class RfAppSelect extends BaseCommandCell {
    public BasicReaderListeners.GetCardKernTypeListener SelectAPPListener;

    public RfAppSelect() {
        super("E40F");
        setP1((byte) 0);
        setP2((byte) 0);
    }

    @Override
    protected void processResponseData() {
        // The first raw byte indexes KernType. A negative byte or one past the last ordinal
        // throws.
        SelectAPPListener.onGetCardKernType(BasicReaderListeners.KernType.values()[respRawData[0]]);
    }
}
