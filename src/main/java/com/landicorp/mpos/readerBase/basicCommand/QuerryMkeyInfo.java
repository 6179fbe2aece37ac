package com.landicorp.mpos.readerBase.basicCommand;

import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;

/** Asks whether a master key is loaded. Reply: 1 or 0, then the index of the master key. */
public class QuerryMkeyInfo extends BaseCommandCell {
    public BasicReaderListeners.QuerryKeyInfoListener querryKeyInfoListener;

    public QuerryMkeyInfo() {
        super("E304");
        setP1((byte) 0);
        setP2((byte) 0);
    }

    @Override
    protected void processResponseData() {
        // Byte 0 equal to 1 means a master key is loaded, and any other value reads as none. Byte
        // 1 is passed either way, so the reply needs at least two bytes.
        querryKeyInfoListener.onQuerryKeyInfoSucc(respRawData[0] == 1
                ? BasicReaderListeners.QuerryMasterKeyResult.HAS_MATERKEY
                : BasicReaderListeners.QuerryMasterKeyResult.NO_MASTERKEY, respRawData[1]);
    }
}
