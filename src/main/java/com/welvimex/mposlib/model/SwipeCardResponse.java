/*
 * Immutable holder for the fields of a swiped magnetic card's reply. SwipeDevice.getSwipeCardData
 * builds it from the reply's parts in constructor order, and only getters follow.
 */
package com.welvimex.mposlib.model;

import com.welvimex.mposlib.response.Response;

/**
 * The data of a swiped magnetic card, as the reader answers it.
 */
public class SwipeCardResponse extends Response {
    private final String pan;
    private final String encTracks;
    /**
     * Parsed with Integer.parseInt from the reply's decimal text, so a part that is not a number
     * fails before this object is built.
     */
    private final int track2Len;
    private final int track3Len;
    private final String trackRandom;
    private final String expireDate;
    private final String cardMac;
    private final String cardRandom;

    /**
     * The argument order follows the order of the reply's parts, and no argument is checked for
     * null.
     */
    public SwipeCardResponse(String pan, String encTracks, int track2Len, int track3Len, String trackRandom,
                             String expireDate, String cardMac, String cardRandom) {
        this.pan = pan;
        this.encTracks = encTracks;
        this.track2Len = track2Len;
        this.track3Len = track3Len;
        this.trackRandom = trackRandom;
        this.expireDate = expireDate;
        this.cardMac = cardMac;
        this.cardRandom = cardRandom;
    }

    public String getPan() {
        return pan;
    }

    public String getEncTracks() {
        return encTracks;
    }

    public int getTrack2Len() {
        return track2Len;
    }

    public int getTrack3Len() {
        return track3Len;
    }

    public String getTrackRandom() {
        return trackRandom;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public String getCardMac() {
        return cardMac;
    }

    public String getCardRandom() {
        return cardRandom;
    }
}
