/*
 * Handles an event by opening the configured dialog with its items filled from their sources. If
 * the dialog closes with value 0, it copies each item's edited value back into its source
 * attribute and writes the model data when isCommit and isModified both hold. The steps run in
 * order: resolve the mapping, load the dialog, initialise the items, open the dialog, check the
 * close value, apply the edit, then commit.
 */
package com.dorrenex.funk.xui.ui.listeners;

import com.dorroto.logging.Level;
import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.XUIPath;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;

public class XUIEditListener extends XUIDialogListener {

   private Element mapping;
   private String mappingStr;
   private String modelStr;
   
   public XUIEditListener(Element listenerData) {
      super(listenerData);
      // The superclass constructor reads close from the "close" attribute; this listener forces it
      // off regardless.
      setClose(false);
      mappingStr = listenerData.getAttribute("mapping");
      // For a model named "orders" this gives "model('orders')", the prefix of the query built in
      // replaceModelDataChild.
      modelStr = "model('"+getModelName()+"')";
   }

   public void handleEvent(Event evt) {
      if (!checkTarget(evt)) {
         return;
      }
      super.handleEvent(evt);
      if (isStopEvent())
         return;
   
      if (applyListener()) {
         if (!mappingStr.equals(""))
            mapping = XUI.getMapping(getTarget(), mappingStr);
         if (!isDialogExist())
            return;
         initItems();
         openDialog();
         // openDialog first stores "close" (-1), so only a button such as "OK" (mapped to "0")
         // lets the edit go ahead; "Cancel" gives "2" and stops and closes the dialog.
         if (cancelEvent(getDialogCloseValue())) {
            setStopEvent(true);
            closeDialog();
            return;
         }
         edit();
         if (isCommit() && isModified())
            putModelData();
      }
   }

   public void edit() {
      NodeList items = getItemsNodeList();
      if (items!=null) {
         int size = items.getLength();
         for (int i=0; i<size; i++) {
            Element item = (Element)items.item(i);
            editSomeItems(item);
         }
      }            
   }
   
   protected void editSomeItems(Element item) {
      // Example: source "a" and an edited value "b" make source "b"; an unchanged item is left
      // alone.
      String newValue = item.getAttribute("value");
      String oldValue = item.getAttribute("source");
      if (!newValue.equals(oldValue)) {
         item.setAttribute("source", newValue);
      }
   }


   public boolean cancelEvent(String closeValue) {
      // A close value that is not numeric, such as unmapped button text, makes parseInt throw
      // NumberFormatException.
      int valueSelected=Integer.parseInt(closeValue);
      if (valueSelected!=0 &&
          valueSelected!=0) {
         setStopEvent(true);
         return true;
      }
      return false;
   }


   public boolean replaceModelDataChild() {
      Element child = null;
      // With "to" set to "row", the query becomes "model('orders')/row"; a failed lookup passes
      // null to the superclass.
      String query = modelStr+"/"+mapping.getAttribute("to");
      try {
         child = (Element)XUIPath.getNode(getModel(), query);
      }
      catch (Exception e) {
         child = null;
         getXUI().logn(Level.SEVERE, 
                       "Exception caught while selecting "+
                       "node", e, getTarget(), "SELECT_NODE_FAILURE_LOG_INFO");
      }
      return super.replaceModelDataChild(child);
   }
}
