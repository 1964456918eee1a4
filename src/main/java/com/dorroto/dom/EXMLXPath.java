/*
 * Adapts the electric.xml XPath engine to the project's XPath type. The constructor wraps each
 * custom com.dorroto XPathFunction in an EXMLXPathFunctionNodeFactoryAdapter and compiles the
 * expression with those adapters. getNodes then evaluates the compiled expression against the
 * context node, which must be an electric.xml.Node. Engine exceptions pass through
 * convertException, so a com.dorroto XPathException that EXMLXPathNode chained inside an
 * electric.xml one reaches the caller unwrapped.
 */
package com.dorroto.dom;

import com.dorroto.ExceptionChaining;
import com.dorroto.dom.xpath.XPath;
import com.dorroto.dom.xpath.XPathException;
import com.dorroto.dom.xpath.XPathFunction;

import electric.xml.NodeList;

import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Node;

class EXMLXPath extends XPath
{
    /**
     * If ExceptionChaining.getCause yields a com.dorroto XPathException, that inner exception is
     * returned as is. Otherwise a new one is built with a null message and the electric.xml
     * exception as its cause.
     */
    static XPathException convertException(electric.xml.XPathException ex)
    {
        Throwable innerEx = ExceptionChaining.getCause(ex);
        if (innerEx instanceof XPathException) return (XPathException)innerEx;
        else return new XPathException(null, ex);
    }

    private electric.xml.XPath xpath;

    /**
     * Each entry of functions must map a String name to a com.dorroto.dom.xpath.XPathFunction, or the
     * casts fail. A null map means no custom functions.
     */
    EXMLXPath(Node context, String xpathString, Map functions) throws XPathException
    {
        super(context, functions);
        NodeList exmlFunctions = new NodeList();

        if (functions != null)
        {
            Iterator iter = functions.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry entry = (Map.Entry)iter.next();
                String name = (String)entry.getKey();
                XPathFunction function = (XPathFunction)entry.getValue();
                // The adapter keeps a reference to this instance, so every custom function
                // receives the owning XPath when it executes.
                exmlFunctions.append(new EXMLXPathFunctionNodeFactoryAdapter(this, name, function));
            }
        }

        try
        {
            xpath = new electric.xml.XPath(xpathString, exmlFunctions);
        }
        catch (electric.xml.XPathException ex)
        {
            throw convertException(ex);
        }
    }

    public String getString() throws XPathException
    {
        throw new XPathException("Unimplemented");
    }

    public org.w3c.dom.NodeList getNodes() throws XPathException
    {
        try
        {
            electric.xml.Node context = (electric.xml.Node)getContext();
            return context.getNodes(xpath).getNodeList();
        }
        catch (electric.xml.XPathException ex)
        {
            throw convertException(ex);
        }
    }
}
