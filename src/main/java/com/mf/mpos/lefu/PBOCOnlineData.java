package com.mf.mpos.lefu;

/** The host's answer: its response code and its TLV data as hex (none: only read the card's data). */
public class PBOCOnlineData {
    /**
     * Both fields are public and set directly; nothing checks them here.
     */
    public String authRespCode;
    public String onlineData;
}
