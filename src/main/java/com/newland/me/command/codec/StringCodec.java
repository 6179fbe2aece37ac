package com.newland.me.command.codec;

/**
 * The codec of a field held as text; named by the command definitions.
 */
public class StringCodec {
}
