package com.newland.mtype.module.common.swiper;

import com.newland.mtype.module.common.pin.WorkingKey;

public interface Swiper {

    /**
     * The tracks of the card just swiped, encrypted under workingKey by the given model; the
     * two data blocks are the model's own inputs.
     */
    SwipResult readEncryptResult(SwiperReadModel[] readModels, WorkingKey workingKey, String model, byte[] firstData,
            byte[] secondData);

    /**
     * Encrypts chip-card data (hex TLV) with the stored keys; the answer is in getEncryptData.
     */
    SwipResult readEncryptICCardData(String icData, byte[] extData);
}
