package com.newland.mtype.module.common.pin;

public enum PinManageType {
    /**
     * Master key / session key.
     */
    MKSK
}
