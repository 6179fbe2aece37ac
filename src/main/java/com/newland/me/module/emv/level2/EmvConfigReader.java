/*
 * Parses the asset's lines in one pass, filling the version and the two lists the getters hand
 * out. Each aid or capk value is turned from hex into bytes and unpacked by an EMV packager into
 * AIDConfig or CAPublicKey. A second load adds to the same lists, and a later version line
 * replaces the earlier one. A line without '=', an unknown key or a read failure stops loading
 * with EmvTransferException, and entries read before it stay in the lists.
 */
package com.newland.me.module.emv.level2;

import com.newland.mtype.module.common.emv.AIDConfig;
import com.newland.mtype.module.common.emv.CAPublicKey;
import com.newland.mtype.module.common.emv.EmvTransferException;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.module.common.emv.EmvPackager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the AIDs and CA public keys a terminal starts with (the asset aid_capk.app). It is text,
 * one entry to a line: "version=N", "aid=" or "capk=" followed by the entry's TLV data in hex.
 * Empty lines and lines starting with '#' are skipped.
 */
public class EmvConfigReader {
    private final EmvPackager packager = ISOUtils.newEmvPackager();
    private final List<AIDConfig> aidConfigs = new ArrayList<AIDConfig>();
    private final List<CAPublicKey> caPublicKeys = new ArrayList<CAPublicKey>();
    private int version = -1;

    public void load(InputStream is) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.US_ASCII));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // Trimmed first so a line of spaces counts as empty and a '#' after leading spaces
                // still marks a comment.
                line = line.trim();
                int equals = line.indexOf('=');
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (equals < 0) {
                    throw new EmvTransferException("bad aid_capk line:" + line);
                }
                // Splits at the first '='; "aid = ABCD" gives key "aid" and value "ABCD".
                String key = line.substring(0, equals).trim();
                String value = line.substring(equals + 1).trim();
                if (key.equals("version")) {
                    // A value that is not a number throws NumberFormatException, which passes out
                    // of load uncaught.
                    version = Integer.parseInt(value);
                } else if (key.equals("aid")) {
                    aidConfigs.add(packager.unpack(ISOUtils.hex2byte(value), AIDConfig.class, null));
                } else if (key.equals("capk")) {
                    caPublicKeys.add(packager.unpack(ISOUtils.hex2byte(value), CAPublicKey.class, null));
                } else {
                    throw new EmvTransferException("bad aid_capk line:" + line);
                }
            }
            // Closing the reader also closes the caller's stream.
            reader.close();
        } catch (IOException e) {
            throw new EmvTransferException("failed to read aid_capk:" + e.getMessage(), e);
        }
    }

    /**
     * -1 when the data names none.
     */
    public int getVersion() {
        return version;
    }

    public List<AIDConfig> getAidConfigs() {
        // Returns the list load fills, so later loads show up in it.
        return aidConfigs;
    }

    public List<CAPublicKey> getCAPublicKeys() {
        return caPublicKeys;
    }
}
