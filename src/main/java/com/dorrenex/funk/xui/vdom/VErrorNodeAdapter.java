/*
 * Adapts error reporting to the virtual DOM. Nodes wrapped in VErrorObject are labelled
 * "unresolved" and unwrapped to their literal node. All other nodes are labelled "resolved".
 * checkNode returns a warning record about any logged node that is not a VObject, and null
 * otherwise.
 */
package com.dorrenex.funk.xui.vdom;

import com.dorroto.logging.Level;
import com.dorroto.logging.LogRecord;
import com.dorrenex.funk.ErrorNodeAdapter;
import com.dorrenex.funk.NodeLogRecord;

import org.w3c.dom.Node;

class VErrorNodeAdapter implements ErrorNodeAdapter {

	private static String NODE_NOT_VIRTUAL_LOG_INFO =
		"NODE_NOT_VIRTUAL_LOG_INFO";

	static final String[] labels = { "unresolved", "resolved" };

	public String[] getLabels() {
		return labels;
	}

	public Node getNode(Node nd) {
		if (nd instanceof VErrorObject)
			return ((VErrorObject) nd).getLiteralNode();
		else
			return nd;
	}

	public String getLabel(Node nd) {
		if (nd instanceof VErrorObject)
			return labels[0];
		else
			return labels[1];
	}

	public boolean printLabel(Node nd) {
		return nd instanceof VErrorObject;
	}

	public LogRecord checkNode(Node nd, Level level) {
		// A VErrorObject is itself a VObject, so a node that is already wrapped yields null.
		if (!(nd instanceof VObject)) {
			NodeLogRecord rec =
				new NodeLogRecord(
					Level.WARNING,
					"Logged node (log level = '"
						+ level.getName()
						+ "') is not virtual.");
			rec.setNode(new VErrorObject(nd));
			rec.setInfo(NODE_NOT_VIRTUAL_LOG_INFO);
			return rec;
		} else {
			return null;
		}
	}
}
