/*
 * A Swing arrow button fixed to point south (down).
 */
package com.dorrenex.funk.xui.ui;

import javax.swing.plaf.basic.BasicArrowButton;

public class XUIDownButton extends BasicArrowButton{
	
	public XUIDownButton(){
		super(BasicArrowButton.SOUTH);
	}
	
}
