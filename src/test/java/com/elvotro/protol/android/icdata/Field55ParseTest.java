/*
 * Parses the hex of Field55Test's sample ICC data into six TLV records and checks tags, values and
 * a long-form length. It then checks that the records' text forms, joined in order, give back
 * exactly the parsed hex.
 */
package com.elvotro.protol.android.icdata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.elvotro.android.ftf.Util;
import java.util.List;
import org.junit.Test;

public class Field55ParseTest {

    @Test
    public void parsesIccDataAndRebuildsIt() {
        String hex = Util.BinToHex(Field55Test.BYTES, 0, Field55Test.BYTES.length);
        List<TlvData> records = Field55Test.parseFiled55Data(hex);

        assertEquals(6, records.size());
        assertEquals("9F10", records.get(0).getTag());
        assertEquals("9A", records.get(1).getTag());
        assertEquals("111208", records.get(1).getValue());
        assertEquals("9F02", records.get(3).getTag());
        assertEquals("000000100000", records.get(3).getValue());
        // 71 81 C8: the long-form length 200, past the signed byte range.
        assertEquals("71", records.get(5).getTag());
        assertEquals("81C8", records.get(5).getLen());
        assertEquals(200, records.get(5).valueToByteArray().length);

        StringBuilder rebuilt = new StringBuilder();
        for (TlvData record : records) {
            // Each record's toString must give its tag, length and value as hex, since the joined
            // result is compared with the input.
            rebuilt.append(record);
        }
        assertEquals(hex, rebuilt.toString());
        // Record 2 as bytes is tag 9C, length 01, value 00.
        assertArrayEquals(new byte[] {(byte) 0x9c, 0x01, 0x00}, records.get(2).toByteArray());
    }
}
