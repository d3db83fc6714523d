/*
 * Stand-in for the parser runtime that the generated MsgSelParser uses. The
 * original runtime is outside code that no package registry serves; this
 * file holds only the members the parser and IBusMessageSelector call.
 */
package com.metamata.parse;

/**
 * A lexical error in the input.
 */
public class ScanError extends RuntimeException {
    public ScanError(String message) {
        super(message);
    }
}
