package com.mf.mpos.lefu;

/** The battery level, from the reader's five steps. */
public enum DeviceElectricity {
    /**
     * Runs from lowest to highest charge, one constant per reader step.
     */
    BAD_BATTERY, NEED_CHARGE, NORMAL_BATTERY, HIGH_BATTERY, FULL_BATTERY
}
