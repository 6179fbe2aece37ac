package com.newland.me.module.emv;

import com.newland.mtype.module.common.emv.EmvCardInfo;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.tlv.TLVPackage;

import java.io.ByteArrayOutputStream;
import java.util.Set;

/**
 * A reader's EMV core: it runs each step of a transaction with the card and answers with the
 * step's result and the transaction's data.
 */
public interface EmvCoreModule extends EmvModule {

    /**
     * Runs the core step the request names; a null transInfo starts a new one.
     */
    EmvTransInfo doEmvCoreStep(EmvTransRequest request, EmvTransInfo transInfo);

    EmvTransInfo secondIssuance(SecondIssuanceRequest request, EmvTransInfo transInfo);

    void finishEmv(boolean success);

    EmvCardInfo getCardInfo(Set<Integer> tags);

    EmvTransInfo getTransferInfo(Set<Integer> tags);

    /**
     * The tags one after another, each in its own bytes (9F26 as 9F 26), as a request lists the
     * data it wants back.
     */
    static byte[] encodeTags(Set<Integer> tags) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Tags come out in the set's iteration order, so pass an ordered set when order matters.
        // An empty set gives an empty array.
        for (int tag : tags) {
            TLVPackage.writeTag(out, tag);
        }
        return out.toByteArray();
    }
}
