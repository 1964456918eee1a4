/*
 * Contract for panels that expose the model element they display.
 */
package com.dorrenex.funk.xui.ui;

import org.w3c.dom.Element;

public interface XUIModelPanel {
	public Element getModel();
}
