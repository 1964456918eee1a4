package com.dorrenex.funk.xui.ui;

import java.awt.Component;
import java.io.File;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.XUIPath;
import com.dorrenex.funk.xui.XUITestSupport;

/**
 * Runs the UI job documents of these tests: each document's model "m" reads a temporary data file.
 */
class Jobs
{
	static final String NS = "xmlns:c='http://interdimensions.com/funk/xui/classnode'";

	static File data;

	/** A frame document around body, with the model m over a new file holding the data. */
	static String frame(String data, String body) throws Exception
	{
		return "<c:JFrame " + NS + ">" + model(data)
			+ "<properties Title='Job' Size='640,480' Visible='true'/><children>" + body
			+ "</children></c:JFrame>";
	}

	static String model(String data) throws Exception
	{
		Jobs.data = XUITestSupport.write(data, ".xml");
		return "<model name='m'><link ref='" + Jobs.data.toURI() + "'/></model>";
	}

	static XUI run(String document) throws Exception
	{
		return XUITestSupport.run(XUITestSupport.write(document, ".xml"));
	}

	/** Runs the code on the event thread, then lets the queue settle. */
	static void edt(final Runnable code) throws Exception
	{
		SwingUtilities.invokeAndWait(code);
		XUITestSupport.settle();
	}

	/** The node at the XPath, from the document element. */
	static Node node(XUI xui, String xpath)
	{
		try {
			return XUIPath.getNode(xui.getDocument().getDocumentElement(), xpath);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The value of the node at path under the model m. */
	static String value(XUI xui, String path)
	{
		Node node = node(xui, "model('m')" + path);
		return node == null ? null : node.getNodeValue();
	}

	/** The element of the document whose attribute name is name. */
	static Element named(XUI xui, String name)
	{
		return (Element) node(xui, "//*[@name='" + name + "']");
	}

	static Component find(Class type, int index)
	{
		return XUITestSupport.find(type, index);
	}

	/** The showing button with the text, or null. */
	static JButton button(String text)
	{
		for (int i = 0; ; i++) {
			JButton button = (JButton) find(JButton.class, i);
			if (button == null || text.equals(button.getText())) {
				return button;
			}
		}
	}
}
