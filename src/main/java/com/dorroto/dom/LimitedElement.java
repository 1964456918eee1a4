/*
 * An element node that carries a name and namespace but no attributes or content. It inherits the
 * childless behaviour of LimitedNode, reports ELEMENT_NODE and uses the qualified name as its tag
 * name. Every attribute read or descendant search throws INVALID_ACCESS_ERR, and every attribute
 * change throws NO_MODIFICATION_ALLOWED_ERR. The schema-type and ID-attribute methods throw
 * NOT_SUPPORTED_ERR.
 */
package com.dorroto.dom;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;

public class LimitedElement extends LimitedNode implements Element
{
    public LimitedElement(String uri, String localName, String qName)
    {
        super(uri, localName, qName);
    }

    ////////////////////////
    // Overiden Node Methods
    ////////////////////////

    public short getNodeType() { return Node.ELEMENT_NODE; }

    ///////////////////////
    // Implements Element Methods
    ///////////////////////

    //Attribute reads throw INVALID_ACCESS_ERR and attribute writes throw
    //NO_MODIFICATION_ALLOWED_ERR.

    public String getAttribute(String name) 
    { 
        // Because attribute reads throw, LimitedAttr.getValue also throws when its owner is a
        // LimitedElement.
        throw new DOMException(DOMException.INVALID_ACCESS_ERR, "INVALID_ACCESS_ERR"); 
    }

    public Attr getAttributeNode(String name) 
    {
        throw new DOMException(DOMException.INVALID_ACCESS_ERR, "INVALID_ACCESS_ERR"); 
    }       

    public Attr getAttributeNodeNS(String namespaceURI,
                                   String localName)
    { 
        throw new DOMException(DOMException.INVALID_ACCESS_ERR, "INVALID_ACCESS_ERR"); 
    }

    public String getAttributeNS(String namespaceURI,
                                 String localName)
    {
        throw new DOMException(DOMException.INVALID_ACCESS_ERR, "INVALID_ACCESS_ERR"); 
    }

    /**
     * Descendant searches throw instead of returning an empty list, even though getChildNodes
     * reports no children.
     */
    public NodeList getElementsByTagName(String name)
    {
        throw new DOMException(DOMException.INVALID_ACCESS_ERR, "INVALID_ACCESS_ERR"); 
    }

    public NodeList getElementsByTagNameNS(String namespaceURI, 
                                           String localName)
    {
        throw new DOMException(DOMException.INVALID_ACCESS_ERR, "INVALID_ACCESS_ERR"); 
    }

    /**
     * The tag name is the full qualified name, prefix included, for example "x:item".
     */
    public String getTagName() { return getNodeName(); }

    public boolean hasAttribute(String name)
    {
        throw new DOMException(DOMException.INVALID_ACCESS_ERR, "INVALID_ACCESS_ERR"); 
    }

    public boolean hasAttributeNS(String namespaceURI, String localName)
    {
        throw new DOMException(DOMException.INVALID_ACCESS_ERR, "INVALID_ACCESS_ERR"); 
    }

    public void removeAttribute(String name)
    {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "NO_MODIFICATION_ALLOWED_ERR"); 
    }

    public Attr removeAttributeNode(Attr oldAttr)
    {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "NO_MODIFICATION_ALLOWED_ERR"); 
    }

    public void removeAttributeNS(String namespaceURI, String localName)
    {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "NO_MODIFICATION_ALLOWED_ERR"); 
    }

    /**
     * Because attribute writes throw, LimitedAttr.setValue also throws when its owner is a
     * LimitedElement.
     */
    public void setAttribute(String name, String value)
    {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "NO_MODIFICATION_ALLOWED_ERR"); 
    }

    public Attr setAttributeNode(Attr newAttr) 
    {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "NO_MODIFICATION_ALLOWED_ERR"); 
    }

    public Attr setAttributeNodeNS(Attr newAttr)
    {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "NO_MODIFICATION_ALLOWED_ERR"); 
    }

    public void setAttributeNS(String namespaceURI,
                               String qualifiedName,
                               String value)
    {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "NO_MODIFICATION_ALLOWED_ERR"); 
    }

    /////////////////////////
    // DOM Level 3 Element Methods
    /////////////////////////

    public TypeInfo getSchemaTypeInfo()
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "NOT_SUPPORTED_ERR"); 
    }

    public void setIdAttribute(String name, boolean isId)
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "NOT_SUPPORTED_ERR"); 
    }

    public void setIdAttributeNS(String namespaceURI, String localName, boolean isId)
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "NOT_SUPPORTED_ERR"); 
    }

    public void setIdAttributeNode(Attr idAttr, boolean isId)
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "NOT_SUPPORTED_ERR"); 
    }
 }
