package com.newland.me.module.cardreader;

import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.cardreader.CardReader;

/**
 * A reader's card reader module, which remembers how the last card was read.
 */
public interface CardReaderModule extends CardReader {

    /**
     * The readers the last card was read by, null if none was read.
     */
    ModuleType[] getLastCardReadState();
}
