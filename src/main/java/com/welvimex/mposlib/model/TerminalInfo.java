/*
 * Holds device identity strings that are set one by one through setters and read back mostly
 * through toString; getKsn and getKsnCode both return the same ksnCode value.
 */
package com.welvimex.mposlib.model;

public class TerminalInfo {
    private String ksnCode = null;
    private String pnCode = null;
    private String productId = null;
    private String appVersion = null;
    private String companyId = null;
    /**
     * Unlike most of the fields, chipCode and terminalNum start out non-null, as sixteen '0'
     * characters and an empty string, so toString shows those values instead of null.
     */
    private String chipCode = "0000000000000000";
    private String terminalModel = null;
    private String terminalSerial = null;
    private String terminalNum = "";

    public void setTerminalSerial(String tsn) {
        this.terminalSerial = tsn;
    }

    public void setAppVersion(String app) {
        this.appVersion = app;
    }

    public void setProductId(String productid) {
        this.productId = productid;
    }

    //返回ksn编号
    public String getKsnCode() {
        return ksnCode;
    }

    public String getKsn() {
        return ksnCode;
    }

    public void setKsnCode(String KSN) {
        this.ksnCode = KSN;
    }

    public void setTerminalModel(String model) {
        this.terminalModel = model;
    }


    /**
     * Prints seven fields under str-prefixed labels; terminalModel and terminalSerial are left out
     * of the text.
     */
    @Override
    public String toString() {
        return "TerminalInfo{" +
                "strKSNCode='" + ksnCode + '\'' +
                ", strPNCode='" + pnCode + '\'' +
                ", strProductId='" + productId + '\'' +
                ", strAppVersion='" + appVersion + '\'' +
                ", strCompanyId='" + companyId + '\'' +
                ", strChipCode='" + chipCode + '\'' +
                ", strTerminalNum='" + terminalNum + '\'' +
                '}';
    }
}
