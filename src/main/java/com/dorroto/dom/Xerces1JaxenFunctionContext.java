/*
 * Looks up XPath functions by local name in the given map first, and otherwise falls back to a
 * parent Jaxen context. Namespace URI and prefix matter only to the parent, so a mapped name wins
 * in every namespace.
 */
package com.dorroto.dom;

import java.util.Map;

import org.jaxen.Function;
import org.jaxen.FunctionContext;
import org.jaxen.UnresolvableException;

/**
 * Function context used for all Jaxen XPaths.
 */
class Xerces1JaxenFunctionContext implements FunctionContext
{
	private Map functions;
	private FunctionContext parent;

	Xerces1JaxenFunctionContext(Map functions, FunctionContext parent)
	{
		this.functions = functions;
		this.parent = parent;
	}

	public Function getFunction(String namespaceURI, String prefix,
		String localName) throws UnresolvableException
	{
		Function function = (Function) functions.get(localName);
		if (function != null)
		{
			return function;
		}
		else
		{
			return parent.getFunction(namespaceURI, prefix, localName);
		}
	}
}
