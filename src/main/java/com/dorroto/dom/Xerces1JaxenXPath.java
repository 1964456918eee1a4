/*
 * Compiles an XPath string with Jaxen and evaluates it against one fixed context node, returning a
 * node list or a string value. When custom functions are supplied, each is wrapped in a Jaxen
 * adapter. A function context that checks them before Jaxen's own functions is installed. The last
 * function map and its context are cached in static fields under a class lock, so XPaths built
 * with the same map instance share one context.
 */
package com.dorroto.dom;

import com.dorroto.ExceptionChaining;
import com.dorroto.dom.xpath.XPath;
import com.dorroto.dom.xpath.XPathException;
import com.dorroto.dom.xpath.XPathFunction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jaxen.FunctionContext;
import org.jaxen.JaxenException;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class Xerces1JaxenXPath extends XPath
{
	private static Map lastFunctions;
	private static FunctionContext lastFunctionContext;

	private DOMXPath xpath;
	private Node context;

	Xerces1JaxenXPath(Node context, String xpathString, Map functions)
			throws XPathException
	{
		super(context, functions);
		try
		{
			this.xpath = new DOMXPath(xpathString);
		}
		catch (JaxenException ex)
		{
			throw convertException(ex);
		}
		this.context = context;

		// Get function context
		if (functions != null)
		{
			synchronized (Xerces1JaxenXPath.class)
			{
			// Reference comparison: a different map with the same contents still rebuilds the
			// context.
			if (functions == lastFunctions)
			{
				xpath.setFunctionContext(lastFunctionContext);
			}
			else
			{
				// Convert functions to Functions
				Map newFunctions = new HashMap(functions);
				// Only the copy is edited, so the caller's map keeps its XPathFunction values.
				for (Iterator iter = newFunctions.entrySet().iterator();
						iter.hasNext();)
				{
					Map.Entry entry = (Map.Entry) iter.next();

					String name = (String) entry.getKey();
					XPathFunction function = (XPathFunction) entry.getValue();

					entry.setValue(new Xerces1JaxenFunctionAdapter(function));
				}

				// Jaxen's default context, read before it is replaced, serves as the fallback.
				FunctionContext functionContext =
					new Xerces1JaxenFunctionContext(newFunctions,
						xpath.getFunctionContext());

				xpath.setFunctionContext(functionContext);

				lastFunctions = functions;
				lastFunctionContext = functionContext;
			}
			}
		}
	}

	static XPathException convertException(JaxenException ex)
	{
		// If Jaxen wrapped an XPathException, for example one thrown by a custom function, that
		// original is returned.
		Throwable cause = ExceptionChaining.getCause(ex);
		if (cause instanceof XPathException)
		{
			return (XPathException) cause;
		}
		// No message of its own; the Jaxen exception becomes the cause.
		return new XPathException(null, ex);
	}

	public NodeList getNodes() throws XPathException
	{
		try
		{
			return new ListNodeList(xpath.selectNodes(context));
		}
		catch (JaxenException ex)
		{
			throw convertException(ex);
		}
	}

	public String getString() throws XPathException
	{
		try
		{
			return xpath.stringValueOf(context);
		}
		catch (JaxenException ex)
		{
			throw convertException(ex);
		}
	}
}
