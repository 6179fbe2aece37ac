package com.newland.me.module.emv;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * How a controller runs a transaction: the core steps it takes, in order.
 */
public class EmvTransConfig {
    /**
     * One instance shared by every caller; its step list can't be changed, so no caller alters the
     * default for others.
     */
    private static final EmvTransConfig DEFAULT = new EmvTransConfig(Arrays.asList(EmvStep.SELECT_APPLICATION,
            EmvStep.TRANSFER_CONFIRM, EmvStep.PIN_ENTRY, EmvStep.PROCESSING));
    private final List<EmvStep> steps;

    public EmvTransConfig(List<EmvStep> steps) {
        // Wraps the caller's list without copying it, so later changes to that list still show
        // through.
        this.steps = Collections.unmodifiableList(steps);
    }

    /**
     * Application selection, confirmation, PIN entry and processing.
     */
    public static EmvTransConfig getDefault() {
        return DEFAULT;
    }

    public List<EmvStep> getSteps() {
        return steps;
    }
}
