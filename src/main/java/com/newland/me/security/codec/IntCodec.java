package com.newland.me.security.codec;

/**
 * The codec of a field held as a number; named by the command definitions.
 */
public class IntCodec {
}
