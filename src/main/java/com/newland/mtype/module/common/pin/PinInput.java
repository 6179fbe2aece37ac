package com.newland.mtype.module.common.pin;

import java.util.concurrent.TimeUnit;

/**
 * timeout counts in unit.
 */
public interface PinInput {

    /**
     * Has the holder enter a PIN on the reader's keypad and returns it encrypted under the
     * working key. A keypad left alone past the timeout throws ProcessTimeoutException.
     */
    PinInputEvent startStandardPinInput(WorkingKey workingKey, PinManageType manageType, AccountInputType accountType,
            String account, int maxLen, byte[] subProcess, boolean enterEnabled, String prompt, long timeout,
            TimeUnit unit);
}
