package com.dorroto.util;

import com.dorrenex.funk.xui.beandom.Bridge;
import com.dorrenex.funk.xui.beandom.Bridgeable;

import org.w3c.dom.Element;

/**
 * Example Boolean And gate.
 */

public class And implements Bridgeable {

	/**
	 * Must run before a setter changes a value, since computeResult reads the element.
	 */
	public void setBridge(Bridge bridge) {
		element = bridge.getDOMElement();
	}

	private boolean left = false;
	private boolean right = false;
	private Element element;

	/**
	 * Mutator to set the "Left" property.
	 * @param val the new value
	 */

	public void setLeft(boolean val) {
		// Recomputes only on a real change, so setting the same value writes nothing.
		if (left != val) {
			left = val;
			computeResult();
		}
	}

	/**
	 * Accessor for the "Left" property.
	 *
	 * @return the property's value
	 */

	public boolean isLeft() {
		return left;
	}

	/**
	 * Mutator to set the "Right" property.
	 * @param val the new value
	 */

	public void setRight(boolean val) {
		if (right != val) {
			right = val;
			computeResult();
		}
	}

	/**
	 * Accessor for the "Right" property.
	 *
	 * @return the property's value
	 */

	public boolean isRight() {
		return right;
	}

	/**
	 * Writes only when the element already has a Result attribute; otherwise the gate leaves the
	 * element untouched.
	 */
	public void computeResult() {
		if (element.hasAttribute("Result")) {
			element.setAttribute("Result", (left && right) ? "true" : "false");
		}
	}
}
