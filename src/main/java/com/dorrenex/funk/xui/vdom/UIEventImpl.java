package com.dorrenex.funk.xui.vdom;

import com.dorrenex.funk.EventImpl;
import org.w3c.dom.events.UIEvent;
import org.w3c.dom.views.AbstractView;

/**
 * Class <code>UIEventImpl</code> is an implementation of the DOM
 * <code>UIEvent</code>, for semantics, see the spec at
 * <code>http://www.w3.org</code>
 */

class UIEventImpl extends EventImpl implements UIEvent {
	/** member */

	private AbstractView view;

	/** member */

	private int detail;

	public AbstractView getView() {
		return view;
	}

	public int getDetail() {
		return detail;
	}

	public void initUIEvent(String type, boolean canBubble,
            boolean cancelable, AbstractView view, int detail) {
		// The base event fields are set through initEvent first; view and detail are stored as
		// given.
		initEvent(type, canBubble, cancelable);
		this.view = view;
		this.detail = detail;
	}
}
