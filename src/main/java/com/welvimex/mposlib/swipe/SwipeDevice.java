package com.welvimex.mposlib.swipe;

import com.welvimex.mposlib.connection.ConnectionManager;
import com.welvimex.mposlib.exception.SDKException;
import com.welvimex.mposlib.model.Frame;
import com.welvimex.mposlib.model.PinResult;
import com.welvimex.mposlib.model.ResponseWrapper;
import com.welvimex.mposlib.model.ResultListener;
import com.welvimex.mposlib.model.SwipeCardResponse;
import com.welvimex.mposlib.model.TerminalInfo;
import com.welvimex.mposlib.model.TransInfoData;
import com.welvimex.mposlib.model.TransRequest;
import com.welvimex.mposlib.util.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * The reader's commands, each one frame over ConnectionManager and a blocking wait for its reply.
 * The commit names no command bytes and no data layout, so they are chosen here and the stand-in
 * reader shares them: request data and reply fields are packed parts (pack), numbers as decimal
 * text, and a reply's data opens with a two-character code, "00" for success, else the code that
 * the SDKException carries.
 */
public class SwipeDevice {
    public static final byte CMD_TERMINAL_INFO = 0x01;
    public static final byte CMD_START_TRANSACTION = 0x02;
    public static final byte CMD_START_READING = 0x03;
    public static final byte CMD_TRACK_DATA = 0x04;
    public static final byte CMD_IC_CARD = 0x05;
    public static final byte CMD_CONTACTLESS_CARD = 0x06;
    public static final byte CMD_INPUT_PIN = 0x07;
    public static final byte CMD_STOP = 0x08;
    /**
     * Replies that don't wait on the cardholder get 5 s.
     */
    private static final int COMMAND_TIMEOUT_MS = 5 * 1000;
    // Waiting for a card or a PIN waits on the cardholder.
    private static final int CARDHOLDER_TIMEOUT_MS = 60 * 1000;

    /**
     * Reply: the KSN.
     */
    public static TerminalInfo getTerminalInfo() throws SDKException {
        TerminalInfo info = new TerminalInfo();
        info.setKsnCode(text(transmit(CMD_TERMINAL_INFO, COMMAND_TIMEOUT_MS), 0));
        return info;
    }

    public static void startTransaction(String amount, String currencyCode, String cardMode) throws SDKException {
        // String.getBytes uses the platform charset; digit-only text gives the same bytes under
        // any ASCII-based charset.
        transmit(CMD_START_TRANSACTION, COMMAND_TIMEOUT_MS, amount.getBytes(), currencyCode.getBytes(), cardMode.getBytes());
    }

    /**
     * @return the reply's first part, whose first byte is the card found: 1 magnetic, 2 contact IC,
     * 4 contactless
     */
    public static byte[] startCardReading(byte type, int keyId, byte[] amount, byte[] pinKeysets) throws SDKException {
        // (byte) keyId keeps only the low 8 bits, so keyId must be 0..255; 256 would send 0. A
        // reply with no parts makes get(0) throw IndexOutOfBoundsException.
        return transmit(CMD_START_READING, CARDHOLDER_TIMEOUT_MS, new byte[]{type}, new byte[]{(byte) keyId}, amount, pinKeysets).get(0);
    }

    /**
     * Reply: PAN, encrypted tracks, track 2 and track 3 lengths, track random, expiry date, card
     * MAC and card random.
     */
    public static SwipeCardResponse getSwipeCardData(byte type) throws SDKException {
        List<byte[]> reply = transmit(CMD_TRACK_DATA, COMMAND_TIMEOUT_MS, new byte[]{type});
        // The indexes must follow the reader's field order. A short reply throws
        // IndexOutOfBoundsException, and a non-numeric length throws NumberFormatException.
        return new SwipeCardResponse(text(reply, 0), text(reply, 1), number(reply, 2), number(reply, 3), text(reply, 4),
                text(reply, 5), text(reply, 6), text(reply, 7));
    }

    public static TransInfoData readIcCard(int keyId, byte[] tlv) throws SDKException {
        return readChipCard(CMD_IC_CARD, keyId, tlv);
    }

    public static TransInfoData readContactlessCard(int keyId, byte[] tlv) throws SDKException {
        return readChipCard(CMD_CONTACTLESS_CARD, keyId, tlv);
    }

    /**
     * Reply: PAN, expiry date, PAN sequence number, service code, encrypted track 2, its length,
     * track random, the IC data (hex TLV), card MAC, card random and IC data random.
     */
    private static TransInfoData readChipCard(byte command, int keyId, byte[] tlv) throws SDKException {
        List<byte[]> reply = transmit(command, CARDHOLDER_TIMEOUT_MS, new byte[]{(byte) keyId}, tlv);
        TransInfoData data = new TransInfoData();
        data.setPan(text(reply, 0));
        data.setExpireDate(text(reply, 1));
        data.setPanSequence(text(reply, 2));
        data.setServiceCode(text(reply, 3));
        data.setEncTracks(text(reply, 4));
        data.setTrack2Len(number(reply, 5));
        data.setTrackRandom(text(reply, 6));
        data.setIcData(text(reply, 7));
        data.setCardMac(text(reply, 8));
        data.setCardRandom(text(reply, 9));
        data.setIcDataRandom(text(reply, 10));
        return data;
    }

    /**
     * Reply: PIN length (0 when none was entered), encrypted PIN block and PIN random.
     */
    public static PinResult inputPin(byte type, byte algorithm, byte[] pan, byte[] pinLengths, byte xorFlag, int keyIndex)
            throws SDKException {
        List<byte[]> reply = transmit(CMD_INPUT_PIN, CARDHOLDER_TIMEOUT_MS, new byte[]{type}, new byte[]{algorithm}, pan,
                pinLengths, new byte[]{xorFlag}, new byte[]{(byte) keyIndex});
        PinResult result = new PinResult();
        // The cast to byte wraps any value above 127 to a negative number.
        result.setPinLen((byte) number(reply, 0));
        result.setEncryptedData(text(reply, 1));
        result.setRandom(text(reply, 2));
        return result;
    }

    public static boolean stopTransaction() throws SDKException {
        transmit(CMD_STOP, COMMAND_TIMEOUT_MS);
        // This only ever returns true; a failed stop surfaces as the SDKException instead.
        return true;
    }

    private static List<byte[]> transmit(byte command, int timeoutMs, byte[]... parts) throws SDKException {
        // The queue holds one element, so only the first reply or error is kept. offer drops any
        // later one without blocking the listener's thread.
        final BlockingQueue<ResponseWrapper> replies = new ArrayBlockingQueue<>(1);
        TransRequest request = new TransRequest();
        request.packet = new Frame();
        request.packet.setCommand(command);
        request.packet.setData(pack(parts));
        request.timeoutMs = timeoutMs;
        request.listener = new ResultListener() {
            @Override
            public void onResponse(Frame packet) {
                replies.offer(new ResponseWrapper(packet));
            }

            @Override
            public void onError(Frame packet) {
                // An error carries only text and no packet; the null packet check below tells the
                // two cases apart.
                replies.offer(new ResponseWrapper(packet.getText()));
            }
        };
        ConnectionManager.getInstance().send(request);
        ResponseWrapper reply;
        try {
            // take() has no deadline of its own. It returns only once the listener has offered a
            // reply or an error.
            reply = replies.take();
        } catch (InterruptedException e) {
            // An interrupted wait is reported as "99", the same as a lost link.
            throw new SDKException("99");
        }
        if (reply.getPacket() == null) {
            throw new SDKException(reply.getText());
        }
        byte[] data = reply.getPacket().getData();
        // copyOf pads a reply shorter than two bytes with zero bytes rather than failing.
        String code = ByteUtil.bytesToAscii(Arrays.copyOf(data, 2));
        if (!code.equals("00")) {
            throw new SDKException(code);
        }
        // The parts start right after the two-character code.
        return unpack(data, 2);
    }

    /**
     * Each part as a two-byte BCD length and its bytes.
     */
    public static byte[] pack(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(ByteUtil.intToBcd2(part.length), 0, 2);
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    public static List<byte[]> unpack(byte[] data, int from) {
        List<byte[]> parts = new ArrayList<>();
        // The loop stops once fewer than two bytes remain, so a trailing single byte is ignored.
        while (from + 2 <= data.length) {
            // hexPairToInt must read back exactly what intToBcd2 writes in pack, or every part
            // after the first shifts.
            int length = ByteUtil.hexPairToInt(data[from], data[from + 1]);
            // If the stated length runs past the end, copyOfRange zero-fills the part to that
            // length instead of throwing.
            parts.add(Arrays.copyOfRange(data, from + 2, from + 2 + length));
            from += 2 + length;
        }
        return parts;
    }

    private static String text(List<byte[]> parts, int index) {
        return ByteUtil.bytesToAscii(parts.get(index));
    }

    private static int number(List<byte[]> parts, int index) {
        // Empty or non-digit text throws NumberFormatException, which is unchecked and is not an
        // SDKException.
        return Integer.parseInt(text(parts, index));
    }
}
