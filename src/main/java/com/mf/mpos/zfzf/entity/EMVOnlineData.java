package com.mf.mpos.zfzf.entity;

/** The host's answer to an online chip transaction. */
public class EMVOnlineData {
    /** "00" approves. */
    public String authRespCode;
    /** The issuer's data as hex TLV (91, 71, 72). */
    public String issuerData = "";
}
