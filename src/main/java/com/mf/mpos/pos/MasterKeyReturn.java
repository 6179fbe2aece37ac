/*
 * Calls onUpdateMasterKeySuccess when LongTask.updateMasterKey returned true; a failure reports
 * nothing.
 */
package com.mf.mpos.pos;

import com.mf.mpos.api.IApiReturn;

class MasterKeyReturn implements IApiReturn {
    final MFPosManager manager;
    MasterKeyReturn(MFPosManager manager_){
        manager=manager_;
    }

    @Override
    public void OnReturn(Object obj) {
        if ((Boolean) obj)
            manager.mlistener.onUpdateMasterKeySuccess();
    }
}
