package com.landicorp.mpos.readerBase.basicCommand;

/** How far cardholder verification got on the phone's side (EmvContinue). */
public class MPosCardHolderValidResult {
    /**
     * EmvContinue sends this step's ordinal, so the step must be set before that command is sent.
     */
    private CardHolderValidationStep step;

    public CardHolderValidationStep getStep() {
        return step;
    }

    public void setStep(CardHolderValidationStep step) {
        this.step = step;
    }
}
