/*
 * Tests DOMAdapter on a Xerces document. It covers XPath expressions built through the adapter
 * that call a function supplied by name, the node list, first node and string value these yield,
 * and a syntax error reported as XPathException. It also checks that XML written by writeDOMToXML
 * parses back into an equal tree.
 */
package com.dorroto.dom;

import static org.junit.Assert.*;

import com.dorroto.dom.xpath.XPath;
import com.dorroto.dom.xpath.XPathException;
import com.dorroto.dom.xpath.XPathFunction;
import com.dorroto.dom.xpath.XPathObject;

import java.io.StringWriter;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DOMAdapterTest
{
    private static final String XML = "<root><model name='m'><data><item>one</item><item>two</item></data></model></root>";

    @Test
    public void jaxenXPathCallsRegisteredFunction() throws Exception
    {
        Document doc = Xml.parse(XML);
        // child('name') gives the context's first child element of that name.
        Map functions = Collections.singletonMap("child", new XPathFunction()
        {
            public XPathObject execute(XPath xpath, Node context, List args)
            {
                // The first argument is read as a string and used as the child element's name, and
                // the element found is wrapped as the function's result.
                return new XPathObject(DOM.getChildElement(context, ((XPathObject)args.get(0)).getString()));
            }
        });
        DOMAdapter adapter = DOMAdapter.newAdapter(doc);
        // child('model') gives the model element, and /data/item then selects both items under it.
        XPath xpath = adapter.newXPath(doc.getDocumentElement(), "child('model')/data/item", functions);

        NodeList items = xpath.getNodes();
        assertEquals(2, items.getLength());
        assertEquals("two", items.item(1).getTextContent());
        // getNode gives the first node of the set, and getString gives that node's text, "one".
        assertSame(items.item(0), xpath.getNode());
        assertEquals("one", xpath.getString());
        // a node-set argument is passed on as a node list, read by its string value
        Document linked = Xml.parse("<root to='model'><model/></root>");
        assertSame(linked.getDocumentElement().getFirstChild(),
            adapter.newXPath(linked.getDocumentElement(), "child(@to)", functions).getNode());
        try
        {
            // An unclosed parenthesis fails when the expression is built, before any evaluation.
            adapter.newXPath(doc, "child(", functions);
            fail();
        }
        catch (XPathException expected)
        {
        }
    }

    @Test
    public void writtenXmlParsesBackEqual() throws Exception
    {
        Document doc = Xml.parse("<root a='1'><x:b xmlns:x='urn:x' x:c='2'>text &amp; more</x:b><!--note--></root>");
        StringWriter writer = new StringWriter();
        DOMAdapter.newAdapter(doc).writeDOMToXML(doc, writer);
        // isEqualNode compares names, namespaces, attributes and children, so the escaped
        // ampersand, the prefixed attribute and the comment must all survive the round trip.
        assertTrue(doc.getDocumentElement().isEqualNode(Xml.parse(writer.toString()).getDocumentElement()));
    }
}
