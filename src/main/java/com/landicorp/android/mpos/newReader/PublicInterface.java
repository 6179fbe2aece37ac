package com.landicorp.android.mpos.newReader;

/**
 * The types an app uses with LandiAbstractReader: the key and trade kinds it passes in, and the
 * listeners it hears connection, card reads and firmware updates through.
 */
public interface PublicInterface {

    /** The work key (or the master key) loadKey writes. */
    enum KeyType {
        /**
         * Reordering these changes their ordinals.
         */
        PIN_KEY, MAC_KEY, TDK_KEY, MASTER_KEY
    }

    /** The EMV transaction type of a card read. */
    enum TradeType {
        /**
         * 0x00 is the only trade type here; value() gives its byte.
         */
        GOODS_AND_SERVER((byte) 0x00);

        private final byte value;

        TradeType(byte value) {
            this.value = value;
        }

        public byte value() {
            return value;
        }
    }

    interface ConnectDeviceListener {
        void connectSuccess();

        void connectFailed(String message);

        void deviceDisconnect();
    }

    /**
     * Only readCardSuccess and the two second-issuance calls carry card data; the others carry
     * none.
     */
    interface ReadCardListener {
        void notifyReadCard();

        void notifyReadCardAndLowPower();

        void insertICcard();

        void reswipeCard();

        void notifyInsertCard();

        void notifyInputPin();

        void readCardSuccess(MposCardInfo cardInfo);

        void failReadCard();

        void cancelReadCard();

        void operaTimeOut();

        void cancelInputPin();

        void failReadPin();

        /**
         * Both second-issuance outcomes carry the card data.
         */
        void emvSecondIssuanceSuccess(MposCardInfo cardInfo);

        void emvSecondIssuanceFail(MposCardInfo cardInfo);
    }

    interface UpdateFirmwareListener {
        void onUpdateFirmwarePercent(int percent);

        void onUpdateFirmwareSuccess();

        void onUpdateFirmwareFailed(String message);
    }

    /**
     * Like UpdateFirmwareListener, but a failure also carries an error code.
     */
    interface UpdateFirmwareWithErrorCodeListener {
        void onUpdateFirmwarePercent(int percent);

        void onUpdateFirmwareSuccess();

        void onUpdateFirmwareFailed(int errorCode, String message);
    }
}
