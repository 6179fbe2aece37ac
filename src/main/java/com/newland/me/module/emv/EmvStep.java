package com.newland.me.module.emv;

import java.util.List;

/**
 * The steps of an EMV transaction. The core steps a controller runs are its step list; the online
 * request, the second issuance and the end follow them.
 */
public enum EmvStep {
    IDLE,
    SELECT_APPLICATION,
    TRANSFER_CONFIRM,
    PIN_ENTRY,
    PROCESSING,
    ONLINE,
    SECOND_ISSUANCE,
    FINISHED;

    /**
     * The step after this one in steps: the first for a step not in the list, FINISHED after the
     * last.
     */
    public EmvStep next(List<EmvStep> steps) {
        // indexOf gives -1 for a step not in the list, so adding 1 lands on index 0, the first
        // step.
        int index = steps.indexOf(this) + 1;
        return index < steps.size() ? steps.get(index) : FINISHED;
    }
}
