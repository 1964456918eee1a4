package com.dorrenex.funk.xui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

import com.dorroto.logging.LogManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * A model operation longer than the nag delay offers a dialog whose Cancel stops it; a
 * failing one is logged and told to the user; without a bridged root neither ends in an assertion.
 */
public class XUIModelCommunicationTest extends ModelJobs
{
	static
	{
		// Read once, when XUI is loaded.
		System.setProperty("com.dorroto.xui.communicationNagDelay", "300");
	}

	private String url;

	@Before
	public void setUp() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				if (exchange.getRequestURI().getPath().equals("/slow")) {
					try {
						Thread.sleep(30000);
					} catch (InterruptedException ex) {
					}
				}
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		LogManager.getLogManager().getLogger("").addHandler(handler);
	}

	/** Starts getModelData(name) on the event thread; the result is what it threw, or "done". */
	private static Object[] getLater(final XUI xui, final String name)
	{
		final Object[] result = new Object[1];
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				try {
					xui.getModelData(model(xui, name));
					result[0] = "done";
				} catch (Exception ex) {
					result[0] = ex;
				}
			}
		});
		return result;
	}

	private static void click(String text) throws Exception
	{
		for (int tries = 0; tries < 100; tries++) {
			Thread.sleep(100);
			JButton button;
			for (int i = 0; (button = (JButton) XUITestSupport.find(JButton.class, i)) != null; i++) {
				if (text.equals(button.getText())) {
					final JButton found = button;
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							found.doClick();
						}
					});
					return;
				}
			}
		}
		throw new AssertionError("no button " + text);
	}

	private static Object await(Object[] result) throws Exception
	{
		for (int i = 0; i < 100 && result[0] == null; i++) {
			Thread.sleep(100);
		}
		return result[0];
	}

	@Test
	public void cancelStopsASlowOperationAndAFailureIsLoggedAndShown() throws Exception
	{
		XUI xui = XUITestSupport.run(XUITestSupport.write(frame("XUIButtonGroupFrame",
			"<model name='slow' lazy='true'><link ref='" + url + "/slow'/></model>"
			+ "<model name='gone' lazy='true'><link ref='" + url + "/gone'/></model>",
			new String[0]), ".xml"));

		long start = System.currentTimeMillis();
		Object[] result = getLater(xui, "slow");
		click("Cancel");
		assertTrue(String.valueOf(await(result)), result[0] instanceof ModelCancellationException);
		// The connection was aborted: the worker did not wait for the server's answer.
		assertTrue(System.currentTimeMillis() - start < 15000);
		// A cancelled operation is no communication error.
		assertTrue(severe.toString(), !severe.contains("Error getting data"));

		result = getLater(xui, "gone");
		click("OK");
		assertTrue(String.valueOf(await(result)), result[0] instanceof ModelException);
		assertTrue(severe.toString(), severe.contains("Error getting data"));
	}

	/** A failure with no short description, such as a missing file, shows the exception's message. */
	@Test
	public void aFileFailureIsShownWithItsMessage() throws Exception
	{
		XUI xui = XUITestSupport.run(XUITestSupport.write(frame("XUIButtonGroupFrame",
			"<model name='gone' lazy='true'><link ref='file:/nonexistent/gone.xml'/></model>",
			new String[0]), ".xml"));
		Object[] result = getLater(xui, "gone");
		JOptionPane pane = null;
		for (int i = 0; i < 100 && (pane = (JOptionPane) XUITestSupport.find(JOptionPane.class)) == null; i++) {
			Thread.sleep(100);
		}
		assertEquals("Could not get data for model: 'gone'", pane.getMessage());
		click("OK");
		assertTrue(String.valueOf(await(result)), result[0] instanceof ModelException);
	}

	@Test
	public void aFailureUnderARootWithoutBridgeIsReportedPlainly() throws Exception
	{
		XUI xui = XUITestSupport.run(XUITestSupport.write("<app><model name='gone' lazy='true'>"
			+ "<link ref='" + url + "/gone'/></model></app>", ".xml"));
		Object thrown = await(getLater(xui, "gone"));
		assertEquals(ModelException.class, thrown.getClass());
	}
}
