package com.newland.me.security.codec;

/**
 * The codec of a field held as text; named by the command definitions.
 */
public class StringCodec {
}
