/*
 * Stand-in for the parser runtime that the generated MsgSelParser uses. The
 * original runtime is outside code that no package registry serves; this
 * file holds only the members the parser and IBusMessageSelector call.
 */
package com.metamata.parse;

/**
 * Source of tokens; returns an end-of-input token (kind 0) once the input is used up.
 */
public interface Scanner {
    Token getNextToken();
}
