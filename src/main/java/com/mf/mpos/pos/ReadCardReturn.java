/*
 * Hands the CardInfoEntity built by LongTask.readCard to onGetReadCardInfo; the null returned when
 * the read did not succeed reports nothing.
 */
package com.mf.mpos.pos;

import com.mf.mpos.api.IApiReturn;
import com.mf.mpos.zfzf.entity.CardInfoEntity;

class ReadCardReturn implements IApiReturn {
    final MFPosManager manager;
    ReadCardReturn(MFPosManager manager_){
        manager=manager_;
    }

    @Override
    public void OnReturn(Object obj) {
        CardInfoEntity cardInfoEntity = (CardInfoEntity) obj;
        if (cardInfoEntity != null)
            manager.mlistener.onGetReadCardInfo(cardInfoEntity);
    }
}
