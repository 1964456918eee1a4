/*
 * After the edit listener's handling, rereads the dialog close value and, when it is 0, adds each
 * dialog item's non-empty value as an escape to the XUIEscapeSequenceTextField object bridged from
 * the text field element given to the constructor.
 */
package com.dorrenex.funk.xui.ui.listeners;

import com.dorrenex.funk.xui.beandom.Bridge;
import com.dorrenex.funk.xui.ui.UI;
import com.dorrenex.funk.xui.ui.XUIEscapeSequenceTextField;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;

public class XUIEscapeSequenceTextFieldListener extends XUIEditListener {

   Element escapeSequenceTextField = null;
   
   public XUIEscapeSequenceTextFieldListener( Element listenerData, Element textField)
   {
      super( listenerData);
      escapeSequenceTextField = textField;
      UI.assertThat( escapeSequenceTextField != null);
   }
   
   public void handleEvent( Event evt) {
      super.handleEvent( evt );
      // This runs even when the superclass stopped the event. With no dialog properties the value
      // is "-1", so nothing is added.
      int closeValue = Integer.parseInt( getDialogCloseValue());
      if ( closeValue == 0)
      {
         NodeList values = getItemsNodeList();
         int size = values.getLength();
         for (int i=0; i<size; i++)   {
            Element item = (Element)values.item(i);
            String newValue = item.getAttribute("value");

            // Empty values are skipped, so an item left blank adds no escape.
            if (!newValue.equals("")) {
               Bridge bridge = getBridge( escapeSequenceTextField);
               XUIEscapeSequenceTextField estf = (XUIEscapeSequenceTextField)bridge.getObject();
               estf.addEscape( newValue); 
            }
         }
      }
   }

}
