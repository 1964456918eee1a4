/*
 * A list element is valid only when its "SelectedValue" attribute is non-empty, so a missing
 * attribute counts as invalid.
 */
package com.dorrenex.funk.xui.ui;

import org.w3c.dom.Element;

public class XUIListValidator extends XUIValidityObject {
	public XUIListValidator(Element element) {
		super(element);
	}

	public boolean checkValidity(Element element) {
		String selectedValue = element.getAttribute("SelectedValue");

		if (selectedValue.equals("")) {
			return false;
		}

		return true;
	}
}
