/*
 * Moves the selected row or list entry one place up or down on each handled event, defaulting to
 * down. The constructor requires a selection, so the table base handler shows an error and stops
 * when nothing is selected.
 */
package com.dorrenex.funk.xui.ui.listeners;

import org.w3c.dom.Element;
import org.w3c.dom.events.Event;

public class XUIUpDownListener extends XUITableListener {
	private boolean down = true;

	public XUIUpDownListener(Element listenerData, Element table) {
		super(listenerData, table);
		setForceSelectedIndex(true);
		String direction = listenerData.getAttribute("direction");
		// Any non-empty value other than "down" means up.
		if( !"".equals( direction ) ) down = direction.equals("down");
	}
        
	public void handleEvent(Event evt) {
		super.handleEvent(evt);
		// stopped, e.g. after the base handler has told that no row is selected
		if (isStopEvent())
			return;
		if (applyListener()) {
			upDown(down);
		}
	}

	/**
	 * Always applies the listener.
	 */
	public boolean applyListener() {
		return true;
	}

	public boolean isDown() {
		return down;
	}

	public boolean isUp() {
		return !down;
	}

	public void setDown(boolean pressed) {
		down = pressed;
	}
    
	public void setUp(boolean pressed) {
		down = !pressed;
	}
}
