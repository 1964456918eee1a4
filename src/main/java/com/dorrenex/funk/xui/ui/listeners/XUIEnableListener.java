package com.dorrenex.funk.xui.ui.listeners;

import com.dorrenex.funk.xui.XUI;

import org.w3c.dom.Element;
import org.w3c.dom.events.Event;

/**
 * Enables or disables a component depending on a specified property
 * of the listener's target.
*/
public class XUIEnableListener extends XUIListener {

   private boolean negate = false;
   private Element elementProperties;
   private String property = "Enabled";
   private String targetProperty = "Enabled";

   /**
    * Without listener data, property and targetProperty both stay "Enabled" and negate stays
    * false.
    */
   public XUIEnableListener(Element elementToEnable) {
      elementProperties = XUI.getChildElement(elementToEnable, "properties");
   }
   
   /**
    * Reads the <code>negate</code>, <code>property</code> and
    * <code>targetProperty</code> attributes of the listener element.
    */
   public XUIEnableListener(Element listenerData, Element elementToEnable) {
      super(listenerData);
      String n = listenerData.getAttribute("negate");
      negate = n.equals("true");
      // Like targetProperty, property keeps its default "Enabled" when the attribute is absent.
      String p = listenerData.getAttribute("property");
      if (!p.equals(""))
         property = p;
      String tp = listenerData.getAttribute("targetProperty");
      if (!tp.equals(""))
         targetProperty = tp;
      elementProperties = XUI.getChildElement(elementToEnable, "properties");
   }

   /**
    * Writes whether the target is enabled (inverted if negate is set)
    * to the target property of the element to enable.
    */
   public void handleEvent(Event evt) {
      if (!checkTarget(evt)) {
         return;
      }
      super.handleEvent(evt);
      if (applyListener()) {
         /* write the enabled state to the target property of the
          * element to be enabled.
          */
         String enabledStr;
         if (negate) 
            enabledStr = (isTargetEnabled() ? "false" : "true");
         else 
            enabledStr = (isTargetEnabled() ? "true" : "false");
         // The property is written only when its value differs, so an unchanged state causes no
         // attribute change.
         if (!enabledStr.equals(elementProperties.getAttribute(targetProperty)))
            elementProperties.setAttribute(targetProperty, enabledStr);         
      }
   }

   /*
    * If getTargetProperties() returns null then use getTarget. A target
    * whose Enabled attribute is false is not enabled. Otherwise Text and
    * SelectedItem must be non-empty, SelectedIndex must not be -1 and any
    * other property must be "true".
    *
    * Checks to see if the target of the Enable listener is enabled.
    *
    *  @return True if the target of the Enable listener is enabled
    */
   public boolean isTargetEnabled() {
      
      Element targetProperties = getTargetProperties();
      if (targetProperties==null) {
         targetProperties = getTarget();
      }

      // A target explicitly marked disabled is never enabled, whatever property is checked. An
      // absent Enabled attribute does not disable it.
      if ("false".equals(targetProperties.getAttribute("Enabled"))) {
         return false;
      }

      String attributeValue = targetProperties.getAttribute(property);
      
      // Text and SelectedItem count as enabled when they hold any non-empty value.
      if (property.equals("Text")
            || property.equals("SelectedItem")) {
         if (attributeValue.equals("") || attributeValue.length()==0) {
            return false;
         }
      }
      else if (property.equals("SelectedIndex")) {
         // Any other SelectedIndex value, including an empty one, counts as enabled.
         if (attributeValue.equals("-1"))
            return false;
      }
      else if (!attributeValue.equals("true")) {
         return false;
      }
      return true;

   }

   /**
    * set the property to enable.
    *
    * @param targetProperty The property to enable
    */
   public void setTargetProperty(String targetProperty) {
      this.targetProperty = targetProperty;
   }

   /**
    * get the property to enable.
    *
    * @return The property of the target which is used to enable or disable a target component
    */
   public String getTargetProperty() {
      return targetProperty;
   }

   /**
    * Sets the property of the target of the listener to be checked so the
    * enabled property of the target component can be set appropriately.
    *
    * @param property The property of the target to check
    */
   public void setProperty(String property) {
      this.property = property;
   }

   /**
    * get the property of the target component to check.
    *
    * @return The property of the target that will be checked
    */
   public String getProperty() {
      return property;
   }

   /**
    * Get the properties of the element for which this is a listener
    *
    * @return The properties of this element
    */
   public Element getElementProperties() {
      return elementProperties;
   }

   /**
    *  Sets the properties of the element for which this is a listener
    *
    *  @param elementProperties The properties of this element
    */
   public void setElementProperties(Element elementProperties) {
      this.elementProperties = elementProperties;
   }

}
