/*
 * An attribute node that stores only its names and its owner element. Reads and writes of the
 * value go straight to the owner's getAttribute and setAttribute under the qualified name, so the
 * value lives on the element, not here. It reports no parent node. getSpecified throws
 * INVALID_ACCESS_ERR, and the ID and schema-type queries throw NOT_SUPPORTED_ERR.
 */
package com.dorroto.dom;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.TypeInfo;

public class LimitedAttr extends LimitedNode implements Attr
{
    private Element owner;

    public LimitedAttr(String uri, String localName, String qName, Element owner)
    {
        super(uri, localName, qName);
        this.owner = owner;
    }

    ////////////////////////
    // Overiden Node Methods
    ////////////////////////

    public String getName() { return getNodeName(); }
    public short getNodeType() { return Node.ATTRIBUTE_NODE; }
    public Node getParentNode() { return null; }

    //////////////////////
    // Implements Attr Methods
    //////////////////////

    public Element getOwnerElement() { return owner; }
    public boolean getSpecified()
    {
        throw new DOMException(DOMException.INVALID_ACCESS_ERR, "INVALID_ACCESS_ERR"); 
    }
    /**
     * The lookup uses the qualified name, not the namespace URI and local name.
     */
    public String getValue() { return owner.getAttribute(getName()); }
    public void setValue(String value) { owner.setAttribute(getName(), value); }
    public String getNodeValue() { return getValue(); }
    public void setNodeValue(String nodeValue) { setValue(nodeValue); }


    /////////////////////////
    // DOM Level 3 Attr Methods
    /////////////////////////

    public boolean isId()
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "NOT_SUPPORTED_ERR"); 
    }

    public TypeInfo getSchemaTypeInfo()
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "NOT_SUPPORTED_ERR"); 
    }
 }
