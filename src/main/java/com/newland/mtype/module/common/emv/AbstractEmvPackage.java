package com.newland.mtype.module.common.emv;

import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A set of EMV data objects held by tag, the form in which the SDK and the EMV kernel pass
 * configurations, requests and results. Each kind names the tags it relates to.
 */
public abstract class AbstractEmvPackage {
    private final Set<Integer> relativeTags;
    private final TLVPackage dataObjects = ISOUtils.newTlvPackage();

    protected AbstractEmvPackage(Integer... relativeTags) {
        // Duplicate tags collapse and the order of first mention is kept. The set can't be changed
        // after construction.
        this.relativeTags = Collections.unmodifiableSet(new LinkedHashSet<Integer>(Arrays.asList(relativeTags)));
    }

    /**
     * The tags a package of this kind relates to; a kind needs a public no-argument constructor.
     */
    public static Set<Integer> getRelativeTags(Class<? extends AbstractEmvPackage> type) {
        // Builds an instance only to read its tag list, so the kind's constructor runs every time.
        return newPackage(type).getRelativeTags();
    }

    public static <T extends AbstractEmvPackage> T newPackage(Class<T> type) {
        try {
            // Any failure, including a missing or non-public no-argument constructor, comes out as
            // IllegalArgumentException.
            return type.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("no emv package:" + type, e);
        }
    }

    public Set<Integer> getRelativeTags() {
        return relativeTags;
    }

    public byte[] getValue(int tag) {
        return dataObjects.getValue(tag);
    }

    /**
     * A null value leaves the tag as it was.
     */
    public void setValue(int tag, byte[] value) {
        if (value != null) {
            // A tag held already gets the new value but keeps its first place in the packed order.
            dataObjects.append(tag, value);
        }
    }

    protected void setByte(int tag, int value) {
        // Only the low 8 bits are kept, so 0x1FF is stored as FF.
        setValue(tag, new byte[] { (byte) value });
    }

    protected void setHex(int tag, String hex) {
        // The hex goes in as bytes, so "20" is one byte 0x20.
        setValue(tag, hex == null ? null : ISOUtils.hex2byte(hex));
    }

    public byte[] pack() {
        return dataObjects.pack();
    }

    /**
     * Takes every object in data; tags held already are replaced.
     */
    public void unpack(byte[] data) {
        // If the data is malformed, this throws partway and keeps the objects read before the
        // fault.
        dataObjects.unpack(data);
    }
}
