package com.cylalix.reader;

import java.io.ByteArrayOutputStream;
import java.util.function.UnaryOperator;

/**
 * Stand-in for the Cylalix CCID card reader (its Bluetooth, USB and BLE models), a device that is
 * not rebuilt. It reads CCID bulk messages (a 10-byte header, then the data its length field
 * announces) and answers each as a reader with one slot does: power on (the card's ATR), power
 * off and slot status, set parameters, abort, and an APDU in a transfer block, which the card the
 * caller inserted answers. An APDU's answer comes after a time-extension frame (0x80 with status
 * 0x80), as while a card works.
 */
public class CcidCardReader {
    private static final int NO_CARD = 0x02;
    private static final int INACTIVE = 0x01;
    private static final int FAILED = 0x40;
    private static final int TIME_EXTENSION = 0x80;
    private static final int ICC_MUTE = 0xFE;
    private static final int SLOT_BUSY = 0xE0;

    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private byte[] atr;
    private UnaryOperator<byte[]> card;
    private boolean powered;

    /**
     * The card answers each APDU it is sent. It is powered as it goes in, as by a reader that
     * activates cards on insertion; power off leaves it inactive until the next power on.
     */
    public synchronized void insert(byte[] atr, UnaryOperator<byte[]> card) {
        this.atr = atr;
        this.card = card;
        powered = true;
    }

    public synchronized void remove() {
        card = null;
        powered = false;
    }

    /**
     * Takes bytes the host sent; returns the answers to the messages they complete.
     */
    public synchronized byte[] hear(byte[] data) {
        pending.write(data, 0, data.length);
        byte[] held = pending.toByteArray();
        ByteArrayOutputStream answers = new ByteArrayOutputStream();
        int at = 0;
        while (held.length - at >= 10) {
            int length = (held[at + 1] & 0xff) | (held[at + 2] & 0xff) << 8 | (held[at + 3] & 0xff) << 16
                    | (held[at + 4] & 0xff) << 24;
            if (held.length - at - 10 < length) {
                break;
            }
            byte[] body = new byte[length];
            System.arraycopy(held, at + 10, body, 0, length);
            // Byte 5, the slot number, is not passed on, and every answer names slot 0. Under the
            // CCID standard, a reader with one slot fails a message for another slot with error 5.
            answer(held[at], held[at + 6], held[at + 7], body, answers);
            at += 10 + length;
        }
        pending.reset();
        pending.write(held, at, held.length - at);
        return answers.toByteArray();
    }

    private void answer(byte type, byte sequence, byte parameter, byte[] body, ByteArrayOutputStream out) {
        switch (type) {
            case 0x62: // power on
                if (card == null) {
                    reply(out, 0x80, sequence, FAILED | NO_CARD, ICC_MUTE, 0, new byte[0]);
                } else {
                    powered = true;
                    reply(out, 0x80, sequence, slot(), 0, 0, atr);
                }
                break;
            case 0x63: // power off
                powered = false;
                reply(out, 0x81, sequence, slot(), 0, 0, new byte[0]);
                break;
            case 0x61: // set parameters: taken as given
                reply(out, 0x82, sequence, slot(), 0, parameter, body);
                break;
            case 0x65: // slot status
            case 0x72: // abort
                reply(out, 0x81, sequence, slot(), 0, 0, new byte[0]);
                break;
            case 0x6F: // transfer block
                if (!powered) {
                    reply(out, 0x80, sequence, FAILED | slot(), SLOT_BUSY, 0, new byte[0]);
                } else {
                    reply(out, 0x80, sequence, TIME_EXTENSION | slot(), 1, 0, new byte[0]);
                    reply(out, 0x80, sequence, slot(), 0, 0, card.apply(body));
                }
                break;
            default:
                reply(out, 0x81, sequence, FAILED | slot(), 0, 0, new byte[0]);
        }
    }

    private int slot() {
        return card == null ? NO_CARD : powered ? 0 : INACTIVE;
    }

    private static void reply(ByteArrayOutputStream out, int type, byte sequence, int status, int error, int last,
                              byte[] data) {
        int length = data.length;
        out.write(type);
        out.write(length);
        out.write(length >> 8);
        out.write(length >> 16);
        out.write(length >> 24);
        out.write(0);
        out.write(sequence);
        out.write(status);
        out.write(error);
        out.write(last);
        out.write(data, 0, length);
    }
}
