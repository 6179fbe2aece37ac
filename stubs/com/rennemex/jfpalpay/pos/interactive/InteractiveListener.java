package com.rennemex.jfpalpay.pos.interactive;

import android.graphics.Bitmap;

/**
 * Stands in for the payment app's terminal interface (the host app loads an implementation per
 * terminal): the members the terminals implement.
 */
public interface InteractiveListener {

    void reset();

    boolean signInRID(String rid);

    boolean openDevice();

    void cancelDevice();

    String getSN();

    String getTUSNPlaintext();

    String getTUSNCiphertext(String random);

    void hide();

    void setPayMode(int mode);

    /** Starts a trade; returns "" once the card check runs, or an error text. */
    String trade(String amount, String random, int flag, UIStateListener ui);

    boolean showQR(String content);

    void printLine(int line);

    void printText(String text, int align, String... font);

    void printImg(Bitmap bitmap);

    boolean checkPaper();

    boolean signIn(String varstring, String varstring1);

    String getPrintTag();
}
