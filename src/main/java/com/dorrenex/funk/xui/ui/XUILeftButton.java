/*
 * Basic arrow button that always points west (left).
 */
package com.dorrenex.funk.xui.ui;

import javax.swing.plaf.basic.BasicArrowButton;

public class XUILeftButton extends BasicArrowButton {

	public XUILeftButton() {
		super(WEST);
	}
}
