/*
 * Holds a set of fixed-size byte fields, each a separate array sized once in the constructor, with
 * a getter and a length-limited setter for every one. Setters copy bytes into the existing array
 * instead of replacing it, so each field keeps its length for the object's life. The getters hand
 * out those same arrays.
 */
package com.landicorp.uns;

import android.util.Log;

public class M3X_FILE_VersionInfo
{
    private static final String DEBUG_TAG = "M3X_FILE_VersionInfo";
    public byte[] ucPlatform;
    public byte[] ucSubPlatform;
    public byte[] ucFileType;
    public byte[] ucBaseVer;
    public byte[] ucSelfVer;
    public byte[] ucRelatedVer;
    public byte[] Year;
    public byte[] Month;
    public byte[] Day;
    public byte[] ucExtend;
    
    /**
     * Lengths in field order are 11, 5, 11, 3, 3, 5, 5, 3, 3 and 17 bytes; all start as zeros, and
     * the setters use these lengths as copy limits.
     */
    public M3X_FILE_VersionInfo() {
        this.ucPlatform = new byte[11];
        this.ucSubPlatform = new byte[5];
        this.ucFileType = new byte[11];
        this.ucBaseVer = new byte[3];
        this.ucSelfVer = new byte[3];
        this.ucRelatedVer = new byte[5];
        this.Year = new byte[5];
        this.Month = new byte[3];
        this.Day = new byte[3];
        this.ucExtend = new byte[17];
    }
    
    /**
     * Returns the internal array itself, so writes through it change this object; the same holds
     * for every getter below.
     */
    public byte[] get_Day() {
        return this.Day;
    }
    
    public byte[] get_Month() {
        return this.Month;
    }
    
    public byte[] get_Year() {
        return this.Year;
    }
    
    public byte[] get_ucBaseVer() {
        return this.ucBaseVer;
    }
    
    public byte[] get_ucExtend() {
        return this.ucExtend;
    }
    
    public byte[] get_ucFileType() {
        return this.ucFileType;
    }
    
    public byte[] get_ucPlatform() {
        return this.ucPlatform;
    }
    
    public byte[] get_ucRelatedVer() {
        return this.ucRelatedVer;
    }
    
    public byte[] get_ucSelfVer() {
        return this.ucSelfVer;
    }
    
    public byte[] get_ucSubPlatform() {
        return this.ucSubPlatform;
    }
    
    /**
     * Copies min(array.length, Day.length) bytes from the start and returns 0, or logs and returns
     * -1 for null. Example with this 3-byte field: 5 input bytes copy only the first 3, while 1
     * input byte overwrites index 0 and leaves indexes 1 and 2 as they were, so bytes from an
     * earlier longer value remain.
     */
    public int set_Day(final byte[] array) {
        if (array == null) {
            Log.e("M3X_FILE_VersionInfo", "set_Day--(data==null)");
            return -1;
        }
        // Longer input is cut to the field's length rather than indexing past the end of the
        // field.
        if (array.length > this.Day.length) {
            for (int i = 0; i < this.Day.length; ++i) {
                this.Day[i] = array[i];
            }
            return 0;
        }
        for (int j = 0; j < array.length; ++j) {
            this.Day[j] = array[j];
        }
        return 0;
    }
    
    /**
     * Same rule as set_Day for a 3-byte field; an empty array copies nothing and still returns 0.
     */
    public int set_Month(final byte[] array) {
        if (array == null) {
            Log.e("M3X_FILE_VersionInfo", "set_Month--(data==null)");
            return -1;
        }
        if (array.length > this.Month.length) {
            for (int i = 0; i < this.Month.length; ++i) {
                this.Month[i] = array[i];
            }
            return 0;
        }
        for (int j = 0; j < array.length; ++j) {
            this.Month[j] = array[j];
        }
        return 0;
    }
    
    /**
     * Example for this 5-byte field: an 8-byte input stores bytes 0 to 4 and drops the rest, while
     * a 4-byte input leaves index 4 unchanged.
     */
    public int set_Year(final byte[] array) {
        if (array == null) {
            Log.e("M3X_FILE_VersionInfo", "set_Year--(data==null)");
            return -1;
        }
        if (array.length > this.Year.length) {
            for (int i = 0; i < this.Year.length; ++i) {
                this.Year[i] = array[i];
            }
            return 0;
        }
        for (int j = 0; j < array.length; ++j) {
            this.Year[j] = array[j];
        }
        return 0;
    }
    
    /**
     * Same copy rule with a 3-byte limit; the bytes of the caller's array are copied and the array
     * itself is not kept, so later changes to it do not affect this object.
     */
    public int set_ucBaseVer(final byte[] array) {
        if (array == null) {
            Log.e("M3X_FILE_VersionInfo", "set_ucBaseVer--(data==null)");
            return -1;
        }
        if (array.length > this.ucBaseVer.length) {
            for (int i = 0; i < this.ucBaseVer.length; ++i) {
                this.ucBaseVer[i] = array[i];
            }
            return 0;
        }
        for (int j = 0; j < array.length; ++j) {
            this.ucBaseVer[j] = array[j];
        }
        return 0;
    }
    
    /**
     * The largest field at 17 bytes; longer input is truncated and shorter input overwrites only
     * as many bytes as it has.
     */
    public int set_ucExtend(final byte[] array) {
        if (array == null) {
            Log.e("M3X_FILE_VersionInfo", "set_ucExtend--(data==null)");
            return -1;
        }
        if (array.length > this.ucExtend.length) {
            for (int i = 0; i < this.ucExtend.length; ++i) {
                this.ucExtend[i] = array[i];
            }
            return 0;
        }
        for (int j = 0; j < array.length; ++j) {
            this.ucExtend[j] = array[j];
        }
        return 0;
    }
    
    /**
     * 11-byte limit; -1 is returned only for null, and every non-null input returns 0 even when
     * truncated.
     */
    public int set_ucFileType(final byte[] array) {
        if (array == null) {
            Log.e("M3X_FILE_VersionInfo", "set_ucFileType--(data==null)");
            return -1;
        }
        if (array.length > this.ucFileType.length) {
            for (int i = 0; i < this.ucFileType.length; ++i) {
                this.ucFileType[i] = array[i];
            }
            return 0;
        }
        for (int j = 0; j < array.length; ++j) {
            this.ucFileType[j] = array[j];
        }
        return 0;
    }
    
    /**
     * Same behaviour as set_ucFileType, on the other 11-byte field.
     */
    public int set_ucPlatform(final byte[] array) {
        if (array == null) {
            Log.e("M3X_FILE_VersionInfo", "set_ucPlatform--(data==null)");
            return -1;
        }
        if (array.length > this.ucPlatform.length) {
            for (int i = 0; i < this.ucPlatform.length; ++i) {
                this.ucPlatform[i] = array[i];
            }
            return 0;
        }
        for (int j = 0; j < array.length; ++j) {
            this.ucPlatform[j] = array[j];
        }
        return 0;
    }
    
    /**
     * 5-byte limit with the same copy rule.
     */
    public int set_ucRelatedVer(final byte[] array) {
        if (array == null) {
            Log.e("M3X_FILE_VersionInfo", "set_ucRelatedVer--(data==null)");
            return -1;
        }
        if (array.length > this.ucRelatedVer.length) {
            for (int i = 0; i < this.ucRelatedVer.length; ++i) {
                this.ucRelatedVer[i] = array[i];
            }
            return 0;
        }
        for (int j = 0; j < array.length; ++j) {
            this.ucRelatedVer[j] = array[j];
        }
        return 0;
    }
    
    /**
     * 3-byte limit with the same copy rule.
     */
    public int set_ucSelfVer(final byte[] array) {
        if (array == null) {
            Log.e("M3X_FILE_VersionInfo", "set_ucSelfVer--(data==null)");
            return -1;
        }
        if (array.length > this.ucSelfVer.length) {
            for (int i = 0; i < this.ucSelfVer.length; ++i) {
                this.ucSelfVer[i] = array[i];
            }
            return 0;
        }
        for (int j = 0; j < array.length; ++j) {
            this.ucSelfVer[j] = array[j];
        }
        return 0;
    }
    
    /**
     * 5-byte limit; null gives -1, everything else 0 after copying at most 5 bytes.
     */
    public int set_ucSubPlatform(final byte[] array) {
        if (array == null) {
            Log.e("M3X_FILE_VersionInfo", "set_ucSubPlatform--(data==null)");
            return -1;
        }
        if (array.length > this.ucSubPlatform.length) {
            for (int i = 0; i < this.ucSubPlatform.length; ++i) {
                this.ucSubPlatform[i] = array[i];
            }
            return 0;
        }
        for (int j = 0; j < array.length; ++j) {
            this.ucSubPlatform[j] = array[j];
        }
        return 0;
    }
}
