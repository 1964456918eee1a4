/*
 * Exercises saving, refetching, posting and removing models, each call made on the event thread
 * through edt, and checks the valid and modified flags after each step. The first test uses a
 * whole-file model and a second model whose file does not exist until later. The second test uses
 * a keyed model over a temp file and a view model over a Preferences node named through
 * WinRegContextFactory.ROOT_PROPERTY. The third test uses an http model served by an in-process
 * HttpServer that records every request.
 */
package com.dorrenex.funk.xui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.dorrenex.jrad.winreg.WinRegContextFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Refresh a model, save it back (whole, keyed, view), post it and remove it, with
 * valid and modified kept as XUI defines them.
 */
public class XUIModelSaveTest extends ModelJobs
{
	@Test
	public void refreshesAndSavesAWholeModelAlsoWhenItsDataCameLate() throws Exception
	{
		File person = file("<person name='Ada'/>");
		// The file is not created here, only at the later write call, so the model linked to it
		// has no data at start.
		File late = new File(person.getPath() + ".late");
		late.deleteOnExit();
		final XUI xui = run("<model name='m'>" + link(person) + "</model>"
			+ "<model name='late'>" + link(late) + "</model>",
			new String[] {"model('m')/person/@name", "model('late')/person/@name"});
		final Element m = model(xui, "m");
		final Element lateModel = model(xui, "late");

		// Field 0 shows model('m')/person/@name, so typing edits the model's data and sets
		// modified.
		type(0, "Bob");
		assertEquals("true true", state(m));
		edt(new Task()
		{
			public void run() throws Exception
			{
				// Saving clears modified but keeps valid, and the file then holds the typed name.
				xui.putModelData(m);
			}
		});
		assertEquals("true false", state(m));
		assertTrue(read(person), read(person).contains("name=\"Bob\""));

		// The file is overwritten behind the model; getModelData below must then show Cy, not the
		// saved Bob.
		write(person, "<person name='Cy'/>");
		write(late, "<person name='Lee'/>");
		edt(new Task()
		{
			public void run() throws Exception
			{
				xui.getModelData(m);
				// The late file exists now, so this fetch is the first to give the model data.
				xui.getModelData(lateModel);
			}
		});
		assertEquals("Cy", field(0).getText());
		assertEquals("true false", state(m));
		assertEquals("Lee", field(1).getText());

		// The first fetch failed, so its <data> came only now; an edit still marks it modified.
		type(1, "Max");
		assertEquals("true true", state(lateModel));
		edt(new Task()
		{
			public void run() throws Exception
			{
				xui.putModelData(lateModel);
			}
		});
		assertTrue(read(late), read(late).contains("name=\"Max\""));
	}

	@Test
	public void savesAKeyedModelByReplaceChildAndAViewModelByPutView() throws Exception
	{
		// key='id' with value='b' picks the item with id b, so field 0 shows its v, 2.
		File items = file("<items><item id='a' v='1'/><item id='b' v='2'/></items>");
		registry = Preferences.userRoot().node("xuiModelSave" + System.nanoTime());
		System.setProperty(WinRegContextFactory.ROOT_PROPERTY, registry.name());
		// Two registry children under m: x with w w0, and y with no w. The view node lists only x.
		registry.node("m/item#1").put("id", "x");
		registry.node("m/item#1").put("w", "w0");
		registry.node("m/item#2").put("id", "y");
		registry.node("views/v/listitem#1").put("id", "x");
		final XUI xui = run("<model name='keyed' key='id' tag='item' value='b'>" + link(items)
			+ "</model><model name='view' view='xwinreg://localhost/views/v' key='id'>"
			+ "<link ref='xwinreg://localhost/m'/></model>",
			new String[] {"model('keyed')/item/@v", "model('view')/m/item/@w"});

		// Field 1 is model('view')/m/item/@w, which is x's w0, replaced by w1.
		type(0, "20");
		type(1, "w1");
		edt(new Task()
		{
			public void run() throws Exception
			{
				xui.putModelData(model(xui, "keyed"));
				xui.putModelData(model(xui, "view"));
			}
		});
		String saved = read(items);
		// Item a keeps v 1 and item b now has v 20: only the keyed record is written back.
		assertTrue(saved, saved.contains("v=\"1\"") && saved.contains("v=\"20\""));
		assertEquals("true false", state(model(xui, "view")));
		// Only the child in the view is written; the other one stays.
		String[] children = registry.node("m").childrenNames();
		assertEquals(2, children.length);
		// The order of childrenNames is not fixed, so both w values are joined. Here x gives w1
		// and y gives "", so the result is w1 whichever comes first.
		assertEquals("w1", registry.node("m/" + children[0]).get("w", "")
			+ registry.node("m/" + children[1]).get("w", ""));
	}

	@Test
	public void postsWithReturnedNodesAndRemovesOverHttp() throws Exception
	{
		// Each entry is the method, a space, then the body. A POST gets an ok element with id 7;
		// any other method gets the person p.
		final List requests = new ArrayList();
		// Port 0 lets the system choose a free port, which is then read back for the link.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/p", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
				requests.add(exchange.getRequestMethod() + " " + body);
				byte[] reply = (exchange.getRequestMethod().equals("POST") ? "<ok id='7'/>"
					: "<p name='Pat'/>").getBytes("UTF-8");
				exchange.sendResponseHeaders(200, reply.length);
				exchange.getResponseBody().write(reply);
				exchange.close();
			}
		});
		server.start();
		final XUI xui = run("<model name='p'><link ref='http://127.0.0.1:"
			+ server.getAddress().getPort() + "/p'/></model>",
			new String[] {"model('p')/p/@name"});
		// An http: model is fetched on the worker while the start pumps events, so the frame
		// shows only once that fetch is done.
		for (int i = 0; i < 100 && field(0) == null; i++) {
			XUITestSupport.settle();
		}
		assertEquals("Pat", field(0).getText());

		type(0, "Pam");
		final Node[] returned = new Node[1];
		edt(new Task()
		{
			public void run() throws Exception
			{
				xui.postModelData(model(xui, "p"), returned);
			}
		});
		// Entry 0 is the first fetch, so entry 1 is the post, whose body is the edited data.
		String post = requests.get(1).toString();
		assertTrue(post, post.startsWith("POST ") && post.endsWith("<p name=\"Pam\"/>"));
		// The returned array gets the root of the POST reply.
		assertEquals("7", ((Element) returned[0]).getAttribute("id"));
		assertEquals("true false", state(model(xui, "p")));

		edt(new Task()
		{
			public void run() throws Exception
			{
				xui.removeModelData(model(xui, "p"));
			}
		});
		// The remove makes the third request.
		assertEquals(3, requests.size());
		// Its body is empty, so the entry ends with the space after the method.
		assertTrue(requests.get(2).toString(), requests.get(2).toString().endsWith(" "));
	}
}
