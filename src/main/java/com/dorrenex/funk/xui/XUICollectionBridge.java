/*
 * Adapts a java.util.Collection as a parent bridge: each child's object is added to or removed
 * from it. Positions are ignored, indexOf always returns 0, and an empty HashSet serves as the
 * error object.
 */
package com.dorrenex.funk.xui;

import java.util.Collection;
import java.util.HashSet;

import org.w3c.dom.Element;

class XUICollectionBridge extends XUIParentObjectBridge
{
    Collection collection;

    XUICollectionBridge(Element element)
    {
        super(element);
    }

    void setObject(Object object)
    {
        this.collection = (Collection) object;
    }

    Object getObject()
    {
        return collection;
    }

    Object createErrorObject()
    {
        return new HashSet();
    }

    void add(XUIObjectBridge child)
    {
        collection.add(child.getObject());
    }

    void add(int index, XUIObjectBridge child)
    {
        // The index is ignored, so the collection's own add rules decide where the child goes.
        collection.add(child.getObject());
    }

    int indexOf(XUIObjectBridge child)
    {
        return 0;
    }

    void remove(XUIObjectBridge child)
    {
        // Removal goes by the child's object, so the collection's equals decides which element is
        // removed.
        collection.remove(child.getObject());
    }

}
