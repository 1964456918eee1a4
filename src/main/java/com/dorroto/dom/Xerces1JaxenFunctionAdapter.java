package com.dorroto.dom;

import com.dorroto.dom.xpath.XPathException;
import com.dorroto.dom.xpath.XPathFunction;
import com.dorroto.dom.xpath.XPathObject;

import java.util.ArrayList;
import java.util.List;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.jaxen.dom.DocumentNavigator;
import org.jaxen.function.StringFunction;
import org.w3c.dom.Node;

/**
 * Adapter that exposes an XPathFunction as a Jaxen function.
 */
class Xerces1JaxenFunctionAdapter implements Function
{
	private XPathFunction innerFunction;

	Xerces1JaxenFunctionAdapter(XPathFunction function)
	{
		this.innerFunction = function;
	}

	/**
	 * A Jaxen argument is a String, a node-set (a List of nodes), a Node, or a number or boolean,
	 * which is passed on as its XPath string value.
	 */
	private XPathObject newXPathObject(Object obj)
	{
		if (obj instanceof String)
		{
			return new XPathObject((String) obj);
		}
		else if (obj instanceof List)
		{
			return new XPathObject(new ListNodeList((List) obj));
		}
		else if (obj instanceof Node)
		{
			return new XPathObject((Node) obj);
		}
		else
		{
			return new XPathObject(StringFunction.evaluate(obj, DocumentNavigator.getInstance()));
		}
	}

	public Object call(Context context, List args)
		throws FunctionCallException
	{
		// Convert the arguments
		ArrayList args2 = new ArrayList();
		if (args != null)
		{
			for (int i = 0; i < args.size(); ++i)
			{
				args2.add(newXPathObject(args.get(i)));
			}
		}

		try
		{
			// Only the first node of the context node set is passed as the context node, and the
			// XPath argument is null.
			XPathObject result = innerFunction.execute(
				null, (Node) context.getNodeSet().get(0), args2);
			if (result.isNode())
			{
				return result.getNode();
			}
			else
			{
				return result.getNodeList();
			}
		}
		catch (XPathException ex)
		{
			// A FunctionCallException wrapped in the XPathException is rethrown as is, so Jaxen
			// sees the original exception.
			Throwable cause = ex.getCause();
			if (cause instanceof FunctionCallException)
			{
				throw (FunctionCallException) cause;
			}
			else
			{
				throw new FunctionCallException(ex);
			}
		}
	}
}
