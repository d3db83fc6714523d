package ch.ralleren.jms.selector;

/**
 * Tagged value from evaluating a node. type_ says which one value field is meaningful; the other
 * fields keep their defaults (0, false, null). Fields are only set in constructors, which lets the
 * constants below be shared.
 */
public class MsgSelNodeValue {

	public static final int EXACT_NUMERIC_TYPE   = 1;
	public static final int BOOLEAN_TYPE         = 2;
	public static final int INEXACT_NUMERIC_TYPE = 3;
	public static final int STRING_TYPE          = 4;
	public static final int UNDEFINED_TYPE       = 5;
	
	/** Construct boolean.
	  */
	public MsgSelNodeValue(boolean value) {
		type_ = BOOLEAN_TYPE;
		booleanValue_ = value;
	}
	
	/** Construct exact (integer) value.
	  */
	public MsgSelNodeValue(long value) {
		type_ = EXACT_NUMERIC_TYPE;
		intValue_ = value;
	}
	
	/** Construct string value.
	  */
	public MsgSelNodeValue(String value) {
		type_ = STRING_TYPE;
		stringValue_ = value;
	}
	
	/** Construct undefined value.
	  */
	public MsgSelNodeValue() {
		// Used for missing properties and null results.
		type_ = UNDEFINED_TYPE;
	}
	
	/** Construct inexact (floating point) value.
	  */
	public MsgSelNodeValue(double value) {
		type_ = INEXACT_NUMERIC_TYPE;
		doubleValue_ = value;
	}
	
	/** Construct new value from value of given (Map/Body) property with
	  * Java Object value.  Only String, Boolean and Number values are
	  * supported; other types throw TypeMismatchException.
	  */
	public MsgSelNodeValue(Object value) throws TypeMismatchException {
		// A null object maps to undefined, the same as a missing property.
		if (value == null) {
			type_ = UNDEFINED_TYPE;
		} else if (value instanceof String) {
			type_ = STRING_TYPE;
			stringValue_ = (String) value;
		} else if (value instanceof Double) {
			type_ = INEXACT_NUMERIC_TYPE;
			doubleValue_ = ((Double) value).doubleValue();
		} else if (value instanceof Float) {
			type_ = INEXACT_NUMERIC_TYPE;
			// Float is widened to double, e.g. 0.1f becomes 0.10000000149011612.
			doubleValue_ = ((Float) value).doubleValue();
		} else if (value instanceof Number) {
			// Any other Number becomes exact through longValue, e.g. Integer 7 gives 7L; a
			// fractional value would lose its fraction.
			type_ = EXACT_NUMERIC_TYPE;
			intValue_ = ((Number) value).longValue();
		} else if (value instanceof Boolean) {
			type_ = BOOLEAN_TYPE;
			booleanValue_ = ((Boolean) value).booleanValue();
		} else {
			String className = value.getClass().getName();
			throw new TypeMismatchException(
				"MsgSelNodeValue constructor supports only String," +
				" Boolean, and Number, not " + className + "."
			);
		}
	}
	
	/** Return value type indicator.
	  *
	  * @return EXACT_NUMERIC_TYPE (long)
	  * @return BOOLEAN_TYPE (boolean)
	  * @return INEXACT_NUMERIC_TYPE (double)
	  * @return STRING_TYPE (String)
	  * @return UNDEFINED_TYPE ("no value, e.g. field does not exist") */
	public int type() {
		return type_;
	}
	
	/** Return whether value is undefined.
	  */
	public boolean isUndefined() {
		return type_ == UNDEFINED_TYPE;
	}
	
	/** Return a long value of the type.
	  */
	public long integerValue() throws TypeMismatchException {
		// No conversion between value kinds: a double or string asked for here throws, so callers
		// must check type() first.
		if (type_ != EXACT_NUMERIC_TYPE) {
				throw new TypeMismatchException(
					"inexact numeric value desired, " +
					typeName(type_) +
					" found"
				);
		}
		return intValue_;
	}

	/** Return a boolean value of the type.
	  */
	public boolean booleanValue() throws TypeMismatchException {
		if (type_ != BOOLEAN_TYPE) {
			throw new TypeMismatchException(
				"boolean value desired, " +
				typeName(type_) +
				" found"
			);
		}
		return booleanValue_;
	}
		
	/** Return string value.
	  */
	public String stringValue() throws TypeMismatchException {
		if (type_ != STRING_TYPE) {
			throw new TypeMismatchException(
				"string value desired, " +
				typeName(type_) +
				" found"
			);
		}
		return stringValue_;
	}

	/** Return a double value of the type.
	  */
	public double doubleValue() throws TypeMismatchException {
		if (type_ != INEXACT_NUMERIC_TYPE) {
			throw new TypeMismatchException(
				"Inexact numeric value desired, " +
				typeName(type_) +
				" found"
			);
		}
		return doubleValue_;
	}
	
	/** Return constant true value.
	  */
	public static MsgSelNodeValue trueValue() {
		return trueValue_;
	}

	/** Return constant false value.
	  */
	public static MsgSelNodeValue falseValue() {
		return falseValue_;
	}
	
	/** Return null/undefined value.
	  */
	public static MsgSelNodeValue nullValue() {
		return nullValue_;
	}
	
	/** Return name of given type for reporting errors.
	  */
	public static String typeName(int type) {
		// Unknown codes give "?".
		if (type == EXACT_NUMERIC_TYPE) {
			return "exact numeric";
		} else if (type == BOOLEAN_TYPE) {
			return "boolean";
		} else if (type == STRING_TYPE) {
			return "string";
		} else if (type == INEXACT_NUMERIC_TYPE) {
			return "inexact numeric";
		} else if (type == UNDEFINED_TYPE) {
			return "undefined";
		}
		return "?";
	}

	/** Return type of this instance.
	  */
	public String typeName() {
		return typeName(type_);
	}

	/** Return string representation.
	  */
	public String toString() {
		if (type_ == MsgSelNodeValue.EXACT_NUMERIC_TYPE) {
			return Long.toString(intValue_);
		} else if (type_ == MsgSelNodeValue.BOOLEAN_TYPE) {
			return booleanValue_ ? "true" : "false";
		} else if (type_ == MsgSelNodeValue.STRING_TYPE &&
				stringValue_ == null) {
			return "undefined";
		} else if (type_ == MsgSelNodeValue.STRING_TYPE) {
			return stringValue_;
		} else if (type_ == MsgSelNodeValue.INEXACT_NUMERIC_TYPE) {
			return Double.toString(doubleValue_);
		} else {
			return "?";
		}
	}
	
	private int type_;
	private long intValue_;
	private boolean booleanValue_;
	private String stringValue_;
	private double doubleValue_;

	/**
	 * Shared constants; trueValue, falseValue and nullValue return the same instance on every
	 * call.
	 */
	private static MsgSelNodeValue trueValue_ = new MsgSelNodeValue(true);
	private static MsgSelNodeValue falseValue_ = new MsgSelNodeValue(false);
	private static MsgSelNodeValue nullValue_ = new MsgSelNodeValue();

}
