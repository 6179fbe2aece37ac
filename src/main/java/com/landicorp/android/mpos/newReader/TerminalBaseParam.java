/*
 * A plain mutable bean of six String fields, each with a getter and setter that only read or
 * assign it. All start as null.
 */
package com.landicorp.android.mpos.newReader;

/** The terminal parameters the reader keeps: batch and trace numbers, merchant, terminal and a custom text. */
public class TerminalBaseParam {
    /**
     * The name bathcNO is kept in getBathcNO and setBathcNO as well.
     */
    private String bathcNO;
    private String serialNO;
    private String merchantName;
    private String merchantNO;
    private String terminalNO;
    /**
     * Nothing here limits the length or format of this or any other field.
     */
    private String customParam;

    public String getBathcNO() {
        return bathcNO;
    }

    public void setBathcNO(String bathcNO) {
        this.bathcNO = bathcNO;
    }

    public String getSerialNO() {
        return serialNO;
    }

    public void setSerialNO(String serialNO) {
        this.serialNO = serialNO;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getMerchantNO() {
        return merchantNO;
    }

    public void setMerchantNO(String merchantNO) {
        this.merchantNO = merchantNO;
    }

    public String getTerminalNO() {
        return terminalNO;
    }

    public void setTerminalNO(String terminalNO) {
        this.terminalNO = terminalNO;
    }

    public String getCustomParam() {
        return customParam;
    }

    public void setCustomParam(String customParam) {
        this.customParam = customParam;
    }
}
