package com.newland.me.external.me11.cardreader;

import com.newland.mtype.ModuleType;
import com.newland.mtype.module.external.me11.ME11External;

/**
 * The ME11's own card reading module, which remembers how the last card was read.
 */
public interface Me11ExternalModule extends ME11External {

    /**
     * The readers the last card was read by, null if none was read.
     */
    ModuleType[] getLastCardReadState();
}
