/*
 * A serializable data holder for the fields of a printed sales slip. Each field is a plain string
 * except the signature bytes, and every getter and setter reads or writes its field directly.
 * Nothing is checked or formatted, so callers must supply values already in printable form. It is
 * passed whole to ICSwiper.onPrintData.
 */
package com.jf.template.model;

import java.io.Serializable;

/**
 * Being final, the class cannot be subclassed, so its serialized form comes only from the fields
 * listed here.
 */
public final class SalesSlipModel implements Serializable {

    /**
     * Changing this value makes objects serialized under the old value fail to deserialize, with
     * an InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Every field starts as null and stays null until its setter is called.
     */
    private String merchantName;  
    private String merchantNo;
    private String terminalId;  
    private String selectNo;   
    private String issuingBank;
    private String acquiringBank; 
    private String bankcardAssociatton;    
    private String cardNo;   
    private String transacttonType;
    /**
     * The amount is held as text, with no numeric parsing or currency handling, so its printed
     * form is whatever the caller stored.
     */
    private String amount;                      
    private String expiry;
    private String dateTime;
    private String batchNo;
    private String serialNo;
    private String authorizationNo;
    /**
     * The only non-string field. It is serialized as raw bytes along with the strings.
     */
    private byte[] userSign;
    
    public String getAcquiringBank() {
        return acquiringBank;
    }
    public String getAmount() {
        return amount;
    }
    public String getAuthorizationNo() {
        return authorizationNo;
    }
    public String getBankcardAssociatton() {
        return bankcardAssociatton;
    }
    public String getBatchNo() {
        return batchNo;
    }
    public String getCardNo() {
        return cardNo;
    }
    public String getDateTime() {
        return dateTime;
    }
    public String getExpiry() {
        return expiry;
    }
    public String getIssuingBank() {
        return issuingBank;
    }
    public String getMerchantName() {
        return merchantName;
    }
    public String getMerchantNo() {
        return merchantNo;
    }
    public String getSelectNo() {
        return selectNo;
    }
    public String getSerialNo() {
        return serialNo;
    }
    public String getTerminalId() {
        return terminalId;
    }
    public String getTransacttonType() {
        return transacttonType;
    }
    /**
     * Returns the stored array itself, so changes a caller makes to it show up in this object.
     */
    public byte[] getUserSign() {
        return userSign;
    }
    public void setAcquiringBank(String acquiringBank) {
        this.acquiringBank = acquiringBank;
    }
    public void setAmount(String amount) {
        this.amount = amount;
    }
    public void setAuthorizationNo(String authorizationNo) {
        this.authorizationNo = authorizationNo;
    }
    public void setBankcardAssociatton(String bankcardAssociatton) {
        this.bankcardAssociatton = bankcardAssociatton;
    }
    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }
    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }
    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }
    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }
    public void setIssuingBank(String issuingBank) {
        this.issuingBank = issuingBank;
    }
    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }
    public void setMerchantNo(String merchantNo) {
        this.merchantNo = merchantNo;
    }
    public void setSelectNo(String selectNo) {
        this.selectNo = selectNo;
    }
    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }
    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }
    public void setTransacttonType(String transacttonType) {
        this.transacttonType = transacttonType;
    }
    /**
     * Stores the caller's array without copying, so the caller and this object share it.
     */
    public void setUserSign(byte[] userSign) {
        this.userSign = userSign;
    }
    
    
}
