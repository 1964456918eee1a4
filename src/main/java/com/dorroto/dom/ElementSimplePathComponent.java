/*
 * A path step that matches element nodes by name and, when an attribute component is present, also
 * by that component. create makes a matching element. It uses the namespace-aware factory only
 * when the name component has a namespace URI, and then lets the attribute component set its
 * attribute on the new element.
 */
package com.dorroto.dom;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ElementSimplePathComponent extends SimplePathComponent
{
    NameSimplePathComponent nameComponent;
    AttrSimplePathComponent attrComponent;

    public ElementSimplePathComponent(NameSimplePathComponent nameComp)
    {
        nameComponent = nameComp;
    }

    public ElementSimplePathComponent(NameSimplePathComponent nameComp, AttrSimplePathComponent attrComp)
    {
        this(nameComp);
        attrComponent = attrComp;
    }

    public boolean match(Node node)
    {
        // The node type is tested first, so the name and attribute tests only ever see elements. A
        // null attribute component accepts any element.
        return node.getNodeType() == Node.ELEMENT_NODE && nameComponent.match(node) && (attrComponent == null || attrComponent.match(node));
    }

    public Node create(Document doc)
    {
        Element element;

        if (nameComponent.namespaceURI != null)
        {
            element = doc.createElementNS(nameComponent.namespaceURI, nameComponent.name);
        }
        else
        {
            element = doc.createElement(nameComponent.name);
        }

        if (attrComponent != null) attrComponent.setAttribute(element);
        return element;
    }
}
