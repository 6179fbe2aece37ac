package com.mf.mpos.zfzf.entity;

import com.mf.mpos.pub.CommEnum;

/** What PosManager.readCard asks of the reader. */
public class CardReadEntity {
    /** In minor units. */
    public long amount;
    /**
     * A sale unless set; serialNo is empty, not null, by default.
     */
    public CommEnum.TRANSTYPE transType = CommEnum.TRANSTYPE.FUNC_SALE;
    public boolean pinInput;
    /** The transaction's serial number. */
    public String serialNo = "";
}
