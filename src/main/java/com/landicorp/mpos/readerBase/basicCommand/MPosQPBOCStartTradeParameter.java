package com.landicorp.mpos.readerBase.basicCommand;

/** The trade a contactless (qPBOC or PayPass) transaction starts with: amounts as 12 digits, date yyMMdd, time HHmmss, and 1 in onlineFlag to ask for online processing. */
public class MPosQPBOCStartTradeParameter {
    /**
     * Twelve digits with no separator, for example "000000001000".
     */
    private String tradeAmount;
    private String otherAmount;
    private byte tradeType;
    private String date;
    private String time;
    /**
     * 1 asks for online processing.
     */
    private byte onlineFlag;

    public String getTradeAmount() {
        return tradeAmount;
    }

    public void setTradeAmount(String tradeAmount) {
        this.tradeAmount = tradeAmount;
    }

    public String getOtherAmount() {
        return otherAmount;
    }

    public void setOtherAmount(String otherAmount) {
        this.otherAmount = otherAmount;
    }

    public byte getTradeType() {
        return tradeType;
    }

    public void setTradeType(byte tradeType) {
        this.tradeType = tradeType;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public byte getOnlineFlag() {
        return onlineFlag;
    }

    public void setOnlineFlag(byte onlineFlag) {
        this.onlineFlag = onlineFlag;
    }
}
