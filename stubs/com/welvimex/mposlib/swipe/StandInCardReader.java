package com.welvimex.mposlib.swipe;

import com.welvimex.mposlib.connection.ConnectionManager;
import com.welvimex.mposlib.model.Frame;
import com.welvimex.mposlib.util.ByteUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the Bluetooth card reader that SwipeDevice drives; the device itself is not
 * rebuilt. It reads Frame's frames from the host's stream and writes each reply, under the
 * request's address and command, to the host's stream. The answers come from the KSN, the
 * triple-DES keys (by key index) and the cards and PINs presented to it: tracks, MAC and IC
 * cryptogram are enciphered under the key of the read, the PIN block is an ISO format 0 block of
 * the PIN and the PAN the host sends, enciphered under the key the host names. A read waits until
 * a card is presented or the host stops the transaction. Command bytes and data layout are
 * SwipeDevice's.
 */
public class StandInCardReader implements Runnable {
    /**
     * Reply codes of this stand-in's choosing: no key at the key index, no card at the interface read.
     */
    public static final String NO_KEY = "11";
    private static final String NO_CARD_THERE = "12";
    private static final String OK = "00";
    private static final String CANCELLED = "09";

    /**
     * A card; kind is the reader's card byte: 1 magnetic, 2 contact IC, 4 contactless.
     */
    public static class Card {
        final int kind;
        final String pan;
        final String expiry;
        final String serviceCode;
        final String panSequence;
        final String pin;

        /**
         * @param pin what the cardholder enters, "" for none
         */
        public Card(int kind, String pan, String expiry, String serviceCode, String panSequence, String pin) {
            this.kind = kind;
            this.pan = pan;
            this.expiry = expiry;
            this.serviceCode = serviceCode;
            this.panSequence = panSequence;
            this.pin = pin;
        }

        String track2() {
            return pan + "=" + expiry + serviceCode + "00000";
        }
    }

    private final DataInputStream in;
    private final OutputStream out;
    private final String ksn;
    private final Map<Integer, byte[]> keys;
    private final Queue<Card> presented = new ArrayDeque<>();
    private final SecureRandom random = new SecureRandom();
    private Frame waitingRead;
    private Card card;
    private byte[] key;

    public StandInCardReader(InputStream fromHost, OutputStream toHost, String ksn, Map<Integer, byte[]> keys) {
        this.in = new DataInputStream(fromHost);
        this.out = toHost;
        this.ksn = ksn;
        this.keys = keys;
    }

    /**
     * Swipes, inserts or taps the card: it answers the waiting read, or the next one.
     */
    public synchronized void present(Card card) throws IOException {
        presented.add(card);
        answerRead();
    }

    public synchronized boolean isWaitingForCard() {
        return waitingRead != null;
    }

    @Override
    public void run() {
        try {
            while (true) {
                answer(ConnectionManager.parseFrame(ConnectionManager.readFrame(in)));
            }
        } catch (IOException e) {
            // the host closed the link
        }
    }

    private synchronized void answer(Frame request) throws IOException {
        List<byte[]> parts = SwipeDevice.unpack(request.getData(), 0);
        switch (request.getCommand()) {
            case SwipeDevice.CMD_TERMINAL_INFO:
                reply(request, OK, ksn);
                break;
            case SwipeDevice.CMD_START_TRANSACTION:
                reply(request, OK);
                break;
            case SwipeDevice.CMD_START_READING:
                key = keys.get((int) parts.get(1)[0]);
                if (key == null) {
                    reply(request, NO_KEY);
                } else {
                    waitingRead = request;
                    answerRead();
                }
                break;
            case SwipeDevice.CMD_STOP:
                if (waitingRead != null) {
                    reply(waitingRead, CANCELLED);
                    waitingRead = null;
                }
                reply(request, OK);
                break;
            case SwipeDevice.CMD_TRACK_DATA:
                String trackRandom = randomHex(8);
                String cardRandom = randomHex(8);
                reply(request, OK, card.pan, encipher(key, trackRandom, card.track2().getBytes()),
                        String.valueOf(card.track2().length()), "0", trackRandom, card.expiry,
                        cardMac(key, card.pan, card.expiry, cardRandom), cardRandom);
                break;
            case SwipeDevice.CMD_IC_CARD:
            case SwipeDevice.CMD_CONTACTLESS_CARD:
                if (card.kind != (request.getCommand() == SwipeDevice.CMD_IC_CARD ? 2 : 4)) {
                    reply(request, NO_CARD_THERE);
                    break;
                }
                byte[] terminalTlv = parts.get(1);
                String cryptogram = lastBlock(encipher(key, "0000000000000000", terminalTlv));
                trackRandom = randomHex(8);
                cardRandom = randomHex(8);
                reply(request, OK, card.pan, card.expiry, card.panSequence, card.serviceCode,
                        encipher(key, trackRandom, card.track2().getBytes()), String.valueOf(card.track2().length()),
                        trackRandom, ByteUtil.bytesToHexString(terminalTlv) + "9f2608" + cryptogram,
                        cardMac(key, card.pan, card.expiry, cardRandom), cardRandom, randomHex(8));
                break;
            case SwipeDevice.CMD_INPUT_PIN:
                byte[] pinKey = keys.get((int) parts.get(5)[0]);
                if (pinKey == null) {
                    reply(request, NO_KEY);
                } else if (card.pin.isEmpty()) {
                    reply(request, OK, "0", "", "");
                } else {
                    String pan = ByteUtil.bytesToAscii(parts.get(2)).replace("F", "");
                    String pinField = ByteUtil.padRight("0" + card.pin.length() + card.pin, 16, 'F');
                    String panField = "0000" + pan.substring(pan.length() - 13, pan.length() - 1);
                    byte[] block = ByteUtil.hexStringToBytes(pinField);
                    byte[] panBlock = ByteUtil.hexStringToBytes(panField);
                    for (int i = 0; i < 8; i++) block[i] ^= panBlock[i];
                    reply(request, OK, String.valueOf(card.pin.length()), encipher(pinKey, "0000000000000000", block),
                            randomHex(3));
                }
                break;
            default:
                reply(request, "99");
        }
    }

    private void answerRead() throws IOException {
        if (waitingRead != null && !presented.isEmpty()) {
            card = presented.remove();
            reply(waitingRead, OK, new String(new char[]{(char) card.kind}));
            waitingRead = null;
        }
    }

    private void reply(Frame request, String code, String... fields) throws IOException {
        byte[][] parts = new byte[fields.length][];
        for (int i = 0; i < fields.length; i++) parts[i] = fields[i].getBytes();
        byte[] packed = SwipeDevice.pack(parts);
        byte[] data = Arrays.copyOf(code.getBytes(), 2 + packed.length);
        System.arraycopy(packed, 0, data, 2, packed.length);
        Frame reply = new Frame();
        reply.setAddress(ByteUtil.hexStringToBytes(request.getHexAddress()));
        reply.setCommand(request.getCommand());
        reply.setData(data);
        out.write(reply.buildFrame());
        out.flush();
    }

    private String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return ByteUtil.bytesToHexString(value);
    }

    /**
     * The card MAC: the first four bytes of the last block of PAN and expiry enciphered from the card random.
     */
    static String cardMac(byte[] key, String pan, String expiry, String cardRandom) {
        return lastBlock(encipher(key, cardRandom, (pan + expiry).getBytes())).substring(0, 8);
    }

    private static String lastBlock(String hex) {
        return hex.substring(hex.length() - 16);
    }

    /**
     * Triple-DES CBC of the data padded with 0xFF to whole blocks, as hex.
     */
    private static String encipher(byte[] key, String ivHex, byte[] data) {
        byte[] padded = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
        Arrays.fill(padded, data.length, padded.length, (byte) 0xFF);
        byte[] desKey = Arrays.copyOf(key, 24);
        System.arraycopy(key, 0, desKey, 16, 8);
        try {
            Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(desKey, "DESede"),
                    new IvParameterSpec(ByteUtil.hexStringToBytes(ivHex)));
            return ByteUtil.bytesToHexString(cipher.doFinal(padded));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
