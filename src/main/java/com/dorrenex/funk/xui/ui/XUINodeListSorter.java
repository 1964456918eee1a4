package com.dorrenex.funk.xui.ui;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class is a XUISorter version that handles NodeList as parameters,
 * sorting the Elements on the value of one of their attributes.
 */
public class XUINodeListSorter extends XUISorter{

    /**
     * The NodeList
     */
    private NodeList list;

    /**
     * The attribute to sort on
     */
    private String attribute;

    /**
    * Constructor for XUINodeListSorter
    * @param aList a NodeList that will be sorted
    * @param anAttribute an Element attribute value to sort on
    */
    public XUINodeListSorter( NodeList aList, String anAttribute){
        // The size given to the superclass is read once here, while getSize reads the live list
        // length on every call.
        super( aList.getLength());
        list = aList;
        attribute = anAttribute;
    }

    /**
    * XUISorter implementation of getSize
    *
    * This method returns the number of Strings to be sorted
    * @return int
    */
    public int getSize(){
        return list.getLength();
    }

    /**
    * XUISorter implementation of getValueAt
    *
    * This method pulls an attribute from an Element contained by 
    * the NodeList at index position i
    * @return String
    */
    public String getValueAt(int i){
        // Every node in the list must be an Element, or this cast throws ClassCastException.
        Element el = (Element) list.item( i);
        // Per DOM, an absent attribute gives an empty string rather than null.
        return el.getAttribute( attribute);
    }
}
