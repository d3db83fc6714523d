/*
 * Stand-in for the parser runtime that the generated MsgSelParser uses. The
 * original runtime is outside code that no package registry serves; this
 * file holds only the members the parser and IBusMessageSelector call.
 */
package com.metamata.parse;

/**
 * Thrown by ParserState.ematch while guessing, when the look-ahead limit is reached with all
 * tokens matched.
 */
public class GuessSucc extends RuntimeException {
}
