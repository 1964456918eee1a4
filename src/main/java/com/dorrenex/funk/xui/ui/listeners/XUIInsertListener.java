/*
 * Inserts a table row built from the dialog items. When a dialog exists it is opened first, and
 * the insert is abandoned unless it closes with value 0. After a successful insert with a brief
 * model, a model default is cloned, the listed attributes are copied from the new row, the model's
 * value is set to the row id, and the clone becomes the model's data child before the model data
 * is put. Without a dialog the items are re-initialised afterwards when clearing is requested.
 */
package com.dorrenex.funk.xui.ui.listeners;

import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.ui.XUIModelDefault;

import java.util.HashMap;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;

/**
 * Inserts a row built from the dialog items into a table and, if a
 * brief model is configured, writes the inserted row into that model.
*/
public class XUIInsertListener extends XUITableListener {

   /**
    * Set only when the briefModel attribute is non-empty; briefModel and modelDefaultPath are
    * assigned only in that case.
    */
   private boolean useBriefModel = false;
   private Element briefModel;
   private NodeList items;
   private boolean clearItemsAfterInsertion;
   private String modelDefaultPath;

   public XUIInsertListener(Element listenerData, Element table) {
      // By default the items are cleared after each insertion.
      this(listenerData, table, true);
   }

   public XUIInsertListener(Element listenerData, Element table, boolean clearItemsAfterInsertion) {
      super(listenerData, table);
      this.clearItemsAfterInsertion = clearItemsAfterInsertion;
      String briefModelName = listenerData.getAttribute("briefModel");
      if (!"".equals(briefModelName)) {
         useBriefModel = true;
         briefModel = lookupModel(briefModelName, listenerData);
         modelDefaultPath = listenerData.getAttribute("modelDefaultPath");
      }
   }

   public void handleEvent(Event evt) {
      if (!checkTarget(evt)) {
         return;
      }
      super.handleEvent(evt);
      if (isStopEvent())
         return;
      if (applyListener()) {
         if (isDialogExist()) {            
            // Stored in the field because insert() builds the row object from it.
            items = getItemsNodeList();
            if (items==null)
               return;
            initItems();
            openDialog();   
            if (cancelEvent(getDialogCloseValue())) {            
               setStopEvent(true);            
               return;            
            }
         }
         else
            items = getItemsNodeList();
         // insert returns -1 when constructObject yields null or insertRow itself returns -1.
         int insertVal = insert();
         if (insertVal!=-1) {
            if (useBriefModel) {
               Element model = getModel();
               XUIModelDefault modelDefault = new XUIModelDefault(model);
               Element newElement = modelDefault.getModelDefaultByPath(modelDefaultPath);

               // A deep clone leaves the default template in the model untouched.
               newElement = (Element)newElement.cloneNode(true);
               // The "attributes" value is split on commas and each token trimmed; for "id, name",
               // id and name are copied from the inserted row.
               StringTokenizer st = new StringTokenizer(briefModel.getAttribute("attributes"), ",");
               new HashMap();
               while (st.hasMoreElements()) {
                  String attribute = st.nextToken().trim();
                  newElement.setAttribute(attribute, getRow().getAttribute(attribute));
               }
               model.setAttribute("value", getRow().getAttribute("id"));
               Element data = XUI.getChildElement(model, "data");
               // The first data child is replaced by the new element, or the element is appended
               // when data is empty.
               Element oldChild = (Element)data.getFirstChild();
               getXUI().setModelValid(model, true);
               if (oldChild==null) {
                  data.appendChild(newElement);
               }
               else {
                  data.replaceChild(newElement, oldChild);
               }
               
               // Exceptions from putModelData are only printed, so handling continues to the item
               // clearing.
               try {
                  getXUI().putModelData(getModel());
               }
               catch (Exception e) {
                  e.printStackTrace();
               }
            }
            // initItems does nothing unless isInitItems is true, so the flag is switched on just
            // for this call and switched off again afterwards.
            if (!isDialogExist() && clearItemsAfterInsertion) {
               setInitItems(true);
               initSomeItems();
               setInitItems(false);
            }
         }
      }
   }

   protected void initSomeItems() {
      initItems();
   }
   
   public int insert() {
      Object obj = constructObject(items);
      int insertVal=-1;
      if  (obj!=null)
         insertVal = insertRow(obj);
      return insertVal;
   }


   /**
    * Unlike the edit listener, a non-numeric close value counts as -1 and cancels, and the caller
    * sets the stop flag itself.
    */
   public boolean cancelEvent(String closeValue) {
      int valueSelected=-1;
      try {
         valueSelected=Integer.parseInt(closeValue);
      } catch ( NumberFormatException e) {
         valueSelected = -1;
      }
      if (valueSelected!=0 &&
          valueSelected!=0) {
         return true;
      }
      return false;
   }
}
