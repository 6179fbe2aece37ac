/*
 * Holds expiry, track 2 and PAN sequence number from an EMV process, as EMVProcessListener
 * receives them; the fields are package-private, so code outside the package sets them through the
 * setters.
 */
package com.mf.mpos.lefu;

public class MPosEMVProcessResult {
    String expireData;
    String track2;
    String panSerial;

    public String getExpireData() {
        return expireData;
    }

    public void setExpireData(String expireData) {
        this.expireData = expireData;
    }

    public String getTrack2() {
        return track2;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    public String getPanSerial() {
        return panSerial;
    }

    public void setPanSerial(String panSerial) {
        this.panSerial = panSerial;
    }
}
