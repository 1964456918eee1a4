/*
 * Makes a validity group that is valid when any member is valid, regardless of the passed flag.
 * Its initial validity ORs member results instead of ANDing them.
 */
package com.dorrenex.funk.xui.ui;

import java.util.ArrayList;

public class XUIValidityChoiceGroup extends XUIValidityGroup {

	public void checkAndSetValidity(boolean validity) {

		boolean valid = false;

		ArrayList validityObjects=getValidityObjects();
		for (int i=0,size=validityObjects.size(); i<size; i++) {
			XUIValidityObject validator = (XUIValidityObject) validityObjects.get(i);
			if (validator.isValid()) {
				valid=true;
				break;
			}
		}

		setValid(valid);

	}

	protected void setInitialValidity(boolean valid) {

		setValid(isValid() | valid);

	}

}
