/*
 * Stores the application-parameter version on the reader. toBytes sends aidVersion's raw bytes as
 * hex under DF01, not as charset-encoded text, and a success reply only calls the listener,
 * passing it no data.
 */
package com.landicorp.mpos.readerBase.basicCommand;

import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;
import com.landicorp.robert.comm.util.StringUtil;

/** Stores the version of the application parameters. Request: the version. */
public class SetAidVersion extends BaseCommandCell {
    public byte[] aidVersion;
    public BasicReaderListeners.SetAidVersionListener setAidVersionListener;

    public SetAidVersion() {
        super("E40A");
        setP1((byte) 0);
        setP2((byte) 0);
    }

    @Override
    public byte[] toBytes() {
        addDataCell("DF01", StringUtil.byte2HexStr(aidVersion));
        return super.toBytes();
    }

    @Override
    protected void processResponseData() {
        setAidVersionListener.onSetAidVersionSucc();
    }
}
