/*
 * Mutable holder for one error record, with a card type, a timestamp, a description, an error
 * code, a ksn and an OS type; each field has a plain getter and setter that does no checks, so any
 * field stays null until it is set.
 */
package com.zenrebex.anf01.lib.model;

import java.util.Date;

public class ErrorModel {

    private String cardType;
    private Date datetime;
    private String description;
    private String errorCode;
    private String ksn;
    private String osType;

    public String getCardType() {
        return this.cardType;
    }

    public Date getDatetime() {
        return this.datetime;
    }

    public String getDescription() {
        return this.description;
    }

    public String getErrorCode() {
        return this.errorCode;
    }

    public String getKsn() {
        return this.ksn;
    }

    public String getOsType() {
        return this.osType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    /**
     * Keeps the caller's Date object itself, and getDatetime hands back that same object, so later
     * changes to it show up here.
     */
    public void setDatetime(Date datetime) {
        this.datetime = datetime;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }
}
