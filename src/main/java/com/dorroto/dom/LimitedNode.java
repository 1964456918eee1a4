/*
 * A Node that holds only the namespace URI, local name and qualified name given to its
 * constructor. The name accessors return those fields, and getPrefix derives the prefix from the
 * qualified name. It reports no children and a null value, and setNodeValue does nothing. Sibling
 * and parent navigation, attributes, the owner document and cloning throw INVALID_ACCESS_ERR, and
 * structural changes throw NO_MODIFICATION_ALLOWED_ERR. The DOM Level 3 methods throw
 * NOT_SUPPORTED_ERR. getNodeType also throws, so subclasses such as LimitedElement and LimitedAttr
 * supply the type.
 */
package com.dorroto.dom;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

//Minimal Node implementation carrying only a name and namespace; it has no
//children, and most other operations throw a DOMException.
public class LimitedNode implements Node
{
    private String uri;
    private String localName;
    /**
     * Must not be null, because getPrefix calls indexOf on it.
     */
    private String qName;

    public LimitedNode(String uri, String localName, String qName)
    {
        this.uri = uri;
        this.localName = localName;
        this.qName = qName;
    }

    ////////////////////////
    // Implements Node Methods
    ////////////////////////

    public Node appendChild(Node newChild) 
    {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "NO_MODIFICATION_ALLOWED_ERR"); 
    }

    public Node cloneNode(boolean deep) 
    {
        throw new DOMException(DOMException.INVALID_ACCESS_ERR, "INVALID_ACCESS_ERR"); 
    }

    /**
     * Subclasses inherit this, so LimitedElement also throws here instead of returning an empty
     * map.
     */
    public NamedNodeMap getAttributes() 
    {
        throw new DOMException(DOMException.INVALID_ACCESS_ERR, "INVALID_ACCESS_ERR"); 
    }

    /**
     * Reports no children through the shared empty list, which agrees with getFirstChild,
     * getLastChild and hasChildNodes.
     */
    public NodeList getChildNodes() { return EmptyNodeList.SINGLETON; }
    public Node getFirstChild() { return null; }
    public Node getLastChild() { return null; }
    public String getLocalName() { return localName; }
    public String getNamespaceURI() { return uri; }

    /**
     * Sideways and upward navigation throw instead of returning null, so a tree walk that steps
     * from this node to a sibling or parent fails with a DOMException.
     */
    public Node getNextSibling() 
    {
        throw new DOMException(DOMException.INVALID_ACCESS_ERR, "INVALID_ACCESS_ERR"); 
    }

    public String getNodeName() { return qName; }
    /**
     * The base class has no node type of its own; LimitedElement and LimitedAttr override this.
     */
    public short getNodeType() 
    {
        throw new DOMException(DOMException.INVALID_ACCESS_ERR, "INVALID_ACCESS_ERR"); 
    }
    public String getNodeValue() { return null; }
    public Document getOwnerDocument() 
    {
        throw new DOMException(DOMException.INVALID_ACCESS_ERR, "INVALID_ACCESS_ERR"); 
    }

    public Node getParentNode() 
    {
        throw new DOMException(DOMException.INVALID_ACCESS_ERR, "INVALID_ACCESS_ERR"); 
    }

    public String getPrefix() 
    {
        // The prefix is everything before the first colon: "xs:string" gives "xs", while "string",
        // which has no colon, gives null.
        int index = qName.indexOf(':');
        if (index >= 0) return qName.substring(0, index);
        else return null;
    }

    public Node getPreviousSibling() 
    {
        throw new DOMException(DOMException.INVALID_ACCESS_ERR, "INVALID_ACCESS_ERR"); 
    }

    public boolean hasAttributes() 
    {
        throw new DOMException(DOMException.INVALID_ACCESS_ERR, "INVALID_ACCESS_ERR"); 
    }

    public boolean hasChildNodes() { return false; }

    public Node insertBefore(Node newChild, Node refChild) 
    {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "NO_MODIFICATION_ALLOWED_ERR"); 
    }

    public boolean isSupported(String feature, String version)
    {
        throw new DOMException(DOMException.INVALID_ACCESS_ERR, "INVALID_ACCESS_ERR"); 
    }

    public void normalize()
    {
        throw new DOMException(DOMException.INVALID_ACCESS_ERR, "INVALID_ACCESS_ERR"); 
    }

    public Node removeChild(Node oldChild) 
    {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "NO_MODIFICATION_ALLOWED_ERR"); 
    }

    public Node replaceChild(Node newChild, Node oldChild)
    {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "NO_MODIFICATION_ALLOWED_ERR"); 
    }

    /**
     * Ignored, since this node's value is always null.
     */
    public void setNodeValue(String nodeValue) {}
    
    public void setPrefix(String prefix)
    {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "NO_MODIFICATION_ALLOWED_ERR"); 
    }

    /////////////////////////
    // DOM Level 3 Node Methods
    /////////////////////////

    public short compareDocumentPosition(Node other)
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "NOT_SUPPORTED_ERR"); 
    }

    public String getBaseURI()
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "NOT_SUPPORTED_ERR"); 
    }

    public Object getFeature(String feature, String version)
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "NOT_SUPPORTED_ERR"); 
    }

    public String getTextContent()
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "NOT_SUPPORTED_ERR"); 
    }

    public void setTextContent(String textContent)
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "NOT_SUPPORTED_ERR"); 
    }

    public Object getUserData(String key)
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "NOT_SUPPORTED_ERR"); 
    }

    public Object setUserData(String key, Object data, UserDataHandler handler)
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "NOT_SUPPORTED_ERR"); 
    }

    public boolean isDefaultNamespace(String namespaceURI)
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "NOT_SUPPORTED_ERR"); 
    }

    public boolean isEqualNode(Node other)
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "NOT_SUPPORTED_ERR"); 
    }

    public boolean isSameNode(Node other)
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "NOT_SUPPORTED_ERR"); 
    }

    public String lookupNamespaceURI(String prefix)
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "NOT_SUPPORTED_ERR"); 
    }

    public String lookupPrefix(String namespaceURI)
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "NOT_SUPPORTED_ERR"); 
    }
}
