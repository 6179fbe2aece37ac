/*
 * Static wrappers that pass each argument in the same order to the SwipeDevice method of the same
 * purpose, return its result unchanged and let any SDKException reach the caller.
 */
package app.swipe;

import com.welvimex.mposlib.exception.SDKException;
import com.welvimex.mposlib.model.PinResult;
import com.welvimex.mposlib.model.SwipeCardResponse;
import com.welvimex.mposlib.model.TransInfoData;
import com.welvimex.mposlib.swipe.SwipeDevice;

/**
 * SwipeCardHandler's names for the reader commands of SwipeDevice.
 */
class CardReaderDriver {

    /**
     * A swipe run for a handler.
     */
    static class SwipeWorker {
        /**
         * The handler this run belongs to; set once by the constructor.
         */
        final SwipeCardHandler handler;

        SwipeWorker(SwipeCardHandler handler) {
            this.handler = handler;
        }
    }

    /**
     * Goes to SwipeDevice.startTransaction, with the serial number in the terminal-number place.
     */
    static void sendTransaction(String amount, String serialNo, String keyIndex) throws SDKException {
        SwipeDevice.startTransaction(amount, serialNo, keyIndex);
    }

    static byte[] startReading(byte type, int keyId, byte[] amount, byte[] others) throws SDKException {
        return SwipeDevice.startCardReading(type, keyId, amount, others);
    }

    /**
     * The boolean is SwipeDevice.stopTransaction's own result.
     */
    static boolean finishSwipe() throws SDKException {
        return SwipeDevice.stopTransaction();
    }

    static SwipeCardResponse queryCardInfo(byte type) throws SDKException {
        return SwipeDevice.getSwipeCardData(type);
    }

    static TransInfoData readIcData(int keyId, byte[] tlv) throws SDKException {
        return SwipeDevice.readIcCard(keyId, tlv);
    }

    static TransInfoData readContactlessData(int keyId, byte[] tlv) throws SDKException {
        return SwipeDevice.readContactlessCard(keyId, tlv);
    }

    /**
     * exchangeData is the PIN entry; pan and pinLengths go through as raw bytes, and keyIndex
     * picks the key.
     */
    static PinResult exchangeData(byte type, byte algorithm, byte[] pan, byte[] pinLengths, byte xorFlag, int keyIndex)
            throws SDKException {
        return SwipeDevice.inputPin(type, algorithm, pan, pinLengths, xorFlag, keyIndex);
    }
}
