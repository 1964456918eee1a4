/*
 * Validates a text field element, valid only when its properties' Text attribute is non-empty. It
 * fetches the field's XUITextField through the element's bridge.
 */
package com.dorrenex.funk.xui.ui;

import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.beandom.Bridge;

import org.w3c.dom.Element;

public class XUITextFieldValidator extends XUIValidityObject {

	private XUITextField textField;

	public XUITextFieldValidator(Element element) {

		super(element);

		XUI xui = XUI.getXUI(element);
		Bridge bridge = Bridge.getOrCreateBridge(element,xui);
		textField = (XUITextField)bridge.getObject();

	}

	/**
	 * @see com.dorrenex.funk.xui.ui.XUIValidityObject#checkValidity(Element)
	 */
	public boolean checkValidity(Element element) {

		String text = element.getAttribute("Text");
		// A DOM getAttribute call returns "" for a missing attribute, so a missing Text also
		// counts as invalid.
		if (text.equals(""))
			return false;

		if (textField != null && textField.isModifying())
			return true;
			
		return true;

	}

}
