package com.dorrenex.funk.xui.ui;

import org.w3c.dom.Element;

/**
 * This class implements a special validity object for grouped components.
 */
public class XUIGroupValidator extends XUIValidityObject {

	/**
	 * Validator class for groups of components.
	 */
	public XUIGroupValidator(Element element) {
		super(element);
	}

	/**
	 * The group is valid only when the Valid attribute is exactly "true". A missing attribute
	 * reads as "", which is invalid.
	 */
	public boolean checkValidity(Element rootElement) {
		String valid = rootElement.getAttribute("Valid");
		if (valid.equals("true")) {
			return true;
		} else {
			return false;
		}
	}

}
