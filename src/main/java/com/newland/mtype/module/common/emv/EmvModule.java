/*
 * Initialises EMV support and hands out transaction controllers that report to a given listener.
 */
package com.newland.mtype.module.common.emv;

import android.content.Context;

public interface EmvModule {

    void initEmvModule(Context context);

    EmvTransController getEmvTransController(EmvControllerListener listener);
}
