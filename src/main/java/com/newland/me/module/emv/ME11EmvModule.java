package com.newland.me.module.emv;

import android.content.Context;

import com.newland.mtype.Device;
import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.emv.EmvTransController;

/**
 * The ME11's EMV module. Its controllers run the transaction step by step on the reader's EMV core
 * (COMMON_EMV); the reader holds its own AIDs and keys, so there is nothing to load.
 */
public class ME11EmvModule implements EmvModule {
    private final Device device;

    public ME11EmvModule(Device device) {
        this.device = device;
    }

    @Override
    public void initEmvModule(Context context) {
    }

    @Override
    public EmvTransController getEmvTransController(EmvControllerListener listener) {
        // A new controller on each call, always with the default steps: selection, confirmation,
        // PIN entry and processing.
        return new EmvTransFlowController(device, listener, EmvTransConfig.getDefault().getSteps());
    }
}
