package com.newland.mtypex.codec;

/**
 * Turns one field's value into bytes and back.
 */
public interface FieldCodec {

    Object decodeField(byte[] buf, int offset, int size);

    byte[] encodeField(Object obj);
}
