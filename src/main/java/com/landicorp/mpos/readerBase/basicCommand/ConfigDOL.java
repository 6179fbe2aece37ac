package com.landicorp.mpos.readerBase.basicCommand;

import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;

import java.util.List;

/**
 * Sets the tags the reader puts in an IC data (field 55). P1: the DOLType ordinal. Request: the
 * tags, in hex, one after the other.
 */
public class ConfigDOL extends BaseCommandCell {
    public DOLType type;
    public List<String> dols;
    public BasicReaderListeners.ConfigDolListener configDolListener;

    public ConfigDOL() {
        super("E40C");
        setP2((byte) 0);
    }

    @Override
    public byte[] toBytes() {
        // The ordinal goes in P1, so reordering DOLType changes which list the reader sets.
        setP1((byte) type.ordinal());
        StringBuilder tags = new StringBuilder();
        // Joined with no separator: ["9F26", "95"] sends "9F2695". A null list throws here.
        for (String tag : dols) {
            tags.append(tag);
        }
        addDataCell("DF01", tags.toString());
        return super.toBytes();
    }

    @Override
    protected void processResponseData() {
        configDolListener.onConfigDolSucc();
    }
}
