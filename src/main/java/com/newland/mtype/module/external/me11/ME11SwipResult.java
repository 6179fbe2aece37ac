package com.newland.mtype.module.external.me11;

import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.swiper.Account;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.common.swiper.SwipResultType;

/**
 * A card read by the ME11, with the reader it was read on.
 */
public class ME11SwipResult extends SwipResult {
    /**
     * Despite the name, this holds the reader module types the card was read on, not
     * SwiperReadModel values.
     */
    private final ModuleType[] readModels;

    public ME11SwipResult(SwipResultType rsltType, ModuleType[] readModels, Account account, String validDate,
            byte[] secondTrackData, byte[] thirdTrackData, byte[] ksn, byte[] extInfo) {
        // No encrypted chip data is carried, so getEncryptData is always null for an ME11 read.
        super(rsltType, account, validDate, secondTrackData, thirdTrackData, ksn, extInfo, null);
        this.readModels = readModels;
    }

    public ModuleType[] getReadModels() {
        return readModels;
    }
}
