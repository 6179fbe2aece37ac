package com.landicorp.mpos.readerBase.basicCommand;

/**
 * Which IC data (field 55) a configured tag list sets: that of the EMV online request
 * (EmvContinue) or that of a contactless trade (StartQpbocTrade). Sent as its ordinal in P1.
 */
public enum DOLType {
    EMV_ONLINE,
    QPBOC_ONLINE
}
