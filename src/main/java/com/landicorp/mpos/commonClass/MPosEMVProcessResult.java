/*
 * Holds the card data one EMV processing run yields as four strings. Each setter stores its
 * argument as it is, with no check or conversion, so a field never set stays null.
 */
package com.landicorp.mpos.commonClass;

/** The card data EMV processing read (EmvProcess). */
public class MPosEMVProcessResult {
    private String pan;
    private String cardHolderName;
    private String panSerial;
    /**
     * Kept as the text the setter was given; nothing here parses or checks its format.
     */
    private String expireData;

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public String getPanSerial() {
        return panSerial;
    }

    public void setPanSerial(String panSerial) {
        this.panSerial = panSerial;
    }

    public String getExpireData() {
        return expireData;
    }

    public void setExpireData(String expireData) {
        this.expireData = expireData;
    }
}
