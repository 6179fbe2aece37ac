/*
 * Carries the settings of an online PIN prompt for an EMV transaction as a single value. Each
 * field is final, set once in the constructor and read back unchanged by its getter.
 */
package com.newland.mtype.module.common.emv;

import com.newland.mtype.module.common.pin.PinManageType;
import com.newland.mtype.module.common.pin.WorkingKey;

/**
 * How the reader asks for an online PIN during an EMV transaction.
 */
public class OnlinePinConfig {
    private final WorkingKey workingKey;
    private final PinManageType pinManageType;
    private final int inputMaxLen;
    private final byte[] pinPadding;
    private final boolean enterEnabled;
    private final int timeout;
    private final String displayContent;

    /**
     * No argument is checked: a null key or type, a zero maximum length or a negative timeout is
     * kept as given.
     */
    public OnlinePinConfig(WorkingKey workingKey, PinManageType pinManageType, int inputMaxLen, byte[] pinPadding,
            boolean enterEnabled, int timeout, String displayContent) {
        this.workingKey = workingKey;
        this.pinManageType = pinManageType;
        this.inputMaxLen = inputMaxLen;
        // The padding array is stored without copying, so changes the caller makes to it
        // afterwards show up in getPinPadding.
        this.pinPadding = pinPadding;
        this.enterEnabled = enterEnabled;
        this.timeout = timeout;
        this.displayContent = displayContent;
    }

    public WorkingKey getWorkingKey() {
        return workingKey;
    }

    public PinManageType getPinManageType() {
        return pinManageType;
    }

    public int getInputMaxLen() {
        return inputMaxLen;
    }

    public byte[] getPinPadding() {
        return pinPadding;
    }

    public boolean isEnterEnabled() {
        return enterEnabled;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getDisplayContent() {
        return displayContent;
    }
}
