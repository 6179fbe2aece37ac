package com.newland.me.command.codec;

/**
 * The codec of a field held as one byte; named by the command definitions.
 */
public class ByteCodec {
}
