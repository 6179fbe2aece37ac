/*
 * Calls onUpdateFirmwareSuccess when LongTask.updateFirmware returned true; a failed update or an
 * unreadable firmware file reports nothing to the delegate.
 */
package com.mf.mpos.pos;

import com.mf.mpos.api.IApiReturn;

class FirmwareUpdateReturn implements IApiReturn {
    final MFPosManager manager;
    FirmwareUpdateReturn(MFPosManager manager_) {
        manager = manager_;
    }

    @Override
    public void OnReturn(Object obj) {
        if ((Boolean) obj)
            manager.mlistener.onUpdateFirmwareSuccess();

    }
}
