/*
 * Turns a message selector into tokens for the parser. The whole reader is first read into a
 * string. A Lexer then walks that string with one cursor: each call skips white space, then reads
 * an identifier or keyword, a number, a quoted string or an operator. A read failure, an unknown
 * character or an unterminated string throws ScanError.
 */
package ch.ralleren.jms.selector;

import com.metamata.parse.ScanError;
import com.metamata.parse.Scanner;
import com.metamata.parse.Token;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

/** Scanner for the message selector syntax: splits a selector into the
  * tokens that MsgSelParser matches. Keywords are case-insensitive; white
  * space separates tokens; the longest match wins.
  */
public class MsgSelScanner {

	/** Token kinds. */
	public interface ScannerConstants {
		/**
		 * Returned with an empty image at the end of the input. The cursor stays at the end, so
		 * every later call returns EOF again.
		 */
		int EOF = 0;
		int AND = 7;
		int BETWEEN = 8;
		int ESCAPE = 9;
		int FALSE = 10;
		int IN = 11;
		int IS = 12;
		int LIKE = 13;
		int NOT = 14;
		int NULL = 15;
		int OR = 16;
		int TRUE = 17;
		int INTEGER_LITERAL = 18;
		int FLOATING_POINT_LITERAL = 19;
		int STRING_LITERAL = 21;
		int IDENTIFIER = 22;
		int LPAREN = 25;
		int RPAREN = 26;
		int COMMA = 27;
		int EQ = 28;
		int GT = 29;
		int LT = 30;
		int LE = 31;
		int GE = 32;
		int NE = 33;
		int PLUS = 34;
		int MINUS = 35;
		int STAR = 36;
		int SLASH = 37;
	}

	/** Creates a scanner for the selector read from <reader>.
	  */
	public static Scanner createNewScanner(Reader reader) {
		// Reading everything up front lets the lexer look ahead by index, for example for "<>" or
		// an exponent.
		StringBuffer input = new StringBuffer();
		try {
			int c;
			while ((c = reader.read()) != -1) {
				input.append((char) c);
			}
		} catch (IOException e) {
			// The read failure is rethrown as a ScanError, so callers see one error type.
			throw new ScanError("Cannot read selector: " + e.getMessage());
		}
		return new Lexer(input.toString());
	}

	private static class Lexer implements Scanner, ScannerConstants {

	Lexer(String input) {
		input_ = input;
	}

	public Token getNextToken() {
		// White space is skipped first, so start marks the first character of the token.
		while (pos_ < input_.length() && Character.isWhitespace(input_.charAt(pos_))) {
			pos_++;
		}
		int start = pos_;
		if (pos_ == input_.length()) {
			return token(EOF, start);
		}
		char c = input_.charAt(pos_);

		// Identifiers follow Java rules, so names may contain '_' and '$'.
		if (Character.isJavaIdentifierStart(c)) {
			while (pos_ < input_.length() && Character.isJavaIdentifierPart(input_.charAt(pos_))) {
				pos_++;
			}
			// The whole word is looked up in upper case: "and" and "And" give AND, while "ANDY"
			// stays an IDENTIFIER.
			Integer keyword = (Integer) keywords_.get(input_.substring(start, pos_).toUpperCase());
			return token(keyword == null ? IDENTIFIER : keyword.intValue(), start);
		}
		// ".5" starts a number; a '.' with no digit after it falls through to the switch and
		// throws.
		if (isDigit(pos_) || (c == '.' && isDigit(pos_ + 1))) {
			return number(start);
		}
		if (c == '\'') {
			return string(start);
		}
		// The cursor moves past the character here so that the token image includes it; skip then
		// takes a second character for the two-character operators.
		pos_++;
		switch (c) {
		case '(': return token(LPAREN, start);
		case ')': return token(RPAREN, start);
		case ',': return token(COMMA, start);
		case '=': return token(EQ, start);
		case '+': return token(PLUS, start);
		case '-': return token(MINUS, start);
		case '*': return token(STAR, start);
		case '/': return token(SLASH, start);
		case '>':
			return token(skip('=') ? GE : GT, start);
		case '<':
			if (skip('=')) {
				return token(LE, start);
			}
			// For example "<>" gives NE, "<=" gives LE and a lone "<" gives LT.
			return token(skip('>') ? NE : LT, start);
		}
		// Characters such as '!' and '"' end up here, so "!=" is not an operator.
		throw new ScanError("Lexical error at position " + start + ": unexpected character '" + c + "'");
	}

	/** Integer: digits. Floating point: digits "." [digits] [exponent],
	  * "." digits [exponent], or digits exponent.
	  */
	private Token number(int start) {
		boolean floating = false;
		while (isDigit(pos_)) {
			pos_++;
		}
		// "3." counts as floating point even with no digits after the dot.
		if (pos_ < input_.length() && input_.charAt(pos_) == '.') {
			floating = true;
			pos_++;
			while (isDigit(pos_)) {
				pos_++;
			}
		}
		// "1e5" and "1.5E-2" are floating point. In "2E" or "2e+" the exponent has no digits, so
		// the token is INTEGER "2" and the scan resumes at the 'E'.
		if (pos_ < input_.length() && Character.toUpperCase(input_.charAt(pos_)) == 'E') {
			int exp = pos_ + 1;
			if (exp < input_.length() && (input_.charAt(exp) == '+' || input_.charAt(exp) == '-')) {
				exp++;
			}
			// An "E" without digits after it is not part of the number.
			if (isDigit(exp)) {
				floating = true;
				pos_ = exp;
				while (isDigit(pos_)) {
					pos_++;
				}
			}
		}
		// The number carries no sign: "-3" is scanned as MINUS and then INTEGER_LITERAL.
		return token(floating ? FLOATING_POINT_LITERAL : INTEGER_LITERAL, start);
	}

	/** String: enclosed in single quotes, a quote inside written twice. The
	  * image keeps the enclosing quotes and holds each doubled quote once.
	  */
	private Token string(int start) {
		// Tracing 'it''s': the doubled quote adds one quote to the image, so the image is 'it's'.
		StringBuffer image = new StringBuffer("'");
		pos_++;
		while (true) {
			if (pos_ >= input_.length()) {
				throw new ScanError("Lexical error at position " + start + ": unterminated string literal");
			}
			char c = input_.charAt(pos_++);
			if (c == '\'') {
				if (pos_ < input_.length() && input_.charAt(pos_) == '\'') {
					pos_++;
				} else {
					break;
				}
			}
			image.append(c);
		}
		// token() sets the raw source text as the image; it is then replaced by the unescaped
		// image.
		Token t = token(STRING_LITERAL, start);
		t.image = image.append('\'').toString();
		return t;
	}

	private boolean isDigit(int pos) {
		// The bound check lets callers probe positions past the end without an index error.
		return pos < input_.length() && input_.charAt(pos) >= '0' && input_.charAt(pos) <= '9';
	}

	/**
	 * Consumes the character only when it matches; otherwise the cursor does not move.
	 */
	private boolean skip(char c) {
		if (pos_ < input_.length() && input_.charAt(pos_) == c) {
			pos_++;
			return true;
		}
		return false;
	}

	private Token token(int kind, int start) {
		Token t = new Token();
		t.kind = kind;
		t.image = input_.substring(start, pos_);
		return t;
	}

	/**
	 * Built once in the static block and shared by all lexers; it is only read after that.
	 */
	private static final Hashtable keywords_ = new Hashtable();
	static {
		String[] names = { "AND", "BETWEEN", "ESCAPE", "FALSE", "IN", "IS", "LIKE", "NOT", "NULL", "OR", "TRUE" };
		int[] kinds = { AND, BETWEEN, ESCAPE, FALSE, IN, IS, LIKE, NOT, NULL, OR, TRUE };
		for (int i = 0; i < names.length; i++) {
			keywords_.put(names[i], new Integer(kinds[i]));
		}
	}

	private String input_;
	/**
	 * The cursor only moves forward, so a Lexer scans a single selector once.
	 */
	private int pos_ = 0;
	}
}
