package com.dorrenex.funk.xui.ui;

import org.w3c.dom.Element;

public class XUIButtonValidator extends XUIValidityObject {

    public XUIButtonValidator(Element e) {
        super(e);
    }

    /**
     * Checks to see if element has been initialized
     *
     * @param  Element
     * @return Boolean
     */
    public boolean checkValidity(Element e) {

         // Valid only when Enabled is exactly "true". The comparison is case-sensitive, and a
         // missing attribute reads as empty and fails.
         String enabled = e.getAttribute("Enabled");

         if(enabled.equals("true") ) {
              return true;
          }
      return false;
    }

}
