package com.dorrenex.funk.xui.ui;

import java.awt.Component;

/**
 * A size group that always adds its components with the argument 2.
 */
public class XUIHorizontalSizeGroup
	extends XUISizeGroup {

	public XUIHorizontalSizeGroup() {
		super();
	}

	public void add(Component component) {
		super.add(component, 2);
	}

}
