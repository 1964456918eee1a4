/*
 * Runs a document that uses the xui and xuiref namespaces, written to a temp file, through
 * XUITestSupport.run and checks what it builds. The document defines a frame holding a panel with
 * a button and a text field bound to model 'person'. The button has a Recorder listener whose
 * constructor arguments come from a noderef and an objectref. A lazy model 'later' is also
 * declared. Each test calls run afresh, and Recorder.last exposes the listener built by that run.
 * The @After method disposes every window, so the next test finds only its own components.
 */
package com.dorrenex.funk.xui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.DocumentEvent;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.UIEvent;

/**
 * A new-format document (root xui:xui, no toolkit attribute) run as XUI -xmlfile does.
 */
public class XUINewFormatTest
{
	/** The listener of the document: it gets a noderef and an objectref as its arguments. */
	public static class Recorder implements EventListener
	{
		/**
		 * Overwritten by every construction, so after run it holds that run's listener, whose
		 * fired count starts at 0.
		 */
		static Recorder last;
		Node person;
		JButton button;
		/**
		 * Counts every event delivered, whatever its type.
		 */
		int fired;

		public Recorder(Node person, JButton button)
		{
			this.person = person;
			this.button = button;
			last = this;
		}

		public void handleEvent(Event event)
		{
			fired++;
		}
	}

	private XUI xui;

	@After
	public void closeAll() throws Exception
	{
		XUITestSupport.closeAll();
	}

	/**
	 * Two data files: person for the eager model, later for the lazy one. The frame's Size,
	 * DefaultCloseOperation and Visible are set in its properties.
	 */
	private void run() throws Exception
	{
		File person = XUITestSupport.write("<person name='Ada'/>", ".xml");
		File later = XUITestSupport.write("<person name='Grace'/>", ".xml");
		xui = XUITestSupport.run(XUITestSupport.write(
			"<xui:xui xmlns:xui='http://www.dorroto.com/xui' xmlns:xr='http://www.dorroto.com/xuiref'>"
			+ "<xui:model name='person'><xui:link ref='" + person.toURI() + "'/></xui:model>"
			+ "<xui:model name='later' lazy='true'><xui:link ref='" + later.toURI() + "'/></xui:model>"
			+ "<xui:object class='JFrame'><xui:init><xui:string value='People'/></xui:init>"
			+ "<xui:object class='JPanel'><xui:constraint><xui:string value='North'/></xui:constraint>"
			+ "<xui:button xui:id='press'><xui:init><xui:string value='Press'/></xui:init>"
			+ "<xui:listener class='" + Recorder.class.getName() + "' type='DOMActivate'><xui:init>"
			+ "<xui:noderef ref=\"model('person')/person\"/><xui:objectref ref=\"xid('press')\"/>"
			+ "</xui:init></xui:listener></xui:button>"
			+ "<xui:object class='javax.swing.JTextField' xui:id='name'><xui:init><xui:int value='20'/></xui:init>"
			+ "<xui:properties xr:Text=\"model('person')/person/@name\"/></xui:object>"
			+ "</xui:object>"
			+ "<xui:properties Size='420,160' DefaultCloseOperation='2' Visible='true'/></xui:object>"
			+ "</xui:xui>", ".xml"));
	}

	/** Dispatches a DOMActivate event at the element with the xui:id, on the event thread. */
	private void activate(final String id) throws Exception
	{
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				try {
					// The field's id is looked up through XUIPath's xid function on the document
					// root.
					Node target = XUIPath.getNode(xui.getDocument().getDocumentElement(), "xid('" + id + "')");
					UIEvent event = (UIEvent) ((DocumentEvent) xui.getDocument()).createEvent("UIEvent");
					// Arguments: DOMActivate, bubbling, cancelable, no view, detail 1.
					event.initUIEvent("DOMActivate", true, true, null, 1);
					((EventTarget) target).dispatchEvent(event);
				} catch (Exception ex) {
					// Runnable cannot throw checked exceptions, so they are wrapped; invokeAndWait
					// then reports the failure to the caller.
					throw new RuntimeException(ex);
				}
			}
		});
	}

	@Test
	public void runBuildsTheFrameWithModelTextRefsAndListener() throws Exception
	{
		run();
		JButton button = (JButton) XUITestSupport.find(JButton.class);
		JTextField field = (JTextField) XUITestSupport.find(JTextField.class);
		JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(button);
		assertEquals("Press", button.getText());
		assertEquals("Ada", field.getText());
		assertEquals("People", frame.getTitle());
		// The properties give DefaultCloseOperation as 2, which this check ties to
		// DISPOSE_ON_CLOSE.
		assertEquals(JFrame.DISPOSE_ON_CLOSE, frame.getDefaultCloseOperation());
		assertSame(field.getParent(), button.getParent());
		assertEquals("North",
			((BorderLayout) frame.getContentPane().getLayout()).getConstraints(button.getParent()));

		assertSame(button, Recorder.last.button);
		// The noderef argument is the person element of model 'person', which holds name Ada.
		assertEquals("Ada", ((Element) Recorder.last.person).getAttribute("name"));
		// The listener sits on the button. An event on the sibling text field does not reach it,
		// so fired stays 0.
		activate("name");
		assertEquals(0, Recorder.last.fired);
		activate("press");
		assertEquals(1, Recorder.last.fired);
	}

	/** The frame takes its Size from the properties, and a click on the button runs its listener. */
	@Test
	public void frameHasItsSizeAndAClickRunsTheListener() throws Exception
	{
		run();
		final JButton button = (JButton) XUITestSupport.find(JButton.class);
		// Matches Size='420,160' from the frame's properties.
		assertEquals(new Dimension(420, 160), SwingUtilities.getWindowAncestor(button).getSize());
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				// A Swing click, not a dispatched DOM event, also reaches the listener, so this
				// fresh run counts exactly 1.
				button.doClick();
			}
		});
		assertEquals(1, Recorder.last.fired);
	}

	@Test
	public void lazyModelIsFetchedOnFirstUse() throws Exception
	{
		run();
		final Element[] found = new Element[2];
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				try {
					Element root = xui.getDocument().getDocumentElement();
					// Nothing is found under the lazy model's link element itself.
					found[0] = (Element) XUIPath.getNode(root, "xui:model[@name='later']/xui:link/*");
					// Resolving model('later') is the first use, which fetches the lazy model's
					// data.
					found[1] = (Element) XUIPath.getNode(root, "model('later')/person");
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}
		});
		assertEquals(null, found[0]);
		assertEquals("Grace", found[1].getAttribute("name"));
		// The element two levels above person is passed to isModelValid, which is true once the
		// fetch is done.
		assertTrue(xui.isModelValid((Element) found[1].getParentNode().getParentNode()));
	}
}
