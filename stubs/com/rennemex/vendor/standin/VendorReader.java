package com.rennemex.vendor.standin;

import com.renritec.standin.JHLReader;
import com.zaldalia.p27.reader.LkReader;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.crypto.Cipher;

/**
 * Stand-in for the Bluetooth card readers behind the outside vendor SDKs that com.rennemex.vendor
 * wraps (com.jifu.pos, com.xgd.epay.impay.device, b.a.a.a, com.gardazo.xpos); the devices are not
 * rebuilt. A test plugs one in under a Bluetooth address, and the SDK replacement that connects to
 * that address drives it: it gives its KSN, takes the amount, waits for a card once a trade starts
 * and reads the card swiped or inserted, with the PIN keyed on it. A read carries the tracks under
 * triple DES (ECB, zero padding) with the reader's key, the masked PAN, the host's random, a
 * triple-DES CBC MAC over the track block and the random, and an ISO 9564 format 0 PIN block under
 * the same key.
 */
public final class VendorReader {

    /** Error codes the SDK replacements report; the vendors' own codes aren't known, so these are chosen. */
    public static final int NOT_CONNECTED = -200;
    public static final int UNREADABLE = -1;

    private static final Map<String, VendorReader> PLUGGED = new ConcurrentHashMap<String, VendorReader>();

    public final String ksn;
    private final byte[] key;
    /** The amount of the trade under way, as the host set it. */
    public volatile String amount;
    private volatile String random;
    private volatile Consumer<Read> trade;

    public VendorReader(String ksn, byte[] key) {
        this.ksn = ksn;
        this.key = key;
    }

    public static VendorReader plugIn(String address, VendorReader reader) {
        PLUGGED.put(address, reader);
        return reader;
    }

    public static void unplug(String address) {
        PLUGGED.remove(address);
    }

    /** The reader at that address, or null when none answers there. */
    public static VendorReader at(String address) {
        return address == null ? null : PLUGGED.get(address);
    }

    /** Checks an amount the host sets; one that isn't a number throws NumberFormatException. */
    public static String amount(String amount) {
        new BigDecimal(amount);
        return amount;
    }

    /** Starts a trade: the next card read goes to the given consumer. */
    public void startTrade(String amount, String random, Consumer<Read> onCard) {
        this.amount = amount;
        this.random = random;
        trade = onCard;
    }

    /** Ends the trade that waits for a card; true when one was waiting. */
    public boolean stopTrade() {
        Consumer<Read> waiting = trade;
        trade = null;
        return waiting != null;
    }

    public void swipe(Card card, String pin) {
        read(card, false, pin);
    }

    public void insert(Card card, String pin) {
        read(card, true, pin);
    }

    private void read(Card card, boolean chip, String pin) {
        Consumer<Read> waiting = trade;
        trade = null;
        if (waiting != null) {
            waiting.accept(new Read(card, chip, pin));
        }
    }

    /** The ISO 9564 format 0 block of the PIN under the reader's key, in hex. */
    public String pinBlock(String pin, String pan) {
        return LkReader.hexString(JHLReader.des3(key, LkReader.pinBlock(pin, pan), Cipher.ENCRYPT_MODE));
    }

    /** A bank card: its magnetic tracks (track 2 as PAN=YYMM...; track 1 and 3 may be empty), and for a chip its PAN sequence number and TLV data. */
    public static final class Card {
        public final String track1, track2, track3, serialNo, icData;

        public Card(String track1, String track2, String track3, String serialNo, String icData) {
            this.track1 = track1;
            this.track2 = track2;
            this.track3 = track3;
            this.serialNo = serialNo;
            this.icData = icData;
        }
    }

    /** What the reader gives for a card: error is null when the card was read. */
    public final class Read {
        /** The one track-block format of the stand-in. */
        public final String formatId = "3DES-ECB";
        public final String ksn = VendorReader.this.ksn, randomNumber = random;
        public final boolean isIc;
        public final String error;
        public String encTracks = "", maskedPan = "", pan = "", expiryDate = "", cardHolderName = "", mac = "",
                cardSerialNo = "", icData = "", pinBlock = "";
        public int track1Length, track2Length, track3Length;

        Read(Card card, boolean chip, String pin) {
            isIc = chip;
            int separator = card.track2.indexOf('=');
            error = separator < 0 ? "track 2 unreadable" : null;
            if (error != null) {
                return;
            }
            pan = card.track2.substring(0, separator);
            expiryDate = card.track2.substring(separator + 1, separator + 5);
            String[] name = card.track1.split("\\^");
            cardHolderName = name.length > 1 ? name[1].trim() : "";
            maskedPan = pan.substring(0, 6) + "*".repeat(pan.length() - 10) + pan.substring(pan.length() - 4);
            track1Length = card.track1.length();
            track2Length = card.track2.length();
            track3Length = card.track3.length();
            byte[] tracks = (card.track1 + card.track2 + card.track3).getBytes();
            byte[] block = JHLReader.des3(key, Arrays.copyOf(tracks, (tracks.length + 7) / 8 * 8), Cipher.ENCRYPT_MODE);
            encTracks = LkReader.hexString(block);
            try {
                mac = LkReader.hexString(LkReader.mac(key, (encTracks + randomNumber).getBytes()));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            cardSerialNo = chip ? card.serialNo : "";
            icData = chip ? card.icData : "";
            pinBlock = pin == null ? "" : pinBlock(pin, pan);
        }
    }
}
