/*
 * Carries the values an EMV session starts with. Each setter stores its argument unchecked, so
 * keeping the formats the class comment names (12-digit amounts, yyMMdd date, HHmmss time) is up
 * to the caller.
 */
package com.landicorp.mpos.commonClass;

/** The trade an EMV session starts with (EmvStart): amounts as 12 digits, date yyMMdd, time HHmmss. */
public class MPosEMVStartParameter {
    /**
     * Nothing pads or checks the twelve digits, so a shorter or longer string is stored and passed
     * on as it is.
     */
    private String authorizedAmount;
    private String otherAmount;
    private byte transactionType;
    /**
     * False until set, just as transactionType is 0 until set.
     */
    private boolean forceOnline;
    private String date;
    private String time;

    public String getAuthorizedAmount() {
        return authorizedAmount;
    }

    public void setAuthorizedAmount(String authorizedAmount) {
        this.authorizedAmount = authorizedAmount;
    }

    public String getOtherAmount() {
        return otherAmount;
    }

    public void setOtherAmount(String otherAmount) {
        this.otherAmount = otherAmount;
    }

    public byte getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(byte transactionType) {
        this.transactionType = transactionType;
    }

    public boolean getForceOnline() {
        return forceOnline;
    }

    public void setForceOnline(boolean forceOnline) {
        this.forceOnline = forceOnline;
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
}
