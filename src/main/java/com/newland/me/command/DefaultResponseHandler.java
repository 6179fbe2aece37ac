package com.newland.me.command;

import com.newland.mtypex.protocol.ResponseHandler;

/**
 * Reads a reply into the command's response class as it is.
 */
public class DefaultResponseHandler implements ResponseHandler {
}
