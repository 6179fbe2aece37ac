package com.newland.mtype.module.common.emv;

/**
 * The issuer's answer that goes back to the card: its scripts (tags 71, 72), its authentication
 * data (tag 91, ending in the authorisation response code) and the response code itself (8A).
 */
public class SecondIssuanceRequest extends AbstractEmvPackage {

    public SecondIssuanceRequest() {
        // 8A has no setter here, so it is set through setValue(0x8A, ...). A null setter argument
        // leaves its tag as it was.
        super(0x71, 0x72, 0x91, 0x8A);
    }

    public void setIssuerScriptTemplate1(byte[] issuerScriptTemplate1) {
        setValue(0x71, issuerScriptTemplate1);
    }

    public void setIssuerScriptTemplate2(byte[] issuerScriptTemplate2) {
        setValue(0x72, issuerScriptTemplate2);
    }

    public void setIssuerAuthenticationData(byte[] issuerAuthenticationData) {
        setValue(0x91, issuerAuthenticationData);
    }
}
