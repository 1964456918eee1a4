/*
 * Serves as the base for validators attached to a DOM element. On each listened event it re-runs
 * checkValidity on the event target. When the result changes, it stores the result and tells the
 * parent group to recompute. setParent must be called before the first event that changes
 * validity, because handleEvent calls the parent directly.
 */
package com.dorrenex.funk.xui.ui;

import com.dorrenex.funk.xui.XUI;

import org.w3c.dom.Element;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public abstract class XUIValidityObject implements EventListener {

	private boolean valid = false;
	private Element element;
	private XUIValidityGroup parent;

	public XUIValidityObject(Element element) {
		this(element,true);
	}

	public XUIValidityObject(Element element,boolean checkValidityAlways) {

		super();

		XUI.getChildElement(element, "properties");
		this.element=element;

		EventTarget target = (EventTarget) this.element;
		// True re-checks on every attribute modification of the element, while false re-checks
		// only when it loses focus.
		if (checkValidityAlways)
			target.addEventListener("DOMAttrModified", this, false);
		else
			target.addEventListener("DOMFocusOut", this, false);

	}
	
	public Element getElement() {
		return element;
	}

	public void setParent(XUIValidityGroup parent) {

		this.parent = parent;

	}

	public void handleEvent(Event evt) {

		boolean validity = checkValidity((Element) evt.getTarget());
		// An unchanged result stops here, so the parent recomputes only on transitions between
		// valid and invalid.
		if (validity == isValid())
			return;

		setValid(validity);
		parent.checkAndSetValidity(validity);

	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public boolean isValid() {
		return valid;
	}

	public abstract boolean checkValidity(Element element);

}
