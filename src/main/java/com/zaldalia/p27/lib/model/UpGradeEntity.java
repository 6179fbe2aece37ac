package com.zaldalia.p27.lib.model;

import com.zaldalia.p27.lib.util.DCCharUtils;

import org.json.JSONObject;

import java.security.MessageDigest;

/**
 * The upgrade server's JSON answer. A body that isn't JSON (a bare code, or nothing) leaves every
 * field empty. The key names follow the getters; the commit names no others.
 */
public class UpGradeEntity {
    private String code = "";
    private String encFirmwareData = "";
    private String version = "";
    private long dataLength;
    private String signData = "";
    private String fileSHA1 = "";

    public UpGradeEntity(String json) {
        // optString and optLong give "" and 0 for a missing key, so a partial record keeps the
        // fields it has. A null or non-JSON body throws here and leaves every default.
        try {
            JSONObject object = new JSONObject(json);
            code = object.optString("code");
            encFirmwareData = object.optString("encFirmwareData");
            version = object.optString("version");
            dataLength = object.optLong("dataLength");
            signData = object.optString("signData");
            fileSHA1 = object.optString("fileSHA1");
        } catch (Exception e) {
            // not an upgrade record
        }
    }

    /** Whether the SHA-1 of the firmware bytes is the fileSHA1 the server gave. */
    public boolean digestSHA() {
        try {
            // The digest is taken over the decoded bytes, not the hex text, so fileSHA1 must be
            // the hash of the binary firmware.
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest(DCCharUtils.hexString2ByteArray(encFirmwareData));
            // Case is ignored, so upper- or lower-case hex from the server both match.
            return DCCharUtils.showResult16Str(digest).equalsIgnoreCase(fileSHA1);
        } catch (Exception e) {
            // Any exception counts as a mismatch and never reaches the caller.
            return false;
        }
    }

    public String getCode() {
        return code;
    }

    public String getEncFirmwareData() {
        return encFirmwareData;
    }

    public String getVersion() {
        return version;
    }

    public long getDataLength() {
        return dataLength;
    }

    public String getSignData() {
        return signData;
    }

    public String getFileSHA1() {
        return fileSHA1;
    }
}
