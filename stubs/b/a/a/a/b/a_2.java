package b.a.a.a.b;

import com.rennemex.vendor.standin.SwiperSdk;
import com.rennemex.vendor.standin.VendorReader;

/**
 * Stands in for the controller of the obfuscated TY reader SDK (another vendor's SDK that can't be
 * had; its names are kept): it drives the VendorReader plugged in at the address it connects to
 * (see SwiperSdk) and reports through b_2; errors come as onError with the code as text.
 */
public class a_2 extends SwiperSdk {

    private b_2 listener;

    /** Sets the listener. */
    public void a(b_2 listener) {
        this.listener = listener;
    }

    /** Sets the amount of the trade. */
    public void a(String amount, String cashBack, String currencyCode, String transactionName) {
        setTradeAmount(amount);
    }

    /** Starts the trade with the host's random. */
    public void a(byte[] random, byte[] tlv, int timeoutMillis) {
        startTrade(random);
    }

    /** Disconnects the reader. */
    public void a() {
        boolean linked = reader != null;
        disconnectBT();
        if (linked) {
            listener.onDeviceDisconnect();
        }
    }

    @Override
    protected void connectTimeout() {
        listener.onConnectTimeOut();
    }

    @Override
    protected void bounding() {
        listener.onBluetoothBounding();
    }

    @Override
    protected void bounded() {
        listener.onBluetoothBounded();
    }

    @Override
    protected void ksn(String ksn) {
        listener.onGetKsnCompleteted(ksn);
    }

    @Override
    protected void waiting() {
        listener.onWaitingForCardSwipe();
    }

    @Override
    protected void detected(boolean chip) {
        if (chip) {
            listener.onDetectIC();
        } else {
            listener.onDetectTrack();
        }
    }

    @Override
    protected void decoded(VendorReader.Read read) {
        listener.onDecodeCompleted(read.formatId, read.ksn, read.encTracks, read.track1Length, read.track2Length,
                read.track3Length, read.randomNumber, read.maskedPan, read.pan, read.expiryDate, read.cardHolderName,
                read.mac, read.cardSerialNo, read.isIc, read.pinBlock, read.icData);
    }

    @Override
    protected void error(int code, String message) {
        listener.onError(String.valueOf(code), message);
    }

    @Override
    protected void cancelled() {
        listener.onTradeCancel();
    }
}
