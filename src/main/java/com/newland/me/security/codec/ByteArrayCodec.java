package com.newland.me.security.codec;

/**
 * The codec of a field held as bytes as they are; named by the command definitions.
 */
public class ByteArrayCodec {
}
