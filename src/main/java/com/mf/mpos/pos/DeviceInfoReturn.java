/*
 * Casts the getDeviceInfo result to DeviceInfoEntity and passes it to onGetDeviceInfo; the null
 * that LongTask.getDeviceInfo returns on a communication error reports nothing to the delegate.
 */
package com.mf.mpos.pos;

import com.mf.mpos.api.IApiReturn;
import com.mf.mpos.zfzf.entity.DeviceInfoEntity;

class DeviceInfoReturn implements IApiReturn {

    final MFPosManager manager;
    DeviceInfoReturn(MFPosManager manager_){
        manager=manager_;
    }
    @Override
    public void OnReturn(Object obj) {
        DeviceInfoEntity deviceInfoEntity = (DeviceInfoEntity) obj;
        if (deviceInfoEntity != null)
            manager.mlistener.onGetDeviceInfo(deviceInfoEntity);

    }
}
