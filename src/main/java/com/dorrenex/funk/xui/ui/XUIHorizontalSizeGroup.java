package com.dorrenex.funk.xui.ui;

import java.awt.Component;

import matthew.awt.StrutLayout;

/**
 * A size group that always adds its components with the StrutLayout mode VERTICAL (2), so they
 * share their height.
 */
public class XUIHorizontalSizeGroup
	extends XUISizeGroup {

	public XUIHorizontalSizeGroup() {
		super();
	}

	public void add(Component component) {
		super.add(component, StrutLayout.VERTICAL);
	}

}
