/*
 * Base of the selector parse tree, whose subclasses supply evaluate against a property source and
 * toString. print writes each node on one line, indented two spaces per level.
 */
package ch.ralleren.jms.selector;

public abstract class MsgSelNode {
	
	public abstract MsgSelNodeValue evaluate(MsgSelProperties properties)
		throws MessageSelectorException;
		
	public void print() {
		print(0);
	}
	
	public void print(int indentLevel) {
		StringBuffer indent = new StringBuffer();
		for (int i = indentLevel; i > 0; i--) {
			indent.append("  ");
		}
		System.out.println(indent + toString());
		printChildren(indentLevel + 1);
	}
	
	public void printChildren(int indentLevel) {
	}
	
	public abstract String toString();
	
}
