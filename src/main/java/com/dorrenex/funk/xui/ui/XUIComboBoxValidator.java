package com.dorrenex.funk.xui.ui;

import org.w3c.dom.Element;

public class XUIComboBoxValidator extends XUIValidityObject {

    public XUIComboBoxValidator(Element e) {
        super(e);
    }

    /**
     * Checks to see if element has been initialized
     *
     * @param  Element
     * @return Boolean
     */
    public boolean checkValidity(Element e) {
         // Valid whenever SelectedItem is non-empty. A missing attribute reads as empty and fails.
         String selectedItem = e.getAttribute("SelectedItem");
         if (selectedItem.equals("")) {
              return false;
          }
      return true;
    }
}
