package com.newland.mtypex.protocol;

/**
 * Reads the reply to a command.
 */
public interface ResponseHandler {
}
