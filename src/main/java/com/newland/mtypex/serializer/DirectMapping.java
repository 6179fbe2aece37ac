package com.newland.mtypex.serializer;

/**
 * Pairs the constants of an enum, in order, with the byte codes that stand for them.
 */
public class DirectMapping {
    private final Class<? extends Enum<?>> type;
    private final byte[][] codes;

    public DirectMapping(Class<? extends Enum<?>> type, byte[][] codes) {
        this.type = type;
        this.codes = codes;
    }
}
