/*
 * Runs a document through XUITestSupport.run with a DataLayer the test builds itself. It then
 * checks that XUI keeps that very instance, that the bound field shows the file's name Ada, and
 * that a later get on the layer returns a node owned by a Xerces DocumentImpl.
 */
package com.dorrenex.funk.xui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;

import javax.swing.JTextField;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;

import com.dorrenex.jrad.dataman.DataLayer;

public class XUIEmbedTest
{
	@After
	public void closeAll() throws Exception
	{
		XUITestSupport.closeAll();
	}

	/**
	 * A host program runs a document with its own DataLayer: XUI loads the model through it, and the
	 * host's later requests get documents from XUI's builder (Xerces, nodes expanded).
	 */
	@Test
	public void anEmbeddedRunUsesTheHostDataLayer() throws Exception
	{
		File data = XUITestSupport.write("<person name='Ada'/>", ".xml");
		File document = XUITestSupport.write(
			"<c:JFrame xmlns:c='http://interdimensions.com/funk/xui/classnode'>"
			+ "<model name='person'><link ref='" + data.toURI() + "'/></model>"
			+ "<properties Title='Host' DefaultCloseOperation='DISPOSE_ON_CLOSE' Visible='true'/>"
			+ "<children><c:XUITextField><properties xui-ref.Text=\"model('person')/person/@name\"/>"
			+ "</c:XUITextField></children></c:JFrame>", ".xml");
		// The layer starts with a builder from the JDK default factory, so the Xerces owner
		// expected at the end can only come from the builder XUI puts in.
		DataLayer dataLayer =
			new DataLayer(DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder());

		XUI xui = XUITestSupport.run(dataLayer, document);

		assertSame(dataLayer, xui.getDataLayer());
		assertEquals("Ada", ((JTextField) XUITestSupport.find(JTextField.class)).getText());
		assertEquals(org.apache.xerces.dom.DocumentImpl.class,
			dataLayer.get(data.toURI().toURL()).getOwnerDocument().getClass());
	}
}
