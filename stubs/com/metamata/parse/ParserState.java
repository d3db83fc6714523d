/*
 * Stand-in for the parser runtime that the generated MsgSelParser uses. The
 * original runtime is outside code that no package registry serves; this
 * file holds only the members the parser and IBusMessageSelector call.
 */
package com.metamata.parse;

/**
 * The state of a parse: the last token consumed and, while the parser guesses
 * which alternative to take, the look-ahead position.
 */
public class ParserState {
    /** True while the parser only looks ahead without consuming tokens. */
    public boolean guessing;
    /** Number of tokens matched in the current guess. */
    public int la;
    /** Number of matched tokens after which a guess succeeds. */
    public int lamax;
    /** Last token matched in the current guess. */
    public Token laToken;
    /** Last token consumed. */
    public Token token;

    private Scanner scanner_;

    public void initialize(Scanner scanner) {
        scanner_ = scanner;
        token = new Token();
        laToken = null;
        guessing = false;
        la = 0;
        lamax = 0;
    }

    /** Consumes and returns the next token. */
    public Token getNextToken() {
        return token = next(token);
    }

    /** Returns the token index places after the last one consumed (0: that one itself). */
    public Token getToken(int index) {
        Token t = token;
        for (int i = 0; i < index; i++) {
            t = next(t);
        }
        return t;
    }

    /**
     * Matches the next token against kind. Not guessing, the token is consumed, or a
     * ParseException thrown. Guessing, it is only looked at: GuessFail when it does not match,
     * GuessSucc when la reaches lamax.
     */
    public Token ematch(int kind) throws ParseException {
        if (guessing) {
            Token t = next(laToken);
            if (t.kind != kind) {
                throw new GuessFail();
            }
            laToken = t;
            if (++la >= lamax) {
                throw new GuessSucc();
            }
            return t;
        }
        Token t = next(token);
        if (t.kind != kind) {
            throw new ParseException(t, this);
        }
        return token = t;
    }

    private Token next(Token t) {
        if (t.next == null) {
            t.next = scanner_.getNextToken();
        }
        return t.next;
    }
}
