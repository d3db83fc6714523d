/*
 * Represents one operator in a parsed message-selector tree and computes its value against a
 * message's properties. A node holds an operator code and up to three child nodes; evaluate asks
 * each child for its value through the same MsgSelProperties, then applies the operator according
 * to the values' types and undefined state. Logical operators follow three-valued logic,
 * comparisons and BETWEEN throw on undefined or mismatched operands, and arithmetic propagates
 * undefined and promotes mixed numbers to double. LIKE is matched by a recursive helper. The
 * operator codes double as indexes into the name table used for logging and error text.
 */
package ch.ralleren.jms.selector;

import ch.ralleren.ibus.util.Log;

import java.util.Hashtable;

/**
 *
 * AST operator node class (i.e., operator or function name).
 *
 */
public class MsgSelOperatorNode extends MsgSelNode {
    /**
     * Operator codes run from 1 to LAST_OPERATOR without gaps, and each is an index into
     * operatorName_, so a new operator needs a new code, a name at that index and a raised
     * LAST_OPERATOR.
     */
    public static final int OR_OPERATOR = 1;
    public static final int AND_OPERATOR = 2;

    public static final int NOT_OPERATOR = 3;

    public static final int EQUALS_OPERATOR = 4;
    public static final int GREATER_OPERATOR = 5;
    public static final int GREATER_EQUAL_OPERATOR = 6;
    public static final int LESS_OPERATOR = 7;
    public static final int LESS_EQUAL_OPERATOR = 8;
    public static final int NOT_EQUAL_OPERATOR = 9;

    /**
     * Unary minus has its own code but shares the name "-" with MINUS_OPERATOR, so log lines tell
     * the two apart only by their one-operand or two-operand layout.
     */
    public static final int UNARY_MINUS_OPERATOR = 10;

    public static final int MULTIPLY_OPERATOR = 11;
    public static final int DIVIDE_OPERATOR = 12;
    public static final int PLUS_OPERATOR = 13;
    public static final int MINUS_OPERATOR = 14;

    public static final int BETWEEN_OPERATOR = 15;
    public static final int IN_OPERATOR = 16;
    public static final int LIKE_OPERATOR = 17;
    public static final int IS_NULL_OPERATOR = 18;

    /**
     * Upper bound checked by the private constructor and by operatorName; it must equal the
     * highest code.
     */
    public static final int LAST_OPERATOR = 18;

    /**
     * Index 0 is the fallback name for codes outside 1..LAST_OPERATOR.
     */
    private static String[] operatorName_ = {"undefined",
                                             "OR",
                                             "AND",
                                             "NOT",
                                             "=",
                                             ">",
                                             ">=",
                                             "<",
                                             "<=",
                                             "<>",
                                             "-",
                                             "*",
                                             "/",
                                             "+",
                                             "-",
                                             "BETWEEN",
                                             "IN",
                                             "LIKE",
                                             "IS NULL"};

    Log log_;
    int operator_;
    /**
     * Number of children evaluate reads (1, 2 or 3), fixed by the constructor used.
     */
    int nArgs_;
    MsgSelNode arg1_;
    MsgSelNode arg2_;
    MsgSelNode arg3_;
    /**
     * Set only by the constructor that takes a Hashtable, and read only by IN, whose operand is
     * looked up among its values.
     */
    Hashtable hash_;

    /**
     * These package-private constructors differ only in how many children they pass; unused child
     * slots stay null.
     */
    MsgSelOperatorNode(int operator, MsgSelNode arg1)
            throws MessageSelectorException {
        this(operator, 1, arg1, null, null);
    }

    MsgSelOperatorNode(int operator, MsgSelNode arg1, MsgSelNode arg2)
            throws MessageSelectorException {
        this(operator, 2, arg1, arg2, null);
    }

    MsgSelOperatorNode(int operator, MsgSelNode arg1, MsgSelNode arg2,
                       MsgSelNode arg3)
            throws MessageSelectorException {
        this(operator, 3, arg1, arg2, arg3);
    }

    /**
     * IN node: one operand plus the table of accepted values.
     */
    MsgSelOperatorNode(int operator, MsgSelNode arg1, Hashtable hash)
            throws MessageSelectorException {
        this(operator, 1, arg1, null, null);
        hash_ = hash;
    }

    /**
     * Rejects codes outside 1..LAST_OPERATOR, e.g. 0 or 19, so every stored operator_ has a name
     * in operatorName_.
     */
    private MsgSelOperatorNode(int operator, int nArgs,
                               MsgSelNode arg1, MsgSelNode arg2, MsgSelNode arg3)
            throws MessageSelectorException {
        if (operator < OR_OPERATOR || operator > LAST_OPERATOR) {
            throw new MessageSelectorException("Internal error: bad operator " + operator);
        }
        operator_ = operator;
        nArgs_ = nArgs;
        arg1_ = arg1;
        arg2_ = arg2;
        arg3_ = arg3;
        // The logger is fetched from IBusMessageSelector once, at construction, not on each
        // evaluation.
        log_ = IBusMessageSelector.log();
    }

    /**
     * Returns "undefined" for zero, negative or too-large codes instead of throwing, so it can be
     * used in messages about bad codes.
     */
    public static String operatorName(int operator) {
        if (operator > 0 && operator <= LAST_OPERATOR) {
            return operatorName_[operator];
        } else {
            return operatorName_[0];
        }
    }

    public String toString() {
        return ("OPERATOR #" + operator_ + " (" + operatorName(operator_) +
                ")");
    }

    /**
     * Prints each present child at the same indentLevel it receives.
     */
    public void printChildren(int indentLevel) {
        if (arg1_ != null) arg1_.print(indentLevel);
        if (arg2_ != null) arg2_.print(indentLevel);
        if (arg3_ != null) arg3_.print(indentLevel);
    }

    /**
     * Returns the node's value for one message; bad comparisons and BETWEEN operands raise
     * TypeMismatchException, other misuse MessageSelectorException.
     */
    public MsgSelNodeValue evaluate(MsgSelProperties props)
            throws MessageSelectorException {
        log_.junk("Evaluating operator #" + operator_ +
                " (" + operatorName(operator_) + "):");
        // Every operand is evaluated before the operator is applied, so AND and OR do not
        // short-circuit: an exception from the second operand escapes even when the first already
        // decides the result.
        MsgSelNodeValue val1 = arg1_.evaluate(props);
        MsgSelNodeValue val2 = ((nArgs_ < 2) ? null : arg2_.evaluate(props));
        MsgSelNodeValue val3 = ((nArgs_ < 3) ? null : arg3_.evaluate(props));
        log_.junk("    Arg 1=" + arg1_ + " => " + val1);
        if (nArgs_ > 1) log_.junk("    Arg 2=" + arg2_ + " => " + val2);
        if (nArgs_ > 2) log_.junk("    Arg 3=" + arg3_ + " => " + val3);

        /* Process the operator */
        MsgSelNodeValue ret = null;
        // ret stays null when the result is a plain boolean; b then carries it to the conversion
        // after the switch.
        boolean b = false;
        switch (operator_) {
            // Unknown-aware OR: any true operand gives true; otherwise an undefined operand gives
            // null; only two false operands give false. E.g. null OR true is true, null OR false
            // is null.
            case OR_OPERATOR: {
                boolean v1 = !val1.isUndefined() && val1.booleanValue();
                boolean v2 = !val2.isUndefined() && val2.booleanValue();
                if (v1 || v2) {
                    ret = MsgSelNodeValue.trueValue();
                } else if (val1.isUndefined() || val2.isUndefined()) {
                    ret = MsgSelNodeValue.nullValue();
                } else {
                    b = false;
                }
                break;
            }
            // Undefined counts as possibly true here, so any definitely false operand gives false;
            // otherwise an undefined operand gives null, and two true operands give true. E.g.
            // null AND false is false, null AND true is null.
            case AND_OPERATOR: {
                boolean v1 = val1.isUndefined() || val1.booleanValue();
                boolean v2 = val2.isUndefined() || val2.booleanValue();
                if (!v1 || !v2) {
                    ret = MsgSelNodeValue.falseValue();
                } else if (val1.isUndefined() || val2.isUndefined()) {
                    ret = MsgSelNodeValue.nullValue();
                } else {
                    b = true;
                }
                break;
            }
            case NOT_OPERATOR: {
                // NOT of an unknown stays unknown.
                if (val1.isUndefined()) {
                    ret = MsgSelNodeValue.nullValue();
                } else {
                    b = !val1.booleanValue();
                }
                break;
            }
            case EQUALS_OPERATOR:
            case GREATER_OPERATOR:
            case GREATER_EQUAL_OPERATOR:
            case LESS_OPERATOR:
            case LESS_EQUAL_OPERATOR:
            case NOT_EQUAL_OPERATOR: {
                // Unlike the logical and arithmetic cases, a comparison with an undefined side is
                // an error rather than a null result.
                if (val1.isUndefined() || val2.isUndefined()) {
                    throw new TypeMismatchException("Comparison of null field in " +
                            "message selector.");
                }
                // Types must match exactly, so an exact number compared with an approximate one
                // throws here instead of being promoted as arithmetic does.
                if (val1.type() != val2.type()) {
                    throw new TypeMismatchException("Comparison of different " +
                            "types (" + val1 + " (" +
                            val1.typeName() + ") " +
                            operatorName(operator_) + " " + val2 + " (" +
                            val2.typeName() + ")) in message selector.");
                }
                switch (val1.type()) {
                    case MsgSelNodeValue.EXACT_NUMERIC_TYPE:
                        switch (operator_) {
                            case EQUALS_OPERATOR:
                                b = (val1.integerValue() == val2.integerValue());
                                break;
                            case GREATER_OPERATOR:
                                b = (val1.integerValue() > val2.integerValue());
                                break;
                            case GREATER_EQUAL_OPERATOR:
                                b = (val1.integerValue() >= val2.integerValue());
                                break;
                            case LESS_OPERATOR:
                                b = (val1.integerValue() < val2.integerValue());
                                break;
                            case LESS_EQUAL_OPERATOR:
                                b = (val1.integerValue() <= val2.integerValue());
                                break;
                            case NOT_EQUAL_OPERATOR:
                                b = (val1.integerValue() != val2.integerValue());
                                break;
                            default:
                                internalError();
                        }
                        break;
                    // Booleans become 1 and 0 so all six comparisons work, with true ordered above
                    // false; e.g. true > false is true.
                    case MsgSelNodeValue.BOOLEAN_TYPE: {
                        byte v1 = (byte) (val1.booleanValue() ? 1 : 0);
                        byte v2 = (byte) (val2.booleanValue() ? 1 : 0);
                        switch (operator_) {
                            case EQUALS_OPERATOR:
                                b = (v1 == v2);
                                break;
                            case GREATER_OPERATOR:
                                b = (v1 > v2);
                                break;
                            case GREATER_EQUAL_OPERATOR:
                                b = (v1 >= v2);
                                break;
                            case LESS_OPERATOR:
                                b = (v1 < v2);
                                break;
                            case LESS_EQUAL_OPERATOR:
                                b = (v1 <= v2);
                                break;
                            case NOT_EQUAL_OPERATOR:
                                b = (v1 != v2);
                                break;
                            default:
                                internalError();
                        }
                        break;
                    }
                    case MsgSelNodeValue.INEXACT_NUMERIC_TYPE:
                        switch (operator_) {
                            case EQUALS_OPERATOR:
                                // Plain Java double comparison: NaN is unequal to everything,
                                // itself included.
                                b = (val1.doubleValue() ==
                                        val2.doubleValue());
                                break;
                            case GREATER_OPERATOR:
                                b = (val1.doubleValue() >
                                        val2.doubleValue());
                                break;
                            case GREATER_EQUAL_OPERATOR:
                                b = (val1.doubleValue() >=
                                        val2.doubleValue());
                                break;
                            case LESS_OPERATOR:
                                b = (val1.doubleValue() <
                                        val2.doubleValue());
                                break;
                            case LESS_EQUAL_OPERATOR:
                                b = (val1.doubleValue() <=
                                        val2.doubleValue());
                                break;
                            case NOT_EQUAL_OPERATOR:
                                b = (val1.doubleValue() !=
                                        val2.doubleValue());
                                break;
                            default:
                                internalError();
                        }
                        break;
                    case MsgSelNodeValue.STRING_TYPE:
                        switch (operator_) {
                            case EQUALS_OPERATOR:
                                // String equality is exact and case-sensitive, via String.equals.
                                b = val1.stringValue().equals(val2.stringValue());
                                break;
                            // Ordering comparisons on strings are refused outright.
                            case GREATER_OPERATOR:
                            case GREATER_EQUAL_OPERATOR:
                            case LESS_OPERATOR:
                            case LESS_EQUAL_OPERATOR:
                                throw new TypeMismatchException("Only = and " +
                                        "<> comparisons " +
                                        "allowed for " +
                                        "strings");
                            case NOT_EQUAL_OPERATOR:
                                b = !val1.stringValue().equals(val2.stringValue());
                                break;
                            default:
                                internalError();
                        }
                        break;
                    default:
                        internalError();
                }
                break;
            }
            case UNARY_MINUS_OPERATOR: {
                // An undefined operand gives null, as for binary arithmetic.
                if (val1.isUndefined()) {
                    ret = MsgSelNodeValue.nullValue();
                } else {
                    checkNumeric(val1);
                    // Anything that passed checkNumeric and is not exact is approximate and is
                    // negated as a double.
                    boolean isExact = (val1.type() == MsgSelNodeValue.EXACT_NUMERIC_TYPE);
                    ret = ((isExact) ?
                            new MsgSelNodeValue(-val1.integerValue()) :
                            new MsgSelNodeValue(-val1.doubleValue()));
                }
                break;
            }
            case MULTIPLY_OPERATOR:
            case DIVIDE_OPERATOR:
            case PLUS_OPERATOR:
            case MINUS_OPERATOR: {
                // Either undefined operand makes the result null before any type check, so an
                // undefined value plus a string is null rather than an error.
                if (val1.isUndefined() || val2.isUndefined()) {
                    ret = MsgSelNodeValue.nullValue();
                } else {
                    checkNumeric(val1);
                    checkNumeric(val2);
                    /* Promote the exact operand when types are mixed */
                    if (val1.type() != val2.type()) {
                        if (val1.type() == MsgSelNodeValue.EXACT_NUMERIC_TYPE) {
                            val1 = new MsgSelNodeValue((double) val1.integerValue());
                        } else {
                            val2 = new MsgSelNodeValue((double) val2.integerValue());
                        }
                    }
                    // Both operands now share a type, so testing val1 alone picks the branch.
                    if (val1.type() == MsgSelNodeValue.EXACT_NUMERIC_TYPE) {
                        // Exact results use Java integer arithmetic: overflow wraps, division
                        // truncates toward zero (7 / 2 is 3, -7 / 2 is -3), and dividing by zero
                        // throws ArithmeticException.
                        long v = 0;
                        switch (operator_) {
                            case MULTIPLY_OPERATOR:
                                v = val1.integerValue() * val2.integerValue();
                                break;
                            case DIVIDE_OPERATOR:
                                v = val1.integerValue() / val2.integerValue();
                                break;
                            case PLUS_OPERATOR:
                                v = val1.integerValue() + val2.integerValue();
                                break;
                            case MINUS_OPERATOR:
                                v = val1.integerValue() - val2.integerValue();
                                break;
                            default:
                                internalError();
                        }
                        ret = new MsgSelNodeValue(v);
                    } else {
                        // Approximate results follow IEEE double rules, so dividing by 0.0 yields
                        // infinity or NaN instead of throwing.
                        double v = 0;
                        switch (operator_) {
                            case MULTIPLY_OPERATOR:
                                v = val1.doubleValue() * val2.doubleValue();
                                break;
                            case DIVIDE_OPERATOR:
                                v = val1.doubleValue() / val2.doubleValue();
                                break;
                            case PLUS_OPERATOR:
                                v = val1.doubleValue() + val2.doubleValue();
                                break;
                            case MINUS_OPERATOR:
                                v = val1.doubleValue() - val2.doubleValue();
                                break;
                            default:
                                internalError();
                        }
                        ret = new MsgSelNodeValue(v);
                    }
                }
                break;
            }
            case BETWEEN_OPERATOR:
                // BETWEEN treats an undefined operand as an error, not as null.
                if (val1.isUndefined() || val2.isUndefined() ||
                        val3.isUndefined()) {
                    throw new TypeMismatchException("One or more undefined values in " +
                            "BETWEEN.");
                }
                // All three operands must share one type; checkNumeric then demands that type be
                // numeric, so a string between two strings passes this test but fails below.
                if (val1.type() != val2.type() || val1.type() != val3.type()) {
                    throw new TypeMismatchException("Comparison of different " +
                            "types (" + val1 + " (" +
                            val1.typeName() +
                            ") BETWEEN " + val2 +
                            " (" + val2.typeName() + ") and " +
                            val3 + " (" + val3.typeName() +
                            ")) in message selector.");
                }
                checkNumeric(val1);
                checkNumeric(val2);
                checkNumeric(val3);
                // Both bounds are inclusive: 5 BETWEEN 1 AND 5 is true, 6 BETWEEN 1 AND 5 is
                // false, and a reversed range such as 3 BETWEEN 5 AND 1 is false.
                if (val1.type() == MsgSelNodeValue.INEXACT_NUMERIC_TYPE) {
                    b = ((val1.doubleValue() >= val2.doubleValue())
                            &&
                            (val1.doubleValue() <= val3.doubleValue()));
                } else {
                    b = ((val1.integerValue() >= val2.integerValue())
                            &&
                            (val1.integerValue() <= val3.integerValue()));
                }
                break;
            case IN_OPERATOR:
                // An undefined operand gives null, not false.
                if (val1.isUndefined()) {
                    ret = MsgSelNodeValue.nullValue();
                } else {
                    // Hashtable.contains searches the table's values, not its keys, comparing with
                    // equals, so the operand's string form must equal a stored value exactly.
                    b = hash_.contains(val1.stringValue());
                }
                break;
            case LIKE_OPERATOR:
                if (val1.isUndefined()) {
                    ret = MsgSelNodeValue.nullValue();
                } else {
                    // Only the first character of the third operand serves as the escape; with no
                    // third operand the escape is char 0, the no-escape value documented on
                    // matchLike.
                    char escchar = ((val3 == null) ? 0 :
                            val3.stringValue().charAt(0));
                    b = matchLike(val1.stringValue(), val2.stringValue(),
                            escchar);
                }
                break;
            case IS_NULL_OPERATOR:
                // IS NULL never yields null itself: it is true exactly when the operand is
                // undefined.
                b = val1.isUndefined();
                break;
            default:
                // Reached only for a valid code with no case above, such as one added without
                // extending this switch.
                throw new MessageSelectorException("Missing case in " +
                        "MsgSelOperatorNode" +
                        ".evaluate()");
        }

        /* Set value from boolean result if not set directly */
        if (ret == null) {
            // Cases that computed only b get their boolean value here.
            ret = (b ? MsgSelNodeValue.trueValue() : MsgSelNodeValue.falseValue());
        }

        // Three-operand nodes are logged only for BETWEEN; a LIKE with an escape operand produces
        // no summary line.
        if (nArgs_ == 1) {
            log_.junk(operatorName(operator_) + " " + val1 + " => " + ret);
        } else if (nArgs_ == 2) {
            log_.junk(val1 + " " + operatorName(operator_) + " " +
                    val2 + " => " + ret);
        } else if (operator_ == BETWEEN_OPERATOR) {
            log_.junk(val1 + " BETWEEN " + val2 + " and " +
                    val3 + " => " + ret);
        }
        return ret;
    }

    /** Matches string <I>text</I> to string <I>pattern</I>.  <I>text</I> may
     * contain any characters.  <I>pattern</I> may contain these metacharacters:
     * <UL>
     * <LI>%: match zero or more characters in <I>text</I>.
     * <LI>_: match exactly one character in <I>text</I>.
     * <LI>escC: treat metacharacters '%' and '_' like ordinary characters, as
     * well as the escape character itself.
     * </UL>
     * @param text String to be matched
     * @param pattern String to be matched against.
     * @param escapeChar Escape character (see description above), or 0 for no
     * escape character.
     * @throws MessageSelectorException If escape character appears as the last
     * character of <I>pattern</I>.
     */
    private static boolean matchLike(String text, String pattern,
                                     char escapeChar)
            throws MessageSelectorException {
        // Starts matching at the beginning of both strings.
        return matchLike(text, pattern, escapeChar, 0, 0);
    }

    /**
     * textPosition and patternPosition mark the first unconsumed character of each string; a call
     * succeeds only if the rest of the text matches the rest of the pattern.
     */
    private static boolean matchLike(String text, String pattern,
                                     char escapeChar, int textPosition,
                                     int patternPosition)
            throws MessageSelectorException {
        // Both consumed together means a full match; a consumed pattern with text left over fails,
        // because matching is anchored at both ends.
        if (textPosition == text.length() && patternPosition == pattern.length()) {
            return true;
        } else if (patternPosition == pattern.length()) {
            return false;
        }
        char patternChar = pattern.charAt(patternPosition);
        int textLen = text.length();
        // % tries every split of the remaining text, from matching nothing (i == textPosition) to
        // matching all of it (i == textLen). E.g. text "abc", pattern "a%c": after 'a', i=1 tries
        // "c" against "bc" and fails, and i=2 tries "c" against "c" and succeeds.
        if (patternChar == '%') {
            for (int i = textPosition; i <= textLen; i++) {
                if (matchLike(text, pattern, escapeChar, i, patternPosition + 1)) {
                    return true;
                }
            }
            return false;
        } else if (textPosition == textLen) {
            return false;
        } else if (patternChar == '_') {
            return matchLike(text, pattern, escapeChar, textPosition + 1, patternPosition + 1);
        } else if (patternChar == escapeChar) {
            // An escape with nothing after it cannot be matched and is reported as an error.
            if (patternPosition + 1 == pattern.length()) {
                throw new MessageSelectorException("Unmatched escape character in pattern " + pattern);
            }
            if (text.charAt(textPosition) == pattern.charAt(patternPosition + 1)) {
                return matchLike(text, pattern, escapeChar, textPosition + 1, patternPosition + 2);
            }
        }
        /* Check for match of literal ordinary characters */
        else {
            // Ordinary characters must match exactly and case-sensitively.
            if (text.charAt(textPosition) == patternChar) {
                return matchLike(text, pattern, escapeChar, textPosition + 1, patternPosition + 1);
            }
        }
        // Reached when an escaped or literal character differs from the text.
        return false;
    }

    /**
     * Rejects operands that are neither exact nor approximate numbers, so strings and booleans
     * given to arithmetic or BETWEEN end in MessageSelectorException.
     */
    private static void checkNumeric(MsgSelNodeValue v)
            throws MessageSelectorException {
        /* 3 = approximate numeric, 1 = exact numeric */
        if (v.type() != 3 &&
                v.type() != 1) {
            throw new MessageSelectorException("Arithmetic operation attempted on " +
                    "non-arithmetic value " + v);
        }
    }

    /**
     * Shared failure for the inner switch defaults, which stand for an operator or value type the
     * enclosing branch does not handle.
     */
    private void internalError() throws MessageSelectorException {
        throw new MessageSelectorException("MsgSelOperatorNode: internal " +
                "error.");
    }
}
