/*
 * Runs a custom com.dorroto XPath function when electric.xml evaluates a call to it. addNodes
 * converts the engine's raw argument list into XPathObjects and executes the wrapped function
 * against the current context. It then forwards each result node with addNextNodes. Errors go the
 * opposite way to EXMLXPath.convertException: a com.dorroto XPathException is rethrown as an
 * electric.xml exception, chained as its cause.
 */
package com.dorroto.dom;

import com.dorroto.ExceptionChaining;
import com.dorroto.dom.xpath.XPath;
import com.dorroto.dom.xpath.XPathException;
import com.dorroto.dom.xpath.XPathFunction;
import com.dorroto.dom.xpath.XPathObject;

import electric.xml.List;
import electric.xml.ListNode;
import electric.xml.Node;
import electric.xml.NodeList;
import electric.xml.XPathNode;

import java.util.ArrayList;

class EXMLXPathNode extends XPathNode
{
    private EXMLXPathFunctionNodeFactoryAdapter function;
    private List arguments;

    EXMLXPathNode(EXMLXPathFunctionNodeFactoryAdapter function, List arguments)
    {
        this.function = function;
        this.arguments = arguments;
    }

    public void addNodes(Node context, NodeList list)
    {
        XPathFunction innerFunction = function.getInnerFunction();
        XPath xpath = function.getXPath();
        java.util.List args = new ArrayList();
        if (arguments != null)
        {
            // Each argument is read as the String data of its list node, so other data types fail
            // the cast. A null argument list gives the function an empty list.
            for (ListNode node = arguments.first; node != null; node = node.getNextSiblingNode())
            {
                args.add(new XPathObject((String)node.getData()));
            }
        }

        try
        {
            XPathObject result = innerFunction.execute(xpath, context, args);

            if (result.isNode())
            {
                org.w3c.dom.Node node = result.getNode();
                addNextNodes((Node)node, list);
            }
            else
            {
                org.w3c.dom.NodeList nodeList = result.getNodeList();
                for (int i = 0; i < nodeList.getLength(); ++i)
                {
                    addNextNodes((Node)nodeList.item(i), list);
                }
            }
        }
        catch (XPathException ex)
        {
            // If the error already wraps an electric.xml exception, that exception is rethrown
            // unchanged instead of being nested a second time.
            Throwable cause = ex.getCause();
            if (cause instanceof electric.xml.XPathException)
                throw (electric.xml.XPathException)cause;
            else
            {
                electric.xml.XPathException outer = new electric.xml.XPathException(ex.getMessage());
                ExceptionChaining.initCause(outer, ex);
                throw outer;
            }
        }
    }
}
