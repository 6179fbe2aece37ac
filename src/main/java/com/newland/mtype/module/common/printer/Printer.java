package com.newland.mtype.module.common.printer;

import android.graphics.Bitmap;

import java.util.concurrent.TimeUnit;

public interface Printer {

    void init();

    /**
     * timeout counts in unit. The result tells only SUCCESS or FAILED.
     */
    PrinterResult print(String text, long timeout, TimeUnit unit);

    /**
     * position is the left margin in dots.
     */
    PrinterResult print(int position, Bitmap bitmap, long timeout, TimeUnit unit);

    PrinterResult printByScript(PrintContext context, byte[] script, long timeout, TimeUnit unit);

    PrinterStatus getStatus();
}
