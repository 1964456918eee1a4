/*
 * Serves DOM access through the standard JAXP factories. newXPath compiles the expression once and
 * returns an XPath whose getNodes and getString evaluate it against the bound context on each
 * call. Writing sends the node through a Transformer into a stream result. JAXP failures are
 * wrapped: compile and evaluation errors become XPathException, and transform errors become
 * IOException with the original as cause. Mutation events are not supported.
 */
package com.dorroto.dom;

import com.dorroto.ExceptionChaining;
import com.dorroto.dom.xpath.XPath;
import com.dorroto.dom.xpath.XPathException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.MutationEvent;

/**
 * Serves any DOM through JAXP's own XPath and Transformer.
 */
public class JAXPDOMAdapter extends DOMAdapter
{
	/**
	 * JAXP calls extension functions only by namespace-qualified name, so the unprefixed
	 * functions are not passed to it.
	 */
	public XPath newXPath(Node context, String xpathString, Map functions)
		throws XPathException
	{
		final XPathExpression expression;
		try
		{
			// A new factory and XPath are made on each call; compiling here makes a bad expression
			// fail when it is created, before any evaluation.
			expression = XPathFactory.newInstance().newXPath().compile(xpathString);
		}
		catch (Exception ex)
		{
			throw new XPathException(null, ex);
		}
		return new XPath(context, functions)
		{
			public NodeList getNodes() throws XPathException
			{
				try
				{
					// A result that cannot be converted to a node set makes evaluate throw, and
					// that surfaces as an XPathException.
					return (NodeList) expression.evaluate(getContext(), XPathConstants.NODESET);
				}
				catch (Exception ex)
				{
					throw new XPathException(null, ex);
				}
			}

			public String getString() throws XPathException
			{
				try
				{
					return expression.evaluate(getContext());
				}
				catch (Exception ex)
				{
					throw new XPathException(null, ex);
				}
			}
		};
	}

	/**
	 * Writes the node with the identity transform.
	 */
	private void write(Node node, Result result) throws IOException
	{
		try
		{
			// With no stylesheet, newTransformer makes an identity copy, using the factory's
			// default output properties.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node), result);
		}
		catch (Exception ex)
		{
			throw (IOException) ExceptionChaining.initCause(new IOException("could not write XML"), ex);
		}
	}

	public void writeDOMToXML(Node node, OutputStream os)
		throws UnsupportedEncodingException, IOException
	{
		write(node, new StreamResult(os));
	}

	public void writeDOMToXML(Node node, Writer writer) throws IOException
	{
		write(node, new StreamResult(writer));
	}

	/**
	 * JAXP gives no access to an event's default-prevented flag.
	 */
	public boolean isMutationEventDefaultPrevented(MutationEvent event)
	{
		throw new UnsupportedOperationException("mutation events not supported");
	}
}
