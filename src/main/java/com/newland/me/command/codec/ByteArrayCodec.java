package com.newland.me.command.codec;

/**
 * The codec of a field held as bytes as they are; named by the command definitions.
 */
public class ByteArrayCodec {
}
