package com.newland.mtype.module.common.swiper;

public class Account {
    private final String acctNo;
    private final String acctHashId;

    /**
     * acctNo as the reader shows it, masked digits as '*'.
     */
    public Account(String acctNo, String acctHashId) {
        // acctNo keeps its '*' masking, so it is not the full card number.
        this.acctNo = acctNo;
        this.acctHashId = acctHashId;
    }

    public String getAcctNo() {
        return acctNo;
    }
}
