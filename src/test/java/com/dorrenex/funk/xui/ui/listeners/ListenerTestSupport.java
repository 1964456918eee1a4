package com.dorrenex.funk.xui.ui.listeners;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;
import org.w3c.dom.events.DocumentEvent;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MouseEvent;

import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.XUIPath;
import com.dorrenex.funk.xui.XUITestSupport;

/** Runs listener documents: a frame holding the given models and children. */
class ListenerTestSupport
{
	/** Runs a visible frame whose element holds head (models, dialogs) and the children. */
	static XUI frame(String head, String children) throws Exception
	{
		return XUITestSupport.run(XUITestSupport.write(
			"<class:JFrame xmlns:class='http://interdimensions.com/funk/xui/classnode'"
			+ " xmlns:xui='http://www.dorroto.com/xui'>" + head
			+ "<properties Title='Test' Size='400,300' DefaultCloseOperation='DISPOSE_ON_CLOSE'"
			+ " Visible='true'/><children><class:JPanel><children>" + children
			+ "</children></class:JPanel></children></class:JFrame>", ".xml"));
	}

	/** A model element named name over a new data file holding xml. */
	static String model(String name, File file)
	{
		return "<model name='" + name + "'><link ref='file:" + file.getPath() + "'/></model>";
	}

	static File data(String xml) throws Exception
	{
		return XUITestSupport.write(xml, ".xml");
	}

	static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	static Element node(XUI xui, String xpath) throws Exception
	{
		return (Element) XUIPath.getNode(xui.getDocument().getDocumentElement(), xpath);
	}

	static String string(XUI xui, String xpath) throws Exception
	{
		return XUIPath.getString(xui.getDocument().getDocumentElement(), xpath);
	}

	/** Runs the action on the event queue and waits until it and what it queued are done. */
	static void onEDT(Runnable action) throws Exception
	{
		SwingUtilities.invokeAndWait(action);
		XUITestSupport.settle();
	}

	/** Starts the action on the event queue without waiting: it may open a modal dialog. */
	static void later(Runnable action) throws Exception
	{
		SwingUtilities.invokeLater(action);
	}

	/** The texts of the text fields in the container, in order; then sets those texts has. */
	static String texts(final Container container, final String[] texts) throws Exception
	{
		final List fields = new ArrayList();
		collect(container, fields);
		final StringBuffer result = new StringBuffer();
		onEDT(new Runnable()
		{
			public void run()
			{
				for (int i = 0; i < fields.size(); i++) {
					JTextField field = (JTextField) fields.get(i);
					result.append(i > 0 ? " " : "").append(field.getText());
					if (texts != null && i < texts.length && texts[i] != null) {
						field.setText(texts[i]);
					}
				}
			}
		});
		return result.toString();
	}

	private static void collect(Container container, List fields)
	{
		for (int i = 0; i < container.getComponentCount(); i++) {
			Component child = container.getComponent(i);
			if (child instanceof JTextField) {
				fields.add(child);
			} else if (child instanceof Container) {
				collect((Container) child, fields);
			}
		}
	}

	/** Waits for a showing window of the class. */
	static Window window(Class type) throws Exception
	{
		for (int i = 0; i < 100; i++) {
			Window[] windows = Window.getWindows();
			for (int j = 0; j < windows.length; j++) {
				if (type.isInstance(windows[j]) && windows[j].isShowing()) {
					XUITestSupport.settle();
					return windows[j];
				}
			}
			Thread.sleep(50);
		}
		return null;
	}

	/** The showing button with the text. */
	static AbstractButton button(String text)
	{
		for (int i = 0; XUITestSupport.find(AbstractButton.class, i) != null; i++) {
			AbstractButton button = (AbstractButton) XUITestSupport.find(AbstractButton.class, i);
			if (text.equals(button.getText())) {
				return button;
			}
		}
		return null;
	}

	/** Presses the button on the event queue without waiting: it may open a modal dialog. */
	static void press(String text) throws Exception
	{
		final AbstractButton button = button(text);
		later(new Runnable()
		{
			public void run()
			{
				button.doClick();
			}
		});
	}

	/**
	 * Dispatches a DOM mouse event on the element as DOMToSwingListener does (the AWT modifiers
	 * in the button field), without waiting.
	 */
	static void mouse(final Element element, final String type, final int clicks, final int modifiers)
		throws Exception
	{
		later(new Runnable()
		{
			public void run()
			{
				MouseEvent event = (MouseEvent) ((DocumentEvent) element.getOwnerDocument())
					.createEvent("MouseEvent");
				event.initMouseEvent(type, true, true, null, clicks, 0, 0, 5, 5, false, false,
					(modifiers & java.awt.event.InputEvent.SHIFT_MASK) != 0, false,
					(short) modifiers, (EventTarget) element);
				((EventTarget) element).dispatchEvent(event);
			}
		});
	}
}
