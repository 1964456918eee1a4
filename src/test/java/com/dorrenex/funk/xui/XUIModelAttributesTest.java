/*
 * Covers two kinds of remote data. A fresh Preferences node, passed through
 * WinRegContextFactory.ROOT_PROPERTY, backs the xwinreg models, and a local HTTP server on a free
 * port answers each path with its own number as the status. Both tests act on the event thread
 * through edt.
 */
package com.dorrenex.funk.xui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.prefs.Preferences;

import org.junit.Test;

import com.dorrenex.jrad.winreg.WinRegContextFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Setting attributes on a model's remote data, whole or keyed; pinging a model,
 * which passes over 403 and 404 but not other failures.
 */
public class XUIModelAttributesTest extends ModelJobs
{
	@Test
	public void setsAttributesOfTheWholeDataAndOfOneKeyedChild() throws Exception
	{
		// System.nanoTime makes the node name differ on every run, so keys left from earlier runs
		// cannot reach the reads below.
		registry = Preferences.userRoot().node("xuiModelAttributes" + System.nanoTime());
		System.setProperty(WinRegContextFactory.ROOT_PROPERTY, registry.name());
		registry.node("m/item#1").put("id", "x");
		registry.node("m/item#2").put("id", "y");
		// keyed picks the item child whose id is y, which is the node item#2; whole has no key and
		// so works on m itself.
		final XUI xui = run("<model name='whole'><link ref='xwinreg://localhost/m'/></model>"
			+ "<model name='keyed' key='id' tag='item' value='y'>"
			+ "<link ref='xwinreg://localhost/m'/></model>", new String[0]);

		edt(new Task()
		{
			public void run() throws Exception
			{
				Hashtable attributes = new Hashtable();
				attributes.put("a", "1");
				xui.setModelAttributes(model(xui, "whole"), attributes);
				// The table is changed after the first call, and the asserts then show that m kept
				// 1 while the keyed call wrote 2 to item#2 alone, leaving item#1 without a.
				attributes.put("a", "2");
				xui.setModelAttributes(model(xui, "keyed"), attributes);
			}
		});
		assertEquals("1", registry.node("m").get("a", null));
		assertEquals("2", registry.node("m/item#2").get("a", null));
		assertEquals(null, registry.node("m/item#1").get("a", null));
	}

	@Test
	public void pingPassesOverForbiddenAndMissingOnly() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				String path = exchange.getRequestURI().getPath();
				byte[] reply = "<p name='Pat'/>".getBytes("UTF-8");
				// substring(1) drops the leading slash, so the path /404 is answered with status
				// 404 and the same small body.
				exchange.sendResponseHeaders(Integer.parseInt(path.substring(1)), reply.length);
				exchange.getResponseBody().write(reply);
				exchange.close();
			}
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		final XUI xui = run("<model name='403' lazy='true'><link ref='" + url + "403'/></model>"
			+ "<model name='404' lazy='true'><link ref='" + url + "404'/></model>"
			+ "<model name='500' lazy='true'><link ref='" + url + "500'/></model>"
			+ "<model name='200' lazy='true'><link ref='" + url + "200'/></model>",
			new String[] {"model('200')/p/@name"});

		edt(new Task()
		{
			public void run() throws Exception
			{
				// Pinging 403 and 404 must not throw. Afterwards the 404 model reads false false,
				// while the 200 model, pinged only if invalid, is fetched and fills the field with
				// Pat.
				xui.pingModelData(model(xui, "403"));
				xui.pingModelData(model(xui, "404"));
				xui.pingModelDataIfInvalid(model(xui, "200"));
			}
		});
		assertEquals("false false", state(model(xui, "404")));
		assertEquals("Pat", field(0).getText());
		assertEquals("true false", state(model(xui, "200")));
		// A 500 is not passed over: the ping must throw ModelException out of edt.
		try {
			edt(new Task()
			{
				public void run() throws Exception
				{
					xui.pingModelData(model(xui, "500"));
				}
			});
			fail("a 500 is passed over");
		} catch (ModelException expected) {
		}
	}
}
