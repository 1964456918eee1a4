/*
 * Tests GenericXPath, an XPath evaluator that takes extra functions as node factories, by
 * evaluating many path forms against one document. eval turns the result into compact text: each
 * node's name, followed by =value for an attribute or by #id for an element that has an id,
 * separated by spaces, so one string shows both which nodes came back and in what order. FACTORIES
 * adds path(), whose node walks a space-separated chain of child element names and passes the
 * element it reaches on to the rest of the expression, as the path('model data') case shows.
 */
package com.dorroto.dom;

import static org.junit.Assert.*;

import com.dorroto.dom.xpath.XPathException;
import com.dorroto.dom.xpath.generic.XPathFunctionNodeFactory;
import com.dorroto.dom.xpath.generic.XPathNode;

import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GenericXPathTest
{
    /** path('a b') walks down the child elements named a, then b. */
    private static final List FACTORIES = Collections.singletonList(new XPathFunctionNodeFactory("path")
    {
        public XPathNode newNode(final List args)
        {
            return new XPathNode()
            {
                public void addNodes(Node context, List result)
                {
                    StringTokenizer names = new StringTokenizer((String)args.get(0));
                    // The walk stops as soon as a name has no matching child, and then the
                    // function yields no nodes.
                    while (context != null && names.hasMoreTokens())
                        context = DOM.getChildElement(context, names.nextToken());
                    if (context != null) addNextNodes(context, result);
                }
            };
        }
    });

    private static String eval(Node context, String xpath) throws XPathException
    {
        StringBuffer buffer = new StringBuffer();
        List nodes = new GenericXPath(xpath, FACTORIES).getNodes(context);
        for (int i = 0; i < nodes.size(); i++)
        {
            Node node = (Node)nodes.get(i);
            buffer.append(' ').append(node.getNodeName());
            if (node.getNodeType() == Node.ATTRIBUTE_NODE) buffer.append('=').append(node.getNodeValue());
            else if (node.getNodeType() == Node.ELEMENT_NODE && ((Element)node).hasAttribute("id"))
                buffer.append('#').append(((Element)node).getAttribute("id"));
        }
        // trim removes the leading space added before the first name; a result with no nodes gives
        // an empty string.
        return buffer.toString().trim();
    }

    @Test
    public void evaluatesEachFormInDocumentOrder() throws Exception
    {
        Document doc = Xml.parse("<root id='r' xmlns:class='urn:c'>"
            + "<model name='m'><data><items><item id='a' n='x'>one</item><item id='b' n='y'>two</item></items></data></model>"
            + "<properties><ToolBar><class:JToolBar/></ToolBar></properties>"
            + "<table><mapping id='map' from='$t'/><list><attr id='p' suppress='y'/><attr id='q' suppress='n'/></list>"
            + "<column id='c'/></table></root>");
        Element root = doc.getDocumentElement();
        // root's last child is table, and table's last child is column.
        Node column = root.getLastChild().getLastChild();
        Node item = doc.getElementsByTagName("item").item(0);

        assertEquals("item#a item#b", eval(root, "model/data/items/item"));
        assertEquals("item#a item#b", eval(doc, "//item"));
        // Spaces around the expression are ignored, and // finds item at any depth below model.
        assertEquals("item#a item#b", eval(root, " model//item "));
        assertEquals("items", eval(root, "model/data/items/item/.."));
        assertEquals("model", eval(root, "./model"));
        assertEquals("item#a item#b", eval(root, "model/data/items/*"));
        assertEquals("n=x n=y", eval(root, "model/data/items/item/@n"));
        assertEquals("id=a n=x id=b n=y", eval(root, "model/data/items/item/@*"));
        // A prefixed name matches the element written with that prefix.
        assertEquals("class:JToolBar", eval(root, "properties/ToolBar/class:JToolBar"));
        assertEquals("attr#q", eval(root, "table/list/attr[@suppress='n']"));
        assertEquals("item#b", eval(root, "model/data/items/item[text()='two']"));
        // A number in brackets selects by position, counting from 1.
        assertEquals("item#b", eval(root, "model/data/items/item[2]"));
        assertEquals("item#a item#b", eval(root, "path('model data')/items/item"));
        // From the document node, descendant-or-self::* includes root, whose model child is found.
        assertEquals("model", eval(doc, "./descendant-or-self::*/model"));
        // From column, the ancestor table has the mapping child, and '$t' is compared as a plain
        // string.
        assertEquals("mapping#map", eval(column, "ancestor::*/mapping[@from='$t']"));
        assertEquals("id=a id=b", eval(root, "model/data/items/item/attribute::id"));
        // Ancestors come nearest first along the axis, but results in document order.
        assertEquals("root#r model data items", eval(item, "ancestor::*"));
        // A leading slash starts at the document root, whatever the context node is.
        assertEquals("root#r", eval(item, "/root"));
    }

    @Test(expected = XPathException.class)
    public void rejectsUnterminatedPredicate() throws Exception
    {
        // The constructor parses the expression at once, so the missing quote and bracket throw
        // before any evaluation.
        new GenericXPath("list/attr[@suppress='n");
    }
}
