/*
 * Takes an InnerLevel2EmvModule from an ME11Reader's extension modules and checks its AID,
 * terminal and CA public key stores in one pass. After initEmvModule loads the asset's AID and
 * key, values are read back both through the module's fetch calls and through jniService, whose
 * jniemvOperAID and jniemvOperCAPK fill an emvparam or capk the test hands in. The pass adds,
 * reads, deletes and clears in order, so each step depends on the state the one before left.
 * Whether a CA key is held is told by assertHeld from the kind of failure the fetch gives.
 */
package com.newland.me.module.emv.level2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.newland.emv.jni.type.capk;
import com.newland.emv.jni.type.emvparam;
import com.newland.me.ME11Reader;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.DeviceType;
import com.newland.mtype.module.common.emv.AIDConfig;
import com.newland.mtype.module.common.emv.CAPublicKey;
import com.newland.mtype.module.common.emv.TerminalConfig;
import com.newland.mtype.util.ISOUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class InnerLevel2EmvModuleTest {
    private static final byte[] ASSET_AID = ISOUtils.hex2byte("A000000333010101");
    private static final byte[] RID = ISOUtils.hex2byte("A000000333");
    private static final byte[] OTHER_AID = ISOUtils.hex2byte("A000000333010102");

    /**
     * JUnit builds a fresh test object for each test, so each test gets its own module.
     */
    private final InnerLevel2EmvModule module = (InnerLevel2EmvModule) new ME11Reader(DeviceType.ME15B, "N1", null,
            new byte[16]).getExModule(InnerLevel2EmvModule.EX_MODULE_TYPE);

    @Test
    public void loadsTheAssetAndKeepsAidsKeysAndTerminalParameters() {
        module.initEmvModule(RuntimeEnvironment.getApplication());
        AIDConfig loaded = module.fetchSpecifiedAID(ASSET_AID);
        assertEquals(8, loaded.getValue(0xDF27)[0]);
        // Only the first eight bytes of the held AID are compared with the asset's eight-byte AID.
        assertArrayEquals(ASSET_AID, Arrays.copyOf(loaded.getAid(), 8));
        assertEquals("D84000A800", ISOUtils.hexString(loaded.getValue(0xDF11)));
        // The asset load leaves key index 0x80 held under this RID.
        assertHeld(0x80);

        TerminalConfig terminal = new TerminalConfig();
        terminal.setValue(0x9F35, new byte[] { 0x22 });
        terminal.setValue(0x9F1A, ISOUtils.hex2byte("0156"));
        terminal.setValue(0x9F39, new byte[] { 0x05 });
        assertTrue(module.setTrmnlParams(terminal));
        emvparam held = new emvparam();
        // The terminal-wide parameters come back through the JNI copy, where 9F39 set above is
        // held as _pos_entry.
        module.jniService.jniemvOperAID(held, 32);
        assertEquals(0x05, held._pos_entry);
        AIDConfig other = new AIDConfig();
        other.setAid(OTHER_AID);
        other.setTerminalFloorLimit(ISOUtils.hex2byte("00002710"));
        other.setValue(0xDF19, ISOUtils.hex2byte("000000005000"));
        other.setValue(0xDF21, ISOUtils.hex2byte("000000010000"));
        assertTrue(module.addAIDWithDataSource(other.pack()));
        AIDConfig fetched = module.fetchSpecifiedAID(OTHER_AID);
        // The floor limit given through its setter is kept under tag 9F1B.
        assertEquals("00002710", ISOUtils.hexString(fetched.getValue(0x9F1B)));
        // The same emvparam is reused, with OTHER_AID copied in to pick the entry the JNI call
        // reads.
        System.arraycopy(OTHER_AID, 0, held._aid, 0, OTHER_AID.length);
        held._aid_len = (byte) OTHER_AID.length;
        module.jniService.jniemvOperAID(held, 16);
        // DF19 and DF21 are held in the JNI copy as the contactless offline limit and the CVM
        // limit.
        assertEquals("000000005000", ISOUtils.hexString(held._cl_offline_limit));
        assertEquals("000000010000", ISOUtils.hexString(held._cvm_limit));
        // the terminal's parameters apply to an AID added after them
        assertEquals(0x22, fetched.getValue(0x9F35)[0]);
        assertEquals("0156", ISOUtils.hexString(fetched.getValue(0x9F1A)));

        assertTrue(module.deleteAID(OTHER_AID));
        assertNull(module.fetchSpecifiedAID(OTHER_AID));
        assertTrue(module.clearAllAID());
        // clearAllAID removes the asset's AID too, not only the ones the test added.
        assertNull(module.fetchSpecifiedAID(ASSET_AID));

        CAPublicKey key = new CAPublicKey(0x81, 1, 1, new byte[128], new byte[] { 3 }, new byte[20], new Date(), RID);
        key.setValue(0xDF05, ISOUtils.hex2byte("291231"));
        assertTrue(module.addCAPublicKey(RID, key));
        assertHeld(0x81);
        // a three-byte YYMMDD expiry is kept as 20YYMMDD
        capk heldKey = new capk();
        // The RID and index select which held key the JNI call fills in.
        heldKey._rid = RID;
        heldKey._index = (byte) 0x81;
        module.jniService.jniemvOperCAPK(heldKey, 16);
        assertEquals("20291231", ISOUtils.hexString(heldKey._expired_date));
        assertTrue(module.deleteCAPublicKey(RID, 0x81));
        assertNull(module.fetchSpecifiedCAPublicKey(RID, 0x81));
        // Deleting 0x81 leaves only the asset's 0x80 held.
        assertHeld(0x80);
        assertTrue(module.clearAllCAPublicKey());
        // clearAllCAPublicKey removes the asset key as well, so its fetch now gives null.
        assertNull(module.fetchSpecifiedCAPublicKey(RID, 0x80));
    }

    /**
     * The module reads a held key's expiry with a date pattern the code leaves blank, so a held
     * key is seen only as a fetch that fails; a missing one is null.
     */
    private void assertHeld(int index) {
        try {
            module.fetchSpecifiedCAPublicKey(RID, index);
            // Reached only if the fetch returns normally, a null for a missing key included.
            fail("key " + index + " not held");
        } catch (DeviceRTException expected) {
            // The message prefix keeps any other DeviceRTException from passing as a held key.
            assertTrue(expected.getMessage().startsWith("could not parse dateStr"));
        }
    }
}
