/*
 * Mirrors the selected tab index into the SelectedIndex attribute of the "properties" child of the
 * bridged DOM element.
 */
package com.dorrenex.funk.xui.ui;

import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.beandom.Bridge;
import com.dorrenex.funk.xui.beandom.Bridgeable;

import javax.swing.JTabbedPane;

import org.w3c.dom.Element;

public class XUITabbedPane extends JTabbedPane implements Bridgeable {


	private Element properties;
	/**
	 * Resets the stored index to -1. This must run before setSelectedIndex, which writes to
	 * properties.
	 */
	public void setBridge(Bridge bridge) {
		Element element = bridge.getDOMElement();
		properties = XUI.getChildElement(element, "properties");
		properties.setAttribute("SelectedIndex",""+-1);
		
	}

	public void setSelectedIndex(int SelectedIndex) {
		properties.setAttribute("SelectedIndex",""+SelectedIndex);
		super.setSelectedIndex(SelectedIndex);
	}

}   // END CLASS XUITabbedPane.java
