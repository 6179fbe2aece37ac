/*
 * Holds the issuer's online reply as four byte arrays with plain getters and setters; the setters
 * store the array given, so a getter returns that same array.
 */
package com.landicorp.mpos.readerBase.basicCommand;

/** The issuer's online reply handed to the card (EmvComplete): response code (tag 8A), issuer authentication data (91) and scripts (71, 72). */
public class MPosPBOCOnlineData {
    private byte[] authorizationRespCode;
    private byte[] issuerAuthentication;
    /**
     * Under EMV, tag 71 scripts run before the card's final decision and tag 72 scripts after it,
     * so the two are kept in separate fields.
     */
    private byte[] script71;
    private byte[] script72;

    public byte[] getAuthorizationRespCode() {
        return authorizationRespCode;
    }

    public void setAuthorizationRespCode(byte[] authorizationRespCode) {
        this.authorizationRespCode = authorizationRespCode;
    }

    public byte[] getIssuerAuthentication() {
        return issuerAuthentication;
    }

    public void setIssuerAuthentication(byte[] issuerAuthentication) {
        this.issuerAuthentication = issuerAuthentication;
    }

    public byte[] getScript71() {
        return script71;
    }

    public void setScript71(byte[] script71) {
        this.script71 = script71;
    }

    public byte[] getScript72() {
        return script72;
    }

    public void setScript72(byte[] script72) {
        this.script72 = script72;
    }
}
