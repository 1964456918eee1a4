/*
 * Treats a password-field model element as valid only when its Text attribute is non-empty; a
 * missing attribute also fails, since DOM getAttribute then returns an empty string.
 */
package com.dorrenex.funk.xui.ui;

import org.w3c.dom.Element;

public class XUIPasswordFieldValidator extends XUIValidityObject {
    public XUIPasswordFieldValidator(Element model) {
        super(model);
    }

    public boolean checkValidity(Element model) {
        String value = model.getAttribute("Text");
        if(value.equals("")) return false;
        return true;
    }
}
