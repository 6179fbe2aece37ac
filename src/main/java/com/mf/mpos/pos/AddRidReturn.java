package com.mf.mpos.pos;

import com.mf.mpos.api.IApiReturn;

/**
 * Reports a true result from LongTask.addRid as onAddRidSuccess; a false result reaches the
 * delegate as nothing at all.
 */
class AddRidReturn implements IApiReturn {
    final MFPosManager manager;
    AddRidReturn(MFPosManager manager_){
        manager=manager_;
    }
    @Override
    public void OnReturn(Object obj) {
        if ((Boolean) obj)
            manager.mlistener.onAddRidSuccess();
    }
}
