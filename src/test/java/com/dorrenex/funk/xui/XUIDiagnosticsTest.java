package com.dorrenex.funk.xui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

import com.dorroto.logging.Level;
import com.dorroto.logging.LogManager;
import com.dorroto.logging.LogRecord;
import com.dorroto.logging.Logger;
import com.dorrenex.funk.ConsoleFormatter;
import com.dorrenex.funk.LogRecordMap;
import com.dorrenex.funk.xui.vdom.VDocument;

public class XUIDiagnosticsTest
{
	static
	{
		// Read by com.dorroto.Debug when XUI loads: above 0 turns on the timings, not the XML dumps.
		System.setProperty("com.dorrenex.funk.xui.XUI.debug", "1");
	}

	private static final String SEPARATOR = "#{78}\n";

	@After
	public void closeAll() throws Exception
	{
		XUITestSupport.closeAll();
	}

	/**
	 * A model whose file is missing, a component and a listener of unknown classes are logged on the
	 * console, each exception chain in one entry; the component shows as a red panel and the window
	 * opens.
	 */
	@Test
	public void failuresAreLoggedAndTheWindowStillOpens() throws Exception
	{
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		ConsoleFormatter formatter = new ConsoleFormatter(true);
		formatter.adapter = VDocument.getErrorNodeAdapter();
		XUIConsoleHandler handler = new XUIConsoleHandler(console, formatter);
		Logger root = LogManager.getLogManager().getLogger("");
		root.addHandler(handler);
		try {
			XUITestSupport.run(XUITestSupport.write(
				"<c:JFrame xmlns:c='http://interdimensions.com/funk/xui/classnode'>"
				+ "<model name='person'><link ref='file:/nonexistent/person.xml'/></model>"
				+ "<listener type='DOMActivate' class='NoSuchListener'/>"
				+ "<properties Title='Bad' DefaultCloseOperation='DISPOSE_ON_CLOSE' Visible='true'/>"
				+ "<children><c:NoSuchComponent/><c:XUITextField/></children></c:JFrame>", ".xml"));
		} finally {
			root.removeHandler(handler);
		}
		String output = console.toString();
		assertTrue(output, output.matches("(?s).*" + SEPARATOR
			+ "LEVEL = SEVERE\nMESSAGE = 'Exception caught while initializing model'\n((?!" + SEPARATOR
			+ ").)*\nURL = 'file:/nonexistent/person.xml'\n((?!" + SEPARATOR
			+ ").)*JradException: resource does not exist.*"));
		assertTrue(output, output.contains("LEVEL = SEVERE\nMESSAGE = 'Could not create object'\n"));
		assertTrue(output, output.contains("Could not create object for bridge NoSuchListener"));

		assertNotNull(XUITestSupport.find(JTextField.class));
		for (int i = 0; !Color.red.equals(XUITestSupport.find(JPanel.class, i).getBackground()); i++) {
		}
	}

	/** The records of one exception chain stay in one entry when a garbage collection comes between them. */
	@Test
	public void recordsOfAChainOutliveAGarbageCollection() throws Exception
	{
		Exception cause = new Exception("cause");
		LogRecordMap.add(new LogRecord(Level.SEVERE, "first"), cause);
		System.gc();
		LogRecordMap.add(new LogRecord(Level.SEVERE, "second"), new Exception(cause));
		assertEquals(2, LogRecordMap.getList(cause).size());
	}

	/** The timings of the start are printed, one line each, and no XML dumps at this level. */
	@Test
	public void debugLevel1PrintsTheTimings() throws Exception
	{
		String data = XUITestSupport.write("<m/>", ".xml").toURI().toString();
		PrintStream err = System.err;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		System.setErr(new PrintStream(console, true));
		try {
			XUITestSupport.run(XUITestSupport.write(
				"<c:JFrame xmlns:c='http://interdimensions.com/funk/xui/classnode'>"
				+ "<model name='m'><link ref='" + data + "'/></model>"
				+ "<properties DefaultCloseOperation='DISPOSE_ON_CLOSE' Visible='true'/></c:JFrame>",
				".xml"));
		} finally {
			System.setErr(err);
		}
		String output = console.toString();
		assertTrue(output, output.matches("(?s)Created new DocumentBuilderFactory +[0-9:.,]+; [0-9:.,]+\n"
			+ ".*\nInitialized model data \\(m\\) +[0-9:.,]+; [0-9:.,]+\n"
			+ ".*\nWindow opened +[0-9:.,]+; [0-9:.,]+\n.*"));
		assertFalse(output, output.contains("Got model XML"));
	}
}
