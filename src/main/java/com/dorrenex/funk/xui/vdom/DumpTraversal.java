/*
 * Writes an indented outline of a DOM subtree to a Writer, one line per visited node, indented two
 * spaces per level. DOMTreeTraversal calls back into visitNode for each node. The traverse
 * override keeps the depth count in step with recursion. Text nodes are left out unless dumpText
 * is set, and children of attribute nodes are never entered. Write failures are reported, not
 * thrown.
 */
package com.dorrenex.funk.xui.vdom;

import java.io.IOException;
import java.io.Writer;

import org.w3c.dom.Node;

final
class DumpTraversal extends DOMTreeTraversal {
    private Writer writer;
    private int depth;
    private boolean dumpText;

    DumpTraversal(Writer writer) {
	this(writer, false);
    }

    DumpTraversal(Writer writer, boolean dumpText) {
	this.writer = writer;
	// Starts at -1 so the first traverse call raises it to 0 and the root is printed without
	// indentation.
	this.depth = -1;
        this.dumpText = dumpText;
    }

    void dump(Node node) {
	traverse(node);
	try {
	    writer.flush();
	} catch (IOException ex) {
	    VDom.printTodoErrors(ex);
	}
    }

    public void traverse(Node node) {
	depth++;
	try {
	    super.traverse(node);
	} finally {
	    // Restores the depth even when a visit throws, so later lines stay aligned.
	    depth--;
	}
    }

    public boolean visitNode(Node node) {
	int i;
	int localDepth;

	Writer out;
	try {
	    out = writer;
            // Skips the line, but returning true still lets the traversal continue past the text
            // node.
            if (!dumpText && node.getNodeType() == Node.TEXT_NODE)
                return true;
	    localDepth = depth;
	    for (i = 0; i < localDepth; i++) {
		out.write("  ");
	    }
	    out.write("* ");
	    // VObject nodes describe themselves; all other nodes print as "[type:name]".
	    if (node instanceof VObject) {
		out.write(node.toString());
	    } else {
		out.write("[" + VDom.getNodeTypeName(node.getNodeType()) + ":" +
		    VDom.getNodeName(node) + "]");
	    }
	    out.write(System.getProperty("line.separator"));
	} catch (IOException ex) {
	    VDom.printTodoErrors(ex);
	}

	// Ignore attribute nodes, ever.
	return node.getNodeType() == Node.ATTRIBUTE_NODE ? false : true;
    }
}
