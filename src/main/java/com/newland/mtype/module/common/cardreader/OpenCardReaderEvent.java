/*
 * Result of waiting for a card. Beyond the success, cancel or failure state of the base event, it
 * names the reader modules a card reached.
 */
package com.newland.mtype.module.common.cardreader;

import com.newland.mtype.ModuleType;
import com.newland.mtype.event.AbstractProcessDeviceEvent;

public class OpenCardReaderEvent extends AbstractProcessDeviceEvent {
    private final ModuleType[] openedCardReaders;

    public OpenCardReaderEvent(ModuleType[] openedCardReaders, boolean userCanceled, Throwable exception) {
        super(userCanceled, exception);
        this.openedCardReaders = openedCardReaders;
    }

    /**
     * The readers a card was presented to.
     */
    public ModuleType[] getOpenedCardReaders() {
        // Returns the very array given to the constructor, so the caller's later changes to it
        // show through here.
        return openedCardReaders;
    }
}
