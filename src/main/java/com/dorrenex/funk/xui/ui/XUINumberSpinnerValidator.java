/*
 * Judges a spinner's Value attribute valid only when, with commas removed, it parses as an int
 * greater than zero: "1,000" passes, while "0", "-5", empty or non-numeric text fails.
 */
package com.dorrenex.funk.xui.ui;

import org.w3c.dom.Element;

public class XUINumberSpinnerValidator extends XUIValidityObject {
    public XUINumberSpinnerValidator(Element element) {
        super(element);
    }

    public boolean checkValidity(Element element) {
        String value = element.getAttribute( "Value");
        int val = 0;
        try {
            value = value.replaceAll(",","");
            val = Integer.parseInt(  value);
        } catch (Exception ex) {
            return false;
        }
        if ( val > 0)
            return true;

        return false;
    }
}
