package com.newland.emv.jni.service;

import com.newland.emv.jni.type.capk;
import com.newland.emv.jni.type.emv_opt;
import com.newland.emv.jni.type.emvparam;
import com.newland.me.module.emv.level2.EmvCoreOperator;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;

import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the level-2 EMV kernel, a native library that can't be had. It keeps its records
 * in memory: one terminal parameter record (blank until written; the kernel opens with it), the
 * AID records and the CA public keys. A transaction reaches the card through the operator's
 * APDUs, with the commands and the card's answers laid out as the reader stand-in's card takes
 * them (chosen, the commit names none): SELECT by each AID held in turn, READ RECORD 1 of SFI 1
 * for the card's data (57, 5A, 5F24, 5F34), and GENERATE AC over the amount, an unpredictable
 * number and, the second time, the response code. The first cryptogram is asked as an ARQC when
 * online is forced, else as a TC; after the online request a TC is asked when the issuer approved
 * (online result 6), else an AAC. The card's answer decides: 0x80 goes online (3), 0x40 approves
 * (1), 0x00 declines (2). Results: 0 for a step done, -1 for a failure, -2 when the card has
 * none of the AIDs held (the terminal falls back).
 * Operations on records: 1 delete, 2 add, 16 fetch, 32 read terminal (AIDs) or clear (keys),
 * 64 write terminal, 128 clear (AIDs).
 */
public class EmvJNIService {
    private emvparam terminal = new emvparam();
    private final Map<String, emvparam> aids = new LinkedHashMap<String, emvparam>();
    private final Map<String, capk> capks = new LinkedHashMap<String, capk>();
    private TLVPackage transaction = ISOUtils.newTlvPackage();
    private EmvCoreOperator operator;

    public int jniemvInitialize(String dirPath, EmvCoreOperator operator) {
        this.operator = operator;
        return 0;
    }

    public int jniemvOperAID(emvparam param, int operation) {
        String key = ISOUtils.hexString(Arrays.copyOf(param._aid, param._aid_len & 0xFF));
        switch (operation) {
            case 1:
                return aids.remove(key) != null ? 0 : -1;
            case 2:
                aids.put(key, copy(param, new emvparam()));
                return 0;
            case 16:
                return aids.containsKey(key) ? copied(aids.get(key), param) : -1;
            case 32:
                return copied(terminal, param);
            case 64:
                terminal = copy(param, new emvparam());
                return 0;
            case 128:
                aids.clear();
                return 0;
            default:
                return -1;
        }
    }

    public int jniemvOperCAPK(capk param, int operation) {
        String key = ISOUtils.hexString(Arrays.copyOf(param._rid, 5)) + (param._index & 0xFF);
        switch (operation) {
            case 1:
                return capks.remove(key) != null ? 0 : -1;
            case 2:
                capks.put(key, copy(param, new capk()));
                return 0;
            case 16:
                return capks.containsKey(key) ? copied(capks.get(key), param) : -1;
            case 32:
                capks.clear();
                return 0;
            default:
                return -1;
        }
    }

    public int jniemvremoveCAPKByRID(byte[] rid) {
        String prefix = ISOUtils.hexString(Arrays.copyOf(rid, 5));
        for (Iterator<String> keys = capks.keySet().iterator(); keys.hasNext();) {
            if (keys.next().startsWith(prefix)) {
                keys.remove();
            }
        }
        return 0;
    }

    public int jniemvsetdata(int tag, byte[] data, int len) {
        transaction.append(tag, Arrays.copyOf(data, len));
        return 0;
    }

    /**
     * The transaction's data objects under the tags, as TLV; the length written.
     */
    public int jniemvFetchData(int[] tags, int count, byte[] out, int outLen) {
        TLVPackage found = ISOUtils.newTlvPackage();
        for (int i = 0; i < count; i++) {
            byte[] value = transaction.getValue(tags[i]);
            if (value != null) {
                found.append(tags[i], value);
            }
        }
        byte[] data = found.pack();
        int len = Math.min(data.length, outLen);
        System.arraycopy(data, 0, out, 0, len);
        return len;
    }

    /**
     * The kernel keeps no transaction log.
     */
    public int jniemvGetPBOCLog(int type, byte[] out, int outLen) {
        return -1;
    }

    public int jniemvStart(emv_opt opt) {
        switch (opt._seq_to) {
            case 0:
                return selectApplication();
            case 6:
                return processing(opt._force_online_enable != 0 ? 0x80 : 0x40, new byte[0]);
            case 8:
                return processing(opt._online_result == 6 ? 0x40 : 0x00, opt._auth_resp_code);
            default:
                return 0;
        }
    }

    public int jniemvrfstart(emv_opt opt, long amount) {
        return jniemvStart(opt);
    }

    /**
     * Ends the transaction; its data is dropped.
     */
    public int jniemvSuspend(int completed) {
        transaction = ISOUtils.newTlvPackage();
        return 0;
    }

    public int jniemvrfsuspend(int completed) {
        return jniemvSuspend(completed);
    }

    private int selectApplication() {
        for (emvparam aid : aids.values()) {
            byte[] name = Arrays.copyOf(aid._aid, aid._aid_len & 0xFF);
            byte[] answer = transmit(ISOUtils.concat(new byte[] { 0x00, (byte) 0xA4, 0x04, 0x00, (byte) name.length }, name), 0x6F);
            if (answer != null) {
                transaction.append(0x4F, name);
                transaction.append(0x9F06, name);
                return 0;
            }
        }
        return -2;
    }

    private int processing(int cryptogram, byte[] responseCode) {
        if (transaction.getValue(0x57) == null) {
            // Unlike an EMV kernel, which sends GET PROCESSING OPTIONS first and then reads every
            // record the card's AFL names, this stub sends no GPO and reads only record 1 of SFI 1
            // (P2 0x0C).
            byte[] record = transmit(new byte[] { 0x00, (byte) 0xB2, 0x01, 0x0C, 0x00 }, 0x70);
            if (record == null) {
                return -1;
            }
            transaction.unpack(record);
        }
        byte[] unpredictable = new byte[4];
        new SecureRandom().nextBytes(unpredictable);
        transaction.append(0x9F02, transaction.getValue(0xDF7E));
        transaction.append(0x9F37, unpredictable);
        // An EMV kernel builds the GENERATE AC data from the card's CDOL1 or CDOL2; this stub
        // always sends the amount, the unpredictable number and, the second time, the response
        // code, whatever the card asks for.
        byte[] data = ISOUtils.concat(ISOUtils.concat(transaction.getValue(0x9F02), unpredictable), responseCode);
        byte[] answer = transmit(ISOUtils.concat(new byte[] { (byte) 0x80, (byte) 0xAE, (byte) cryptogram, 0x00,
                (byte) data.length }, data), 0x77);
        if (answer == null) {
            return -1;
        }
        transaction.unpack(answer);
        int given = transaction.getValue(0x9F27)[0] & 0xC0;
        return given == 0x80 ? 3 : given == 0x40 ? 1 : 2;
    }

    /**
     * The contents of the answer's template, or null unless the card said 9000.
     */
    private byte[] transmit(byte[] apdu, int template) {
        byte[] answer = operator == null ? null : operator.transmit(apdu);
        if (answer == null || answer.length < 2 || answer[answer.length - 2] != (byte) 0x90 || answer[answer.length - 1] != 0) {
            return null;
        }
        TLVPackage data = ISOUtils.newTlvPackage();
        data.unpack(Arrays.copyOf(answer, answer.length - 2));
        return data.getValue(template);
    }

    private static int copied(Object from, Object to) {
        copy(from, to);
        return 0;
    }

    /**
     * Copies every field, arrays copied.
     */
    private static <T> T copy(T from, T to) {
        try {
            for (Field field : from.getClass().getFields()) {
                Object value = field.get(from);
                field.set(to, value instanceof byte[] ? ((byte[]) value).clone() : value);
            }
            return to;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
