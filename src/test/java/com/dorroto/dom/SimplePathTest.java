/*
 * Tests SimplePath, a path built from component objects that selects a list, then an item with a
 * given id, and optionally that item's text node; it covers finding, failing to find, and creating
 * missing elements with findOrCreate.
 */
package com.dorroto.dom;

import static org.junit.Assert.*;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SimplePathTest
{
    /** list/item[@id=id], then its text when text is set. */
    private static SimplePath path(String id, boolean text)
    {
        // There are two components, or three when the text node is wanted.
        SimplePathComponent[] components = new SimplePathComponent[text ? 3 : 2];
        components[0] = new ElementSimplePathComponent(new NameSimplePathComponent("list"));
        components[1] = new ElementSimplePathComponent(new NameSimplePathComponent("item"),
            new AttrSimplePathComponent("id", id));
        if (text) components[2] = new NodeTypeSimplePathComponent(Node.TEXT_NODE);
        return new SimplePath(components);
    }

    @Test
    public void findsAndCreates() throws Exception
    {
        Element root = Xml.parse("<root><list><item>none</item><item id=''/><item id='b'>B</item></list></root>")
            .getDocumentElement();
        Element list = (Element)root.getFirstChild();

        // The path finds the item with id b and then its text child "B".
        assertEquals("B", path("b", true).find(root).getNodeValue());
        // An empty value matches only an item that has the attribute.
        assertSame(list.getChildNodes().item(1), path("", false).find(root));
        // No item has id c, so find returns null instead of throwing.
        assertNull(path("c", false).find(root));

        // findOrCreate adds a new item with id c under the existing list rather than creating
        // another list.
        Element created = (Element)path("c", false).findOrCreate(root);
        assertEquals("c", created.getAttribute("id"));
        assertSame(list, created.getParentNode());
        // Once created, the same path finds it.
        assertSame(created, path("c", false).find(root));
        try
        {
            // A text node cannot be created.
            path("d", true).find(root, true);
            fail();
        }
        catch (SimplePathException expected)
        {
        }
    }
}
