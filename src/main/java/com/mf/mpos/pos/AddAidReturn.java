/*
 * Reports a true result from LongTask.addAid as onAddAidSuccess; a false result reaches the
 * delegate as nothing at all.
 */
package com.mf.mpos.pos;

import com.mf.mpos.api.IApiReturn;

class AddAidReturn  implements IApiReturn {
    final MFPosManager manager;
    AddAidReturn(MFPosManager manager_){
        manager=manager_;
    }
    @Override
    public void OnReturn(Object obj) {
        if ((Boolean) obj)
            manager.mlistener.onAddAidSuccess();
    }
}
