/*
 * Stand-in for the parser runtime that the generated MsgSelParser uses. The
 * original runtime is outside code that no package registry serves; this
 * file holds only the members the parser and IBusMessageSelector call.
 */
package com.metamata.parse;

/**
 * The input does not follow the grammar.
 */
public class ParseException extends Exception {
    public ParseException(Token token, ParserState state) {
        super(token == null || token.kind == 0 ? "Unexpected end of input"
              : "Unexpected token \"" + token.image + "\"");
    }
}
