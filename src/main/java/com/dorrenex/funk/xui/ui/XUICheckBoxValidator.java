package com.dorrenex.funk.xui.ui;

import org.w3c.dom.Element;

public class XUICheckBoxValidator extends XUIValidityObject {

    public XUICheckBoxValidator(Element e) {
        super(e);
    }

    /**
     * Checks to see if element has been initialized
     *
     * @param  Element
     * @return Boolean
     */
    public boolean checkValidity(Element e) {

         // Valid only when Selected is exactly "true". A missing attribute reads as empty and
         // fails.
         String selectedItem = e.getAttribute("Selected");

         if(selectedItem.equals("true") ) {
               return true;
          }
      return false;
    }
}
