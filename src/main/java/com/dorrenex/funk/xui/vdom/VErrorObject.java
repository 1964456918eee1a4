/*
 * Wraps a non-virtual literal node as a VObject with no domain, for error reports.
 */
package com.dorrenex.funk.xui.vdom;

import org.w3c.dom.Node;

class VErrorObject extends VObject {

	public VErrorObject(Node literal) {
		super(literal, null);
	}
}
