/*
 * Passes the hex session key to onGetTransportSessionKey only when it is non-empty; the ""
 * returned on failure reports nothing.
 */
package com.mf.mpos.pos;

import com.mf.mpos.api.IApiReturn;

class SessionKeyReturn implements IApiReturn {
    final MFPosManager manager;
    SessionKeyReturn(MFPosManager manager_){
        manager=manager_;
    }

    @Override
    public void OnReturn(Object obj) {
        if (obj.toString().length() > 0)
            manager.mlistener.onGetTransportSessionKey(obj.toString());
    }
}
