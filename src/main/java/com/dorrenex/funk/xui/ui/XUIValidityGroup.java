/*
 * Gathers validators for form controls and mirrors their combined result into the "Valid"
 * attribute of the properties child of its bridge element. setBridge must run before add or
 * setValid, because both write to that properties element. add resolves an element through its
 * Indirection bridge, picks a validator by the target's node name suffix, checks the target's
 * current validity and folds the result into the group. Validators call checkAndSetValidity back
 * when their own result changes.
 */
package com.dorrenex.funk.xui.ui;

import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.beandom.Bridge;
import com.dorrenex.funk.xui.beandom.Bridgeable;
import com.dorrenex.funk.xui.beandom.bridges.Indirection;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class XUIValidityGroup implements Bridgeable {

	/**
	 * The first member sets the group result outright. Later members are combined through
	 * setInitialValidity, because ANDing into the starting false would leave the group invalid
	 * forever.
	 */
	private boolean firstComponent = true;
	private boolean valid = false;
	private ArrayList validityObjects = new ArrayList();
	private Element propertiesElement;

	/**
	 * @see com.dorrenex.funk.xui.beandom.Bridgeable#setBridge(Bridge)
	 */
	public void setBridge(Bridge b) {

		UI.assertThat(b != null);

		propertiesElement = XUI.getChildElement(b.getDOMElement(), "properties");
		propertiesElement.setAttribute("Valid", valid+"");

	}

	public void add(Element element) {
		
		XUI xui = XUI.getXUI(element);
		Indirection b = (Indirection) Bridge.getOrCreateBridge(element, xui);
		Element targetElement = b.getTargetDOMElement();

		String name = targetElement.getNodeName();

		XUIValidityObject validator = null;

		// Order matters because names are matched by suffix. "IPTextField" also ends with
		// "TextField", and "RadioButton" also ends with "Button", so the more specific checks come
		// first.
		if (name.endsWith("IPTextField")) {
			validator = new XUIIPTextFieldValidator(targetElement,false);
		} else if (name.endsWith("TextField")) {
			validator = new XUITextFieldValidator(targetElement);
		} else if (name.endsWith("PasswordField")) {
			validator = new XUIPasswordFieldValidator(targetElement);
		} else if (name.endsWith("ComboBox")) {
			validator = new XUIComboBoxValidator(targetElement);
		} else if (name.endsWith("CheckBox") || name.endsWith("RadioButton")) {
			validator = new XUICheckBoxValidator(targetElement);
		} else if (name.endsWith("NumberSpinner")) {
			validator = new XUINumberSpinnerValidator(targetElement);
		} else if (name.endsWith("List")) {
			validator = new XUIListValidator(targetElement);
		} else if (name.endsWith("Button")) {
			validator = new XUIButtonValidator(targetElement);
		} else {
			validator = new XUIGroupValidator(targetElement);
		}

		validityObjects.add(validator);
		validator.setParent(this);

		Element properties = XUI.getChildElement(targetElement, "properties");
		// The initial check reads the target's properties child, the same element a DOM validator
		// receives.
		boolean isValid = validator.checkValidity(properties);
		validator.setValid(isValid);

		if (firstComponent) {
			firstComponent = false;
			setValid(isValid);
		} else
			setInitialValidity(isValid);

	}

	protected void setInitialValidity(boolean valid) {

		setValid(this.valid & valid);

	}

	public void add(int index, Element element) {

		String name = element.getNodeName();

		// Only text field names are registered here, on the element as given, with no bridge
		// lookup or initial validity check. Other names add nothing.
		if (name.endsWith("TextField")) {
			XUITextFieldValidator validator = new XUITextFieldValidator(element);
			validityObjects.add(validator);
			validator.setParent(this);
		}

	}

	public void remove(Element element) {

		int index = indexOf(element);
		// add stores validators under the bridge's target element, so a miss on the element as
		// given is retried with its Indirection target.
		if (index == -1) {
			Bridge b = Bridge.getOrCreateBridge(element, XUI.getXUI(element));
			if (b instanceof Indirection)
				index = indexOf(((Indirection) b).getTargetDOMElement());
		}
		if (index != -1)
			validityObjects.remove(index);

	}

	public int indexOf(Element element) {

		for (int i = 0, size = validityObjects.size(); i < size; i++) {
			XUIValidityObject validityObject = (XUIValidityObject) validityObjects.get(i);
			// Matching is by object identity, not by DOM equality.
			if (element == validityObject.getElement())
				return i;
		}

		return -1;

	}

	public void setValid(boolean valid) {

		this.valid = valid;
		propertiesElement.setAttribute("Valid", valid+"");

	}

	public boolean isValid() {

		return valid;

	}

	public void checkAndSetValidity(boolean validity) {

		boolean valid = true;

		// A false argument forces the group invalid. Otherwise every member must be valid, and an
		// empty group counts as valid.
		if (validity) {
			for (int i = 0, size = validityObjects.size(); i < size; i++) {
				XUIValidityObject validator = (XUIValidityObject) validityObjects.get(i);
				if (!validator.isValid()) {
					valid = false;
					break;
				}
			}
		} else
			valid = false;

		setValid(valid);

	}
	public ArrayList getValidityObjects() {
		return validityObjects;
	}
}
