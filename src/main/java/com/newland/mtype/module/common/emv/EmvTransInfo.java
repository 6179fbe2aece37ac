package com.newland.mtype.module.common.emv;

import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The state of an EMV transaction: the kernel's result code, the reader's encrypted card block,
 * and the transaction's EMV data objects by tag, from which the card number (5A), the expiry
 * (5F24) and the terminal's serial number (9F1E) are read.
 */
public class EmvTransInfo extends AbstractEmvPackage {
    /**
     * Stays null until the kernel's result is set.
     */
    private Integer executeRslt;
    private byte[] encrypt_data;

    public EmvTransInfo() {
        super(0x4F, 0x57, 0x5A, 0x5F24, 0x5F2A, 0x5F34, 0x82, 0x84, 0x95, 0x9A, 0x9C, 0x9F02, 0x9F03, 0x9F06,
                0x9F09, 0x9F10, 0x9F1A, 0x9F1E, 0x9F26, 0x9F27, 0x9F33, 0x9F34, 0x9F35, 0x9F36, 0x9F37, 0x9F41);
    }

    public Integer getExecuteRslt() {
        return executeRslt;
    }

    public void setExecuteRslt(int executeRslt) {
        this.executeRslt = executeRslt;
    }

    public byte[] getEncrypt_data() {
        return encrypt_data;
    }

    public void setEncrypt_data(byte[] encrypt_data) {
        this.encrypt_data = encrypt_data;
    }

    /**
     * The PAN digits, its 'F' padding cut.
     */
    public String getCardNo() {
        byte[] pan = getValue(0x5A);
        // An odd-length PAN ends in an F nibble, which is dropped, so 12 34 56 7F gives "1234567".
        return pan == null ? null : ISOUtils.hexString(pan).replace("F", "");
    }

    /**
     * YYMMDD.
     */
    public String getCardExpirationDate() {
        byte[] date = getValue(0x5F24);
        // Each BCD byte prints as its two digits. The date is not parsed or checked.
        return date == null ? null : ISOUtils.hexString(date);
    }

    public String getInterface_device_serial_number() {
        byte[] serial = getValue(0x9F1E);
        // Each byte becomes one character. A byte above 0x7F decodes as the replacement character
        // U+FFFD.
        return serial == null ? null : new String(serial, StandardCharsets.US_ASCII);
    }

    /**
     * The data objects held under the given tags, packed in the order given; tags not held are
     * left out.
     */
    public TLVPackage setExternalInfoPackage(List<Integer> tags) {
        TLVPackage external = ISOUtils.newTlvPackage();
        for (Integer tag : tags) {
            // A tag listed twice is looked up twice, but TLVPackage holds it once, at its first
            // place.
            byte[] value = getValue(tag);
            if (value != null) {
                external.append(tag, value);
            }
        }
        return external;
    }
}
