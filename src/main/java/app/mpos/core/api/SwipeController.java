package app.mpos.core.api;

/**
 * The app's entry to a card reader.
 */
public interface SwipeController {
    void startSwipe(int timeout, String amount);

    /**
     * Every transaction value, the amount included, is passed as a string.
     */
    void startTransaction(String tranAmount, String tranTerminalNo, String transBatchNo, String transKeyIndex);
}
