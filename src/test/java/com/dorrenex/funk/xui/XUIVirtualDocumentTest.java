/*
 * Builds one classnode-format frame in @BeforeClass and shares its document and root element, held
 * in static fields, across all tests. The frame's text field has a Text property bound to a model
 * attribute. The tests check how that binding shows in the virtual document: the Text attribute
 * resolves to the model's literal node, xid and getElementById agree, XPath runs over virtual
 * nodes, and a change to the model arrives as a mutation event on the properties element. Several
 * tests rename the person, so no test relies on the starting name.
 */
package com.dorrenex.funk.xui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;

import com.dorrenex.funk.xui.vdom.VDom;

/**
 * The virtual document XUI makes of a frame whose text field (xui:id "name") is linked to the
 * name of the person in a file model.
 */
public class XUIVirtualDocumentTest
{
	private static Document document;
	private static Element root;

	@BeforeClass
	public static void run() throws Exception
	{
		String data = XUITestSupport.write("<person name='Ada'/>", ".xml").toURI().toString();
		XUI xui = XUITestSupport.run(XUITestSupport.write(
			"<c:JFrame xmlns:c='http://interdimensions.com/funk/xui/classnode'"
			+ " xmlns:xui='http://www.dorroto.com/xui'>"
			+ "<model name='m'><link ref='" + data + "'/></model>"
			+ "<properties Title='T' DefaultCloseOperation='DISPOSE_ON_CLOSE' Visible='true'/>"
			+ "<children><c:XUITextField xui:id='name'><init><int value='20'/></init>"
			+ "<properties xui-ref.Text=\"model('m')/person/@name\"/></c:XUITextField></children>"
			+ "</c:JFrame>", ".xml"));
		// Static because @BeforeClass runs once and every test reads the same document.
		document = xui.getDocument();
		root = document.getDocumentElement();
	}

	@AfterClass
	public static void closeAll() throws Exception
	{
		XUITestSupport.closeAll();
	}

	private static Element properties() throws Exception
	{
		// Looks up the text field's properties element in the virtual document; each call repeats
		// the lookup.
		return (Element) XUIPath.getNode(root, "children/c:XUITextField/properties");
	}

	private static Node modelName() throws Exception
	{
		// Both sides of the identity checks go through VDom.getLiteralNode, so they compare the
		// nodes it returns.
		return VDom.getLiteralNode(XUIPath.getNode(root, "model('m')/person/@name"));
	}

	private static void onEventThread(Runnable runnable) throws Exception
	{
		SwingUtilities.invokeAndWait(runnable);
		// Settling after the task lets work it queued run before the assertions.
		XUITestSupport.settle();
	}

	@Test
	public void linkResolvesToTheModelNode() throws Exception
	{
		Attr text = properties().getAttributeNode("Text");
		// The virtual Text attribute leads to the same node as the model's name attribute.
		assertSame(modelName(), VDom.getLiteralNode(text));
		// The xui-ref.Text form of the source is not exposed as an attribute.
		assertEquals(null, properties().getAttributeNode("xui-ref.Text"));
	}

	@Test
	public void xidAndGetElementById() throws Exception
	{
		Element field = document.getElementById("name");
		assertEquals("c:XUITextField", field.getNodeName());
		assertSame(field, XUIPath.getNode(root, "xid('name')"));
	}

	@Test
	public void xpathOverVirtualNodes() throws Exception
	{
		// The frame's children hold just the text field.
		assertEquals(1, XUIPath.getNodes(root, "children/*").getLength());
		assertEquals(properties(), XUIPath.getNode(root, "xid('name')/properties"));
		assertEquals("T", XUIPath.getString(root, "properties/@Title"));
	}

	@Test
	public void literalChangeArrivesAsVirtualMutationEvent() throws Exception
	{
		final List events = new ArrayList();
		EventListener listener = new EventListener()
		{
			public void handleEvent(Event event)
			{
				events.add(event);
			}
		};
		final Element person = ((Attr) modelName()).getOwnerElement();
		((EventTarget) properties()).addEventListener("DOMAttrModified", listener, false);
		// The starting name is read, not assumed, because other tests may already have renamed the
		// person.
		String old = person.getAttribute("name");
		onEventThread(new Runnable()
		{
			public void run()
			{
				person.setAttribute("name", "Grace");
			}
		});
		((EventTarget) properties()).removeEventListener("DOMAttrModified", listener, false);
		// The change is made on the person element, yet exactly one event arrives, aimed at the
		// properties element and naming Text.
		assertEquals(1, events.size());
		MutationEvent event = (MutationEvent) events.get(0);
		assertEquals(properties(), event.getTarget());
		assertEquals("Text", event.getAttrName());
		assertEquals(old, event.getPrevValue());
		assertEquals("Grace", event.getNewValue());
	}

	/**
	 * The timeout ends the test if the dispatch never returns.
	 */
	@Test(timeout = 20000)
	public void listenerThatRemovesItselfLetsTheOthersRun() throws Exception
	{
		final List calls = new ArrayList();
		final EventTarget target = (EventTarget) properties();
		for (int i = 0; i < 2; i++)
		{
			target.addEventListener("DOMAttrModified", new EventListener()
			{
				public void handleEvent(Event event)
				{
					calls.add(this);
					// Each listener removes itself during dispatch; both must still be called, for
					// a count of 2.
					target.removeEventListener("DOMAttrModified", this, false);
				}
			}, false);
		}
		final Element person = ((Attr) modelName()).getOwnerElement();
		onEventThread(new Runnable()
		{
			public void run()
			{
				person.setAttribute("name", "Joan");
			}
		});
		assertEquals(2, calls.size());
	}

	@Test
	public void beanPropertySetFromTheDomAndCopiedBack() throws Exception
	{
		final JTextField field = (JTextField) XUITestSupport.find(JTextField.class);
		final Element person = ((Attr) modelName()).getOwnerElement();
		onEventThread(new Runnable()
		{
			public void run()
			{
				person.setAttribute("name", "Hedy");
			}
		});
		// A model change reaches the bean property.
		assertEquals("Hedy", field.getText());
		onEventThread(new Runnable()
		{
			public void run()
			{
				field.setText("Lin");
			}
		});
		// A bean change is copied back to both the model's literal node and the virtual Text
		// attribute.
		assertEquals("Lin", modelName().getNodeValue());
		assertEquals("Lin", properties().getAttribute("Text"));
	}
}
