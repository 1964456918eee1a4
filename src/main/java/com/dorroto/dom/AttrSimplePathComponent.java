package com.dorroto.dom;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A simple path component that matches an Element 
 * with the specified @attribute name and optional @attribute value.
 * If the <code>namespaceURI</code> value is not null the
 * <code>setAttributeNS()</code> and <code>hasAttributeNS()</code>
 * Element methods are used.
 */
public class AttrSimplePathComponent extends SimplePathComponent
{
   /**
    * The namespace URI of the attribute.
    */
   String namespaceURI;

   /**
    * The name of the attribute.
    */
   String name;

   /**
    * The value of the attribute.
    */
   String value;
   
   /**
    * Creates an AttrSimplePathComponent instance.
    */
   public AttrSimplePathComponent(String name)
   {
      this.name = name;
   }

   /**
    * Creates an AttrSimplePathComponent instance.
    */
   public AttrSimplePathComponent(String name, String value)
   {
      this(name);
      this.value = value;
   }

   /**
    * Creates an AttrSimplePathComponent instance.
    */
   public AttrSimplePathComponent(String namespaceURI, String name, String value)
   {
      this(name, value);
      this.namespaceURI = namespaceURI;
   }

   /**
    * Determines if a
    * {@link org.w3c.dom.Node Node}
    * matches this object.
    *
    * @param node the <code>Node</code> to match for.
    * @return true if the <code>Node</code> exists
    * with the specified attribute and optional value.
    */
   public boolean match(Node node)
   {
      String string;
      // Only elements carry attributes, so any other node type never matches.
      if (node.getNodeType() == Node.ELEMENT_NODE)
      {
         Element element = (Element)node;
         if (namespaceURI != null)
         {
            // Presence is checked first because getAttribute returns an empty string for a missing
            // attribute, so a value of "" would otherwise match an element without it.
            if (!element.hasAttributeNS(namespaceURI, name))
            {
               return false;
            }
            // A null value matches on presence alone.
            if (value != null)
            {
               string = element.getAttributeNS(namespaceURI, name);
               return value.equals(string);
            }
            return true;
         }
         if (!element.hasAttribute(name))
         {
            return false;
         }
         if (value != null)
         {
            string = element.getAttribute(name);
            return value.equals(string);
         }
         return true;
      }
      return false;
   }

   /**
    * Sets an attribute in the specified element.
    */
   public void setAttribute(Element element)
   {
      // Namespaced and plain attributes go through different DOM calls, mirroring match.
      if (namespaceURI != null)
      {
         element.setAttributeNS(namespaceURI, name, value);
      }
      else
      {
         element.setAttribute(name, value);
      }
   }
}
