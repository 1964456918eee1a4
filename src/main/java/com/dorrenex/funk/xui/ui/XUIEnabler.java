package com.dorrenex.funk.xui.ui;

import com.dorrenex.funk.xui.beandom.Bridge;
import com.dorrenex.funk.xui.beandom.Bridgeable;

import org.w3c.dom.Element;

/**
 * This simple class sets the Enabled attribute of its element to true or
 * false when you set the Source to true or false, respectively.
 */
public class XUIEnabler implements Bridgeable{
	
	private Element element;
	
	public void setBridge(Bridge bridge){
		element = bridge.getDOMElement();
	
	}
	
	public void setSource(boolean flag){
		// setBridge must run first; otherwise element is null and this throws
		// NullPointerException.
		element.setAttribute("Enabled", flag ? "true" : "false");
	}
}
