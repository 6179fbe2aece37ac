package com.dalvetec.mposlib;

import com.dalvetec.module.TransactionProcess;
import com.rennemex.jfpalpay.pos.interactive.UIStateListener;

/** State the controller shares with its transaction listener during a trade. */
public class PublicInformation {

    /**
     * Static and shared, so one trade runs at a time; a second trade would replace both.
     */
    public static TransactionProcess tp;
    public static UIStateListener usl;
    /** The terminal serial reported as the KSN. */
    public static String JFKSN;
    /** The six digits of the app's random factor that the session keys are diversified with. */
    public static String DownLoadRandom;
}
