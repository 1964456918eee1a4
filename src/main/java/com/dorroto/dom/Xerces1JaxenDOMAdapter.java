/*
 * Connects the DOM layer to Xerces 1 and Jaxen. It builds Jaxen-backed XPath objects, writes
 * documents or elements as XML through the Xerces serializer, and reads the default-prevented flag
 * of Xerces mutation events. A namespace-aware, non-validating DocumentBuilder is created once in
 * the constructor. It is used only to make a scratch document when an element, rather than a whole
 * document, is written out.
 */
package com.dorroto.dom;

import com.dorroto.dom.xpath.XPath;
import com.dorroto.dom.xpath.XPathException;
import com.dorroto.logging.Level;
import com.dorroto.logging.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xerces.dom.events.MutationEventImpl;
import org.apache.xml.serialize.DOMSerializer;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.Serializer;
import org.apache.xml.serialize.SerializerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * Enables the use of Jaxen XPaths in conjunction with the Xerces 1 DOM
 * implementation.
 */
public class Xerces1JaxenDOMAdapter extends DOMAdapter
{
	private static Logger logger = Logger.getLogger(
		Xerces1JaxenDOMAdapter.class.getName());

	DocumentBuilder docBuilder;

	Xerces1JaxenDOMAdapter()
	{
		// Get the DOM parser
		try
		{
			DocumentBuilderFactory factory =
				DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setValidating(false);

			docBuilder = factory.newDocumentBuilder();
		}
		catch (Exception ex)
		{
			// Failure is only logged; docBuilder then stays null, and it is needed only when
			// serializing an element.
			logger.log(Level.SEVERE, "Could not create XML parser", ex);
		}
	}

	public XPath newXPath(Node context, String xpathString, Map functions)
		throws XPathException
	{
		return new Xerces1JaxenXPath(context, xpathString, functions);
	}

	private SerializerFactory getSerializerFactory()
	{
		String method = "xml";

		// Create a serializer factory
		return SerializerFactory.getSerializerFactory(method);
	}

	private void serialize(Serializer serializer, Node node) throws IOException
	{
		Document doc;

		// A null node is handed to the serializer as a null document.
		if (node == null)
		{
			doc = null;
		}
		else
		{
			short nodeType = node.getNodeType();
			if (nodeType == Node.DOCUMENT_NODE)
			{
				doc = (Document) node;
			}
			else
			{
				// Any other node type, such as text or attribute nodes, is rejected.
				if (nodeType != Node.ELEMENT_NODE)
				{
					throw new IOException(
						"Node to serialize must be a document or an element.");
				}

				// Create document to import node into
				doc = docBuilder.newDocument();
				// Deep import copies the element and its subtree into the new document, where it
				// becomes the root, leaving the source tree as it was.
				doc.appendChild(doc.importNode(node, true));
			}
		}

		// Serialize the document
		DOMSerializer domSerializer = serializer.asDOMSerializer();
		domSerializer.serialize(doc);
	}

	public void writeDOMToXML(Node node, OutputStream os)
		throws UnsupportedEncodingException, IOException
	{
		SerializerFactory factory = getSerializerFactory();
		// A default OutputFormat is used for both stream and writer output.
		Serializer serializer = factory.makeSerializer(os,
			new OutputFormat());
		serialize(serializer, node);
	}

	public void writeDOMToXML(Node node, Writer writer) throws IOException
	{
		SerializerFactory factory = getSerializerFactory();
		Serializer serializer = factory.makeSerializer(writer,
			new OutputFormat());
		serialize(serializer, node);
	}

	public boolean isMutationEventDefaultPrevented(MutationEvent event)
	{
		// The cast assumes the event came from the Xerces DOM; any other event class throws
		// ClassCastException.
		return ((MutationEventImpl) event).preventDefault;
	}
}
