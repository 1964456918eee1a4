/*
 * Checks that $ mappings reach both a model's link URL and a text field's xui-ref path, using
 * three temporary folders, each holding a p.xml with a different person. The test changes a
 * mapping's to attribute, replaces the link, then replaces the mapping element, and reads the
 * field after each step. Each DOM change runs on the event thread through edt, and getModelData is
 * called after a link or mapping is replaced.
 */
package com.dorrenex.funk.xui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

import com.dorroto.logging.LogManager;

/**
 * Mappings resolved in a model's link URL and in a field's xui-ref path; a changed mapping
 * re-resolves what depends on it, and a removed link or mapping can be made anew.
 */
public class XUIMappingTest extends ModelJobs
{
	private static File dir(String person) throws Exception
	{
		// Each person gets a folder of its own, so only the mapping of $dir decides which p.xml
		// the link reads.
		File dir = Files.createTempDirectory("xui").toFile();
		write(new File(dir, "p.xml"), person);
		new File(dir, "p.xml").deleteOnExit();
		dir.deleteOnExit();
		return dir;
	}

	@Test
	public void mappingsResolveAndFollowChanges() throws Exception
	{
		File one = dir("<person name='Ada' email='ada@one'/>");
		final File two = dir("<person name='Bo' email='bo@two'/>");
		final File three = dir("<person name='Cy' email='cy@three'/>");
		// $dir picks the folder in the link and $attr the attribute in the field path, so the
		// field first shows the name Ada.
		final XUI xui = run("<mapping from='$dir' to='" + one + "'/><mapping from='$attr' to='@name'/>"
			+ "<model name='m'><link ref='file:$dir/p.xml'/></model>",
			new String[] {"model('m')/person/$attr"});
		final Element root = xui.getDocument().getDocumentElement();
		final Element m = model(xui, "m");
		assertEquals("Ada", field(0).getText());

		final List events = new ArrayList();
		EventListener listener = new EventListener()
		{
			public void handleEvent(Event event)
			{
				events.add(event.getType());
			}
		};
		((EventTarget) root).addEventListener("XUIMappingChangeRequest", listener, true);
		((EventTarget) root).addEventListener("XUIMappingChange", listener, true);
		edt(new Task()
		{
			public void run() throws Exception
			{
				// Pointing $attr at @email makes the field path yield the email; the capturing
				// listeners record a change request before the change.
				XUI.getMapping(root, "attr").setAttribute("to", "@email");
			}
		});
		assertEquals("ada@one", field(0).getText());
		assertTrue(events.toString(), events.indexOf("XUIMappingChangeRequest") >= 0
			&& events.indexOf("XUIMappingChange") > events.indexOf("XUIMappingChangeRequest"));

		// A new link with the mapping; the removed link's descriptor goes with it.
		LogManager.getLogManager().getLogger("").addHandler(handler);
		edt(new Task()
		{
			public void run() throws Exception
			{
				Element link = XUI.getChildElement(m, "link");
				m.removeChild(link);
				link = m.getOwnerDocument().createElement("link");
				// The new link writes the mapping as $(dir), so the parenthesised form must
				// resolve too; with $dir moved to folder two and $attr still @email, the field
				// shows bo@two.
				link.setAttribute("ref", "file:$(dir)/p.xml");
				m.appendChild(link);
				XUI.getMapping(root, "dir").setAttribute("to", two.getPath());
				xui.getModelData(m);
			}
		});
		assertEquals("bo@two", field(0).getText());

		// A mapping made anew after its removal is the one the link resolves.
		edt(new Task()
		{
			public void run() throws Exception
			{
				Element mapping = XUI.getMapping(root, "dir");
				root.removeChild(mapping);
				mapping = root.getOwnerDocument().createElement("mapping");
				mapping.setAttribute("from", "$dir");
				mapping.setAttribute("to", three.getPath());
				// The new mapping is inserted ahead of the model element, and the next fetch must
				// read folder three.
				root.insertBefore(mapping, m);
				xui.getModelData(m);
			}
		});
		assertEquals("cy@three", field(0).getText());
		assertEquals("[]", severe.toString());
	}
}
