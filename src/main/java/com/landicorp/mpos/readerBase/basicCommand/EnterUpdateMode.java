package com.landicorp.mpos.readerBase.basicCommand;

import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;

/** Puts the reader into firmware update mode, ready for the link's download. */
public class EnterUpdateMode extends BaseCommandCell {
    public BasicReaderListeners.EnterFirmwareUpdateModeListener enterFirmwareUpdateModeListener;

    public EnterUpdateMode() {
        super("E109");
        setP1((byte) 0);
        setP2((byte) 0);
    }

    @Override
    protected void processResponseData() {
        // The reply holds nothing to read. Success only means the reader accepted the switch into
        // update mode.
        enterFirmwareUpdateModeListener.onEnterFirmwareUpdateModeSucc();
    }
}
