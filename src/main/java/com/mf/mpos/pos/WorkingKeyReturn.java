/*
 * Calls onUpdateWorkingKeySuccess only when every key block in LongTask.updateWorkingKey loaded;
 * otherwise it reports nothing.
 */
package com.mf.mpos.pos;

import com.mf.mpos.api.IApiReturn;

class WorkingKeyReturn implements IApiReturn {
    final MFPosManager manager;
    WorkingKeyReturn(MFPosManager manager_){
        manager=manager_;
    }

    @Override
    public void OnReturn(Object obj) {
        if ((Boolean) obj)
            manager.mlistener.onUpdateWorkingKeySuccess();
    }
}
