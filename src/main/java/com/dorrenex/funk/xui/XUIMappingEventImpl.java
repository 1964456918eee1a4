/*
 * Implements the mapping event by storing both values next to the base event's type and flags; the
 * getters return null until initXUIMappingEvent runs.
 */
package com.dorrenex.funk.xui;

import com.dorrenex.funk.EventImpl;

class XUIMappingEventImpl extends EventImpl implements XUIMappingEvent {

	private String prevValue;
	private String newValue;
	
	public String getPrevValue() {
		return this.prevValue;
	}

	public String getNewValue() {
		return this.newValue;
	}
	
	public void initXUIMappingEvent(String eventTypeArg, boolean canBubbleArg, boolean cancelableArg, String prevValue,
			String newValue) {
		this.initEvent(eventTypeArg, canBubbleArg, cancelableArg);
		this.prevValue = prevValue;
		this.newValue = newValue;
	}
}
