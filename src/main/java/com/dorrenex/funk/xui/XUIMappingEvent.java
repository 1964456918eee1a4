/*
 * DOM event that carries a mapping's previous and new string values.
 */
package com.dorrenex.funk.xui;

import org.w3c.dom.events.Event;

public interface XUIMappingEvent extends Event {

	String getPrevValue();
	
	String getNewValue();
	
	void initXUIMappingEvent(String eventTypeArg, boolean canBubbleArg, boolean cancelableArg, String prevValue, String newValue);
}
