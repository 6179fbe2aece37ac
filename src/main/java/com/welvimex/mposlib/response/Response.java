package com.welvimex.mposlib.response;

/**
 * The payload of a device reply.
 */
public class Response {
}
