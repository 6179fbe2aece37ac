/*
 * Holds the five strings a whole magnetic card read yields. The setters store what they are given,
 * and a field never set stays null.
 */
package com.landicorp.mpos.commonClass;

/** A magnetic card read as a whole (GetTrackData): the tracks, PAN and expiry date. */
public class MposTrackData {
    /**
     * The three tracks are kept apart from pan and cardExpireDate. Those two come through their
     * own setters and are never derived from a track here, so a caller can set them to values that
     * do not match.
     */
    private String track1;
    private String track2;
    private String track3;
    private String pan;
    private String cardExpireDate;

    public String getTrack1() {
        return track1;
    }

    public void setTrack1(String track1) {
        this.track1 = track1;
    }

    public String getTrack2() {
        return track2;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    public String getTrack3() {
        return track3;
    }

    public void setTrack3(String track3) {
        this.track3 = track3;
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getCardExpireDate() {
        return cardExpireDate;
    }

    public void setCardExpireDate(String cardExpireDate) {
        this.cardExpireDate = cardExpireDate;
    }
}
