package com.newland.mtypex.serializer;

/**
 * Turns one field's value into bytes and back.
 */
public interface DirectCodec {

    Object decode(byte[] src, int offset, int len);

    byte[] encode(Object src);
}
