package com.newland.me.command.serializer;

/**
 * A small number of a command's data as one byte.
 */
public class IntegerSerializer {

    public byte[] pack(int value) {
        // Only the low eight bits survive: 256 packs as 0, 300 as 44.
        return new byte[] { (byte) value };
    }
}
