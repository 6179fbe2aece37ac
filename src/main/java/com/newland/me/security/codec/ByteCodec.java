package com.newland.me.security.codec;

/**
 * The codec of a field held as one byte; named by the command definitions.
 */
public class ByteCodec {
}
