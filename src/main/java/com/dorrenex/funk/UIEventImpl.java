/*
 * UI event that adds a view and an integer detail to the base event; initUIEvent hands type and
 * flags to initEvent, then stores both.
 */
package com.dorrenex.funk;

import org.w3c.dom.events.UIEvent;
import org.w3c.dom.views.AbstractView;

public class UIEventImpl extends EventImpl implements UIEvent {
	public AbstractView getView() {
		return view;
 	}

	public int getDetail() {
		return detail;
	}

	public void initUIEvent(String typeArg, boolean canBubbleArg,
													boolean cancelableArg, AbstractView viewArg,
													int detailArg) {
		initEvent(typeArg, canBubbleArg, cancelableArg);

		view = viewArg;
		detail = detailArg;
	}

	private AbstractView view;
	private int detail;
}
