package com.landicorp.liu.comm.api;

/** Thrown by an unpacker when a frame from the reader is broken (a wrong LRC or no ETX). */
class FrameParseException extends Exception {
    /**
     * Package-private, so only this package's unpackers throw it.
     */
    FrameParseException(String message) {
        super(message);
    }
}
