/*
 * Parse-tree leaf that reads its named property when evaluated. A missing property (null) becomes
 * the shared undefined value. Any other object is wrapped by its Java type, and that wrapping may
 * throw TypeMismatchException.
 */
package ch.ralleren.jms.selector;

public class MsgSelFieldNode extends MsgSelNode {
	
	MsgSelFieldNode(String fieldName) {
		fieldName_ = fieldName;
	}

	public String toString() {
		return "FIELD " + fieldName_;
	}
	
	public MsgSelNodeValue evaluate(MsgSelProperties properties)
			throws MessageSelectorException {
		Object o = properties.getObjectProperty(fieldName_);
		if (o == null) {
			return MsgSelNodeValue.nullValue();
		} else {
			return new MsgSelNodeValue(o);
		}
	}
	
	String fieldName_;

}
