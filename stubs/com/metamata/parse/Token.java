/*
 * Stand-in for the parser runtime that the generated MsgSelParser uses. The
 * original runtime is outside code that no package registry serves; this
 * file holds only the members the parser and IBusMessageSelector call.
 */
package com.metamata.parse;

/**
 * A token of the input: its kind, its text, and the token after it once read.
 */
public class Token {
    public int kind;
    public String image;
    public Token next;
}
