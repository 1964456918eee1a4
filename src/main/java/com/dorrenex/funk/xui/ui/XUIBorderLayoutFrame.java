/*
 * Offers a frame whose content pane uses a border layout and, once construction is done, accepts
 * children only through the five edge setters. Each setter opens a one-shot permit that addImpl
 * consumes.
 */
package com.dorrenex.funk.xui.ui;

import java.awt.BorderLayout;
import java.awt.Component;

public class XUIBorderLayoutFrame extends XUIFrame {
	private boolean allowAdd=false;
	public XUIBorderLayoutFrame() {
		getContentPane().setLayout(new BorderLayout());
	}
	public void setEast(Component component) {
		allowAdd=true;
		add(component,BorderLayout.EAST);
	}
	public void setWest(Component component) {
		allowAdd=true;
		add(component,BorderLayout.WEST);
	}
	public void setSouth(Component component) {
		allowAdd=true;
		add(component,BorderLayout.SOUTH);
	}
	public void setNorth(Component component) {
		allowAdd=true;
		add(component,BorderLayout.NORTH);
	}
	public void setCenter(Component component) {
		allowAdd=true;
		add(component,BorderLayout.CENTER);
	}
	/**
	 * Until isConstructed() reports true, any add passes through. After that, an add without a
	 * preceding setter throws, and a permitted add clears the permit so the next plain add fails
	 * again.
	 */
	protected void addImpl(Component component,Object constraints,int index) {
		if(!isConstructed()) {
			super.addImpl(component,constraints,index);
		} else {
			if(!allowAdd) {
				throw new RuntimeException("Can't add a child to XUIBorderLayoutFrame. Use one of the set methods instead");
			} else {
				super.addImpl(component,constraints,index);
				allowAdd=false;
			}
		}
	}

	// the get methods for the border edges are not implemented and return null
	public Component getEast() {return null;}
	public Component getWest() {return null;}
	public Component getSouth() {return null;}
	public Component getNorth() {return null;}
	public Component getCenter() {return null;}
}
