package com.newland.mtype.module.common.emv;

/**
 * The issuer's answer that goes back to the card: its scripts (tags 71, 72) and its
 * authentication data (tag 91).
 */
public class SecondIssuanceRequest {
    private byte[] issuerScriptTemplate1;
    private byte[] issuerScriptTemplate2;
    private byte[] issuerAuthenticationData;

    public void setIssuerScriptTemplate1(byte[] issuerScriptTemplate1) {
        this.issuerScriptTemplate1 = issuerScriptTemplate1;
    }

    public void setIssuerScriptTemplate2(byte[] issuerScriptTemplate2) {
        this.issuerScriptTemplate2 = issuerScriptTemplate2;
    }

    public void setIssuerAuthenticationData(byte[] issuerAuthenticationData) {
        this.issuerAuthenticationData = issuerAuthenticationData;
    }
}
