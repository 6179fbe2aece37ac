package com.dalvetec.mposlib;

/** The card read by the current trade. */
public class CardInformation {

    /**
     * Static fields keep one card only: the next read overwrites the last.
     */
    public static int intCardType;
    public static String PAN;
    public static String Track2;
    public static String PANSubno;
    /** Field 55 built from the chip's data. */
    public static String ICDATA;
    /** The chip tags that go on the receipt. */
    public static String PrintDATA;
}
