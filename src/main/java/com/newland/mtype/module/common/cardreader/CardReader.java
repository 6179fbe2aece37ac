package com.newland.mtype.module.common.cardreader;

import com.newland.mtype.event.DeviceEventListener;

import java.util.concurrent.TimeUnit;

/**
 * timeout is counted in unit, so 30 with TimeUnit.SECONDS waits half a minute.
 */
public interface CardReader {

    /**
     * Shows the prompt and waits for a card on any of the given readers. The listener hears which
     * one was used, or that the holder cancelled, or what went wrong.
     */
    void openCardReader(OpenCardType[] types, long timeout, TimeUnit unit, String prompt, CardRule rule,
            DeviceEventListener<OpenCardReaderEvent> listener);

    void cancelCardRead();
}
