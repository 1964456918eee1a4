/*
 * Checks that DOM.cloneNode with deep set copies an element with its attributes, text, child
 * elements and comment into a new node of the same document that has no parent.
 */
package com.dorroto.dom;

import static org.junit.Assert.*;

import org.junit.Test;
import org.w3c.dom.Element;

public class DOMTest
{
    @Test
    public void cloneNodeCopiesDeepWithAttributes() throws Exception
    {
        Element source = Xml.parse("<root a='1' b='2'>text<child c='3'><leaf/></child><!--c--></root>").getDocumentElement();
        Element clone = (Element)DOM.cloneNode(source, true);

        assertNotSame(source, clone);
        assertNull(clone.getParentNode());
        // The clone stays in the source's document, so it can be inserted there without importing
        // it.
        assertSame(source.getOwnerDocument(), clone.getOwnerDocument());
        assertTrue(clone.isEqualNode(source));
    }
}
