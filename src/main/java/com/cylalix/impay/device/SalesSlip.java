/*
 * Holds the data of one sales slip as String fields with plain getters and setters and no
 * validation. Two long constructors fill almost every field in one call. They take the same
 * arguments, except that the first takes data44 where the second takes bankCode and merchantCode,
 * so each leaves the other's fields null. Every parameter is a String, so a swapped argument still
 * compiles, and callers must keep the exact order.
 */
package com.cylalix.impay.device;

import android.util.Log;

public class SalesSlip {
	private String merchantName;  
	private String merchantNo;   
	private String terminalNo;  

	private String operatorNo;   

	private String cardNo;       

	private String creditCompanyCode;

	/**
	 * Set only by the first full constructor or by setData44; the second constructor leaves it
	 * null.
	 */
	private String  data44;    

	private String transactionType;	
	private String  cardValidThru;   
	private String  batchNo;   
	private String  voucherNo;  
	private String  authorizeNo; 
	private String  tradeTime;    
	private String  tradeDate;    
	private String  referenceNo; 
	private String  tradeAmount;     	
	private String  icData55;    
	private String  barCode;    
	/**
	 * Capitalized name; setQRCode and both constructors assign it without this, because the
	 * parameter qRCode differs from it only in case.
	 */
	private String  QRCode;    	
	private String  currencyType;  
	private String  additionalData;	
	
	
	/**
	 * bankCode and merchantCode are set only by the second full constructor or by their setters;
	 * the first constructor leaves both null.
	 */
	private String bankCode;
	private   String  merchantCode;
	
	
	
	public String getBankCode() {return bankCode;}
	public void setBankCode(String bankCode) {this.bankCode = bankCode;}
	public String getMerchantCode() {return merchantCode;}
	public void setMerchantCode(String merchantCode) {this.merchantCode = merchantCode;}
	
	/**
	 * Getters return the stored references as they are; no field is derived or defaulted, so any
	 * of them can be null.
	 */
	public String getMerchantName() {
		return merchantName;
	}
	public String getMerchantNo() {
		return merchantNo;
	}
	public String getTerminalNo() {
		return terminalNo;
	}
	public String getOperatorNo() {
		return operatorNo;
	}
	public String getCardNo() {
		return cardNo;
	}
	public String getCreditCompanyCode() {
		return creditCompanyCode;
	}
	public String getData44() {
		return data44;
	}
	public String getTransactionType() {
		return transactionType;
	}
	public String getCardValidThru() {
		return cardValidThru;
	}
	public String getBatchNo() {
		return batchNo;
	}
	public String getVoucherNo() {
		return voucherNo;
	}
	public String getAuthorizeNo() {
		return authorizeNo;
	}
	public String getTradeTime() {
		return tradeTime;
	}
	public String getTradeDate() {
		return tradeDate;
	}
	public String getReferenceNo() {
		return referenceNo;
	}
	public String getTradeAmount() {
		return tradeAmount;
	}
	public String getIcData55() {
		return icData55;
	}
	public String getBarCode() {
		return barCode;
	}
	public String getQRCode() {
		return QRCode;
	}
	public String getCurrencyType() {
		return currencyType;
	}
	public String getAdditionalData() {
		return additionalData;
	}
	/**
	 * Setters overwrite without checks; the constructors assign fields directly rather than
	 * through them.
	 */
	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}
	public void setMerchantNo(String merchantNo) {
		this.merchantNo = merchantNo;
	}
	public void setTerminalNo(String terminalNo) {
		this.terminalNo = terminalNo;
	}
	public void setOperatorNo(String operatorNo) {
		this.operatorNo = operatorNo;
	}
	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}
	public void setCreditCompanyCode(String creditCompanyCode) {
		this.creditCompanyCode = creditCompanyCode;
	}
	public void setData44(String data44) {
		this.data44 = data44;
	}
	public void setTransactionType(String transactionType) {
		this.transactionType = transactionType;
	}
	public void setCardValidThru(String cardValidThru) {
		this.cardValidThru = cardValidThru;
	}
	public void setBatchNo(String batchNo) {
		this.batchNo = batchNo;
	}
	public void setVoucherNo(String voucherNo) {
		this.voucherNo = voucherNo;
	}
	public void setAuthorizeNo(String authorizeNo) {
		this.authorizeNo = authorizeNo;
	}
	public void setTradeTime(String tradeTime) {
		this.tradeTime = tradeTime;
	}
	public void setTradeDate(String tradeDate) {
		this.tradeDate = tradeDate;
	}
	public void setReferenceNo(String referenceNo) {
		this.referenceNo = referenceNo;
	}
	public void setTradeAmount(String tradeAmount) {
		this.tradeAmount = tradeAmount;
	}
	public void setIcData55(String icData55) {
		this.icData55 = icData55;
	}
	public void setBarCode(String barCode) {
		this.barCode = barCode;
	}
	public void setQRCode(String qRCode) {
		QRCode = qRCode;
	}
	public void setCurrencyType(String currencyType) {
		this.currencyType = currencyType;
	}
	public void setAdditionalData(String additionalData) {
		this.additionalData = additionalData;
	}
	/**
	 * Takes 21 Strings in field order, with data44 in seventh place; bankCode and merchantCode
	 * stay null.
	 */
	public SalesSlip(String merchantName, String merchantNo,
			String terminalNo, String operatorNo, String cardNo,
			String creditCompanyCode, String data44, String transactionType,
			String cardValidThru, String batchNo, String voucherNo,
			String authorizeNo, String tradeTime, String tradeDate,
			String referenceNo, String tradeAmount, String icData55,
			String barCode, String qRCode, String currencyType,
			String additionalData) {
		super();
		this.merchantName = merchantName;
		this.merchantNo = merchantNo;
		this.terminalNo = terminalNo;
		this.operatorNo = operatorNo;
		this.cardNo = cardNo;
		this.creditCompanyCode = creditCompanyCode;
		this.data44 = data44;
		this.transactionType = transactionType;
		this.cardValidThru = cardValidThru;
		this.batchNo = batchNo;
		this.voucherNo = voucherNo;
		this.authorizeNo = authorizeNo;
		this.tradeTime = tradeTime;
		this.tradeDate = tradeDate;
		this.referenceNo = referenceNo;
		this.tradeAmount = tradeAmount;
		this.icData55 = icData55;
		this.barCode = barCode;
		QRCode = qRCode;
		this.currencyType = currencyType;
		this.additionalData = additionalData;
		
		
		 
		
		
		
		// Logs through android.util.Log directly rather than DebugLog, so
		// DebugLog.setEnabled(false) does not silence this debug line, which runs on every
		// construction.
		Log.d("voucherNo", "voucherNo1 = "+voucherNo);
	}
	/**
	 * Leaves every field null, for callers that fill the slip through setters.
	 */
	public SalesSlip() {
		super();
	}
	
	
	
	/**
	 * Takes 22 Strings: bankCode and merchantCode sit where the first constructor has data44, so
	 * data44 stays null; the rest of the order is the same.
	 */
	public SalesSlip(String merchantName, String merchantNo,
			String terminalNo, String operatorNo, String cardNo,
			String creditCompanyCode,     String bankCode,
			String merchantCode      ,    String transactionType,
			String cardValidThru, String batchNo, String voucherNo,
			String authorizeNo, String tradeTime, String tradeDate,
			String referenceNo, String tradeAmount, String icData55,
			String barCode, String qRCode, String currencyType,
			String additionalData) {
		super();
		this.merchantName = merchantName;
		this.merchantNo = merchantNo;
		this.terminalNo = terminalNo;
		this.operatorNo = operatorNo;
		this.cardNo = cardNo;
		this.creditCompanyCode = creditCompanyCode;
 		this.transactionType = transactionType;
		this.cardValidThru = cardValidThru;
		this.batchNo = batchNo;
		this.voucherNo = voucherNo;
		this.authorizeNo = authorizeNo;
		this.tradeTime = tradeTime;
		this.tradeDate = tradeDate;
		this.referenceNo = referenceNo;
		this.tradeAmount = tradeAmount;
		this.icData55 = icData55;
		this.barCode = barCode;
		QRCode = qRCode;
		this.currencyType = currencyType;
		this.additionalData = additionalData;
		
		
		this.bankCode =bankCode;
		this.merchantCode = merchantCode;
		
		 
		
		
		
		// Same debug line as the first constructor, also outside the DebugLog switch.
		Log.d("voucherNo", "voucherNo1 = "+voucherNo);
	}
	
}
