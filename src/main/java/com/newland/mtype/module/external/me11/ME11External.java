package com.newland.mtype.module.external.me11;

import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.swiper.SwiperReadModel;

import java.util.concurrent.TimeUnit;

/**
 * The ME11's own card reading: waits for a card and gives back its data in one call.
 */
public interface ME11External {

    /**
     * timeout counts in unit.
     */
    ME11SwipResult openCardReader(ModuleType[] readers, int timeout, TimeUnit unit, SwiperReadModel[] readModels,
            byte acctMask, String model, WorkingKey workingKey, byte[] systemTime, byte[] firstData, byte[] secondData);
}
