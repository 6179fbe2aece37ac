/*
 * Static helpers for Bluetooth GATT data. Lookup tables turn service type values and
 * characteristic and descriptor flag values into names. Other helpers format bytes as hex, build a
 * UUID from 16 raw bytes, and write or read a UUID in a Parcel as two longs. The three flag
 * lookups go through getHashMapValue, which splits a combined value into single bits when it has
 * no entry of its own.
 */
package com.zaldalia.p27.lib.model;

import android.os.Parcel;
import android.text.TextUtils;

import com.zaldalia.p27.lib.util.DCCharUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class UUIDUtils
{
    /**
     * These tables are filled once in the static initializer and only read afterwards.
     */
    private static HashMap<Integer, String> charPermissions;
    private static HashMap<Integer, String> charProperties;
    private static HashMap<Integer, String> descPermissions;
    private static HashMap<Integer, String> serviceTypes;
    
    static {
        UUIDUtils.serviceTypes = new HashMap<Integer, String>();
        UUIDUtils.serviceTypes.put(0, "PRIMARY");
        UUIDUtils.serviceTypes.put(1, "SECONDARY");
        (UUIDUtils.charPermissions = new HashMap<Integer, String>()).put(0, "UNKNOW");
        UUIDUtils.charPermissions.put(1, "READ");
        UUIDUtils.charPermissions.put(2, "READ_ENCRYPTED");
        UUIDUtils.charPermissions.put(4, "READ_ENCRYPTED_MITM");
        UUIDUtils.charPermissions.put(16, "WRITE");
        UUIDUtils.charPermissions.put(32, "WRITE_ENCRYPTED");
        UUIDUtils.charPermissions.put(64, "WRITE_ENCRYPTED_MITM");
        UUIDUtils.charPermissions.put(128, "WRITE_SIGNED");
        UUIDUtils.charPermissions.put(256, "WRITE_SIGNED_MITM");
        (UUIDUtils.charProperties = new HashMap<Integer, String>()).put(1, "BROADCAST");
        UUIDUtils.charProperties.put(128, "EXTENDED_PROPS");
        UUIDUtils.charProperties.put(32, "INDICATE");
        UUIDUtils.charProperties.put(16, "NOTIFY");
        UUIDUtils.charProperties.put(2, "READ");
        UUIDUtils.charProperties.put(64, "SIGNED_WRITE");
        UUIDUtils.charProperties.put(8, "WRITE");
        UUIDUtils.charProperties.put(4, "WRITE_NO_RESPONSE");
        (UUIDUtils.descPermissions = new HashMap<Integer, String>()).put(0, "UNKNOW");
        UUIDUtils.descPermissions.put(1, "READ");
        UUIDUtils.descPermissions.put(2, "READ_ENCRYPTED");
        UUIDUtils.descPermissions.put(4, "READ_ENCRYPTED_MITM");
        UUIDUtils.descPermissions.put(16, "WRITE");
        UUIDUtils.descPermissions.put(32, "WRITE_ENCRYPTED");
        UUIDUtils.descPermissions.put(64, "WRITE_ENCRYPTED_MITM");
        UUIDUtils.descPermissions.put(128, "WRITE_SIGNED");
        UUIDUtils.descPermissions.put(256, "WRITE_SIGNED_MITM");
    }
    
    public static String bytesToHexString(final byte[] array) {
        final StringBuilder sb = new StringBuilder("");
        // Null or empty input gives null rather than an empty string, so callers must check for
        // it.
        if (array == null || array.length <= 0) {
            return null;
        }
        for (int i = 0; i < array.length; ++i) {
            // Masking with 0xFF keeps a negative byte such as -16 as "f0" instead of the
            // sign-extended "fffffff0". A single digit such as "5" is padded to "05".
            final String hexString = Integer.toHexString(array[i] & 0xFF);
            if (hexString.length() < 2) {
                sb.append(0);
            }
            sb.append(hexString);
        }
        return sb.toString();
    }
    
    public static UUID fromByteArray(final byte[] array, final int offset) {
        // Byte groups of 4, 2, 2, 2 and 6 from offset match the 8-4-4-4-12 digit layout of UUID
        // text, so the array needs offset + 16 bytes.
        return UUID.fromString(String.format("%s-%s-%s-%s-%s", DCCharUtils.toHexCode(array, offset + 0, 4), DCCharUtils.toHexCode(array, offset + 4, 2), DCCharUtils.toHexCode(array, offset + 6, 2), DCCharUtils.toHexCode(array, offset + 8, 2), DCCharUtils.toHexCode(array, offset + 10, 6)));
    }
    
    public static String getCharPermission(final int i) {
        return getHashMapValue(UUIDUtils.charPermissions, i);
    }
    
    public static String getCharPropertie(final int i) {
        return getHashMapValue(UUIDUtils.charProperties, i);
    }
    
    public static String getDescPermission(final int i) {
        return getHashMapValue(UUIDUtils.descPermissions, i);
    }
    
    // Splits a flag value into its single set bits.
    private static List<Integer> getElement(final int flags) {
        final ArrayList<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < 32; ++i) {
            final int bit = 1 << i;
            // The mask is tested with > 0, so only bits 0 to 30 can be listed, in ascending order.
            if ((flags & bit) > 0) {
                list.add(bit);
            }
        }
        return list;
    }
    
    private static String getHashMapValue(final HashMap<Integer, String> hashMap, final int i) {
        final String s = hashMap.get(i);
        // An exact entry wins. Otherwise names are joined bit by bit, so charProperties value 18
        // (16 | 2) gives "READ|NOTIFY|" with a trailing bar. A bit without an entry adds "null|",
        // and charProperties value 0 gives "".
        if (TextUtils.isEmpty((CharSequence)s)) {
            final List<Integer> element = getElement(i);
            String joined = "";
            int index = 0;
            while (index < element.size()) {
                joined = joined + hashMap.get(element.get(index)) + "|";
                ++index;
            }
            return joined;
        }
        return s;
    }
    
    public static String getServiceType(final int i) {
        // A plain lookup without bit splitting, so any value other than 0 or 1 returns null.
        return UUIDUtils.serviceTypes.get(i);
    }
    
    public static UUID readFromParcel(final Parcel parcel) {
        // The least significant long comes first, mirroring writeToParcel. A pair of zero longs,
        // which is how null is written, reads back as null.
        final long leastBits = parcel.readLong();
        final long mostBits = parcel.readLong();
        UUID uuid;
        if (leastBits == 0L && mostBits == 0L) {
            uuid = null;
        }
        else {
            uuid = new UUID(mostBits, leastBits);
        }
        return uuid;
    }
    
    public static void writeToParcel(final UUID uuid, final Parcel parcel) {
        long mostBits = 0L;
        if (uuid != null) {
            // The write order, least then most significant, must match the read order in
            // readFromParcel.
            parcel.writeLong(uuid.getLeastSignificantBits());
            mostBits = uuid.getMostSignificantBits();
        }
        else {
            parcel.writeLong(0L);
        }
        parcel.writeLong(mostBits);
    }
}
