/*
 * Parse-tree leaf that holds a fixed value and returns it from evaluate, whatever properties are
 * passed. The shared true and false leaves are built once, when the class loads, and are handed
 * out by trueNode and falseNode.
 */
package ch.ralleren.jms.selector;

public class MsgSelConstNode extends MsgSelNode {
	
	MsgSelConstNode(MsgSelNodeValue value) {
			value_ = value;
	}
	
	public MsgSelNodeValue evaluate(MsgSelProperties properties)
			throws MessageSelectorException {
		return value_;
	}
	
	public String toString() {
		return value_.toString();
	}
	
	public static MsgSelConstNode trueNode() {
		return trueNode_;
	}
	
	public static MsgSelConstNode falseNode() {
		return falseNode_;
	}

	private static MsgSelConstNode trueNode_ =
		new MsgSelConstNode(MsgSelNodeValue.trueValue());
	private static MsgSelConstNode falseNode_ =
		new MsgSelConstNode(MsgSelNodeValue.falseValue());
	
	private MsgSelNodeValue value_;

}
