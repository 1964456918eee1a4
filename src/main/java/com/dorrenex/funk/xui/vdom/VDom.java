package com.dorrenex.funk.xui.vdom;

import com.dorroto.dom.DOM;
import com.dorroto.dom.DOMAdapter;
import com.dorroto.logging.Logger;
import com.dorrenex.funk.xui.util.Util;

import java.io.IOException;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;

// General utility methods of the virtual DOM.
public class VDom
{
	/**
	 * Every static method delegates to this one shared instance, so the debug, tracing and testing
	 * flags apply to the whole process.
	 */
	private static Util util = new Util();
	
	static final Logger logger = Logger.getLogger(VDom.class.getName());

	/**
	 * Runs once the document builder factory exists, before the builder is made.
	 */
	public interface Closure
	{
		void perform();
	}

	public static void setDebug(boolean isDebug)
	{
		util.setDebug(isDebug);
	}
	
	public static void setTracing(boolean isTracing)
	{
		util.setTracing(isTracing);
	}
	
	public static void setTesting(boolean isTesting)
	{
		util.setTesting(isTesting);
	}
	
	public static boolean isTesting()
	{
		return util.isTesting();
	}
	
	public static void testPrintln(String message)
	{
		util.testPrintln(message);
	}
	
	/**
	 * Prints the event's type, phase and targets while testing.
	 */
	public static void dumpEvent(Event event)
	{
		util.testPrintln("event type=" + event.getType() +
			" phase=" + DOM.getEventPhaseName(event.getEventPhase()) +
			" target=" + event.getTarget() +
			" currentTarget=" + event.getCurrentTarget());
	}
	
	public static void assertThat(boolean predicate)
	{
		util.assertThat(predicate);
	}
	
	public static void assertThat(boolean predicate, String message)
	{
		util.assertThat(predicate, message);
	}
	
	public static void printTodoErrors(Throwable th)
	{
		util.printTodoErrors(th);
	}
	
	public static void printShouldNotReachHere(Throwable th)
	{
		util.printShouldNotReachHere(th);
	}
	
	public static RuntimeException unimplemented()
	{
		return util.unimplemented();
	}
	
	public static RuntimeException doNotImplement()
	{
		return util.doNotImplement();
	}
	
	/**
	 * For a literal whose type does not have the interface method that was called.
	 */
	public static RuntimeException badType(Object literal)
	{
		return util.fatalException("BAD TYPE: " + literal.getClass().getName());
	}
	
	/**
	 * The virtual DOM passes its mutations on to the literal DOM.
	 */
	public static boolean isWriteable()
	{
		return true;
	}
	
	/**
	 * The owner element of an attribute, else the parent node. On a virtual node the result is
	 * virtual too.
	 */
	public static Node getNodeParentOrOwner(Node node)
	{
		if (node.getNodeType() == Node.ATTRIBUTE_NODE)
		{
			return ((Attr) node).getOwnerElement();
		}
		return node.getParentNode();
	}
	
	/**
	 * Walks up through parents and attribute owners, so an attribute inside ancestor counts.
	 */
	public static boolean isNodeDescendantOrSelf(Node node, Node ancestor)
	{
		for (; node != null; node = getNodeParentOrOwner(node))
		{
			if (node == ancestor)
			{
				return true;
			}
		}
		return false;
	}
	
	public static Node cloneNode(Node node, boolean deep)
	{
		return DOM.cloneNode(node, deep);
	}
	
	public static String getNodeTypeName(short nodeType)
	{
		return DOM.getNodeTypeName(nodeType);
	}
	
	public static String getNodeName(Node node)
	{
		return node.getNodeName();
	}
	
	/**
	 * The literal node of a virtual node; any other node is returned as it is.
	 */
	public static Node getLiteralNode(Node node)
	{
		return node instanceof VObject ? ((VObject) node).getLiteralNode() : node;
	}
	
	public static boolean isVirtualNode(Node node)
	{
		return node instanceof VObject;
	}
	
	/**
	 * True if an element of the list has the attribute attrName equal to value.
	 */
	public static boolean isInList(NodeList list, String value, String attrName)
	{
		int length = list.getLength();
		for (int i = 0; i < length; i++)
		{
			if (((Element) list.item(i)).getAttribute(attrName).equals(value))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The "text" attribute of the list item that follows the item whose "text" is value. Null when
	 * value is not in the list or its item is the last one.
	 */
	public static String nextValueInList(NodeList list, String value)
	{
		int length = list.getLength();
		for (int i = 0; i < length - 1; i++)
		{
			if (((Element) list.item(i)).getAttribute("text").equals(value))
			{
				return ((Element) list.item(i + 1)).getAttribute("text");
			}
		}
		return null;
	}
	
	/**
	 * Writes the XML of the node's literal (a document or an element) through the adapter of its
	 * literal document. Virtual nodes are written as their literal nodes, that is with their links
	 * unresolved. The serializer does its own layout, so indent is not used.
	 */
	public static void dumpXMLToWriter(Node node, Writer writer, String indent) throws IOException
	{
		Node literal = getLiteralNode(node);
		Document document = literal.getNodeType() == Node.DOCUMENT_NODE ?
			(Document) literal : literal.getOwnerDocument();
		DOMAdapter.getAdapter(document).writeDOMToXML(literal, writer);
	}
	
	/**
	 * Builds with Xerces' own factory, namespace aware and with deferred node expansion off, so
	 * every document is an org.apache.xerces.dom.DocumentImpl, the class DOMAdapter.newAdapter
	 * takes, and fires the mutation events the virtual DOM listens for.
	 */
	public static DocumentBuilder makeDocumentBuilder(Closure closure)
		throws ParserConfigurationException
	{
		DocumentBuilderFactory factory = new org.apache.xerces.jaxp.DocumentBuilderFactoryImpl();
		closure.perform();
		factory.setNamespaceAware(true);
		factory.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
		return factory.newDocumentBuilder();
	}
}
