/*
 * Card readers that openCardReader can wait on at once, passed as an array.
 */
package com.newland.mtype.module.common.cardreader;

public enum OpenCardType {
    SWIPER, ICCARD, NCCARD
}
