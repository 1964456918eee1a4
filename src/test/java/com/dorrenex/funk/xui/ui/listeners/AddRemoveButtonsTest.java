package com.dorrenex.funk.xui.ui.listeners;

import static com.dorrenex.funk.xui.ui.listeners.ListenerTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;

import javax.swing.JDialog;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Element;

import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.XUITestSupport;

/** XUIAddRemoveButtons adds a keyed item of a file model and removes one, moving its mapping. */
public class AddRemoveButtonsTest
{
	@After
	public void tearDown() throws Exception
	{
		XUITestSupport.closeAll();
	}

	/** Waits until the file holds the text or no longer does, then for the reloads after it. */
	private static void waitFor(File file, String text, boolean holds) throws Exception
	{
		for (int i = 0; i < 100 && read(file).contains(text) != holds; i++) {
			Thread.sleep(50);
		}
		XUITestSupport.settle();
	}

	/**
	 * The list model lists the ids; the keyed user model holds the user the mapping names; the
	 * buttons panel of the panel on the user model hands that model to the buttons, whose extra
	 * attributes are given.
	 */
	private static XUI usersFrame(File file, String buttonsAttributes) throws Exception
	{
		return frame(model("users", file).replace("<model", "<model list='true' key='id'")
			+ "<mapping from='$user' to='a'/>" + model("user", file).replace("<model",
				"<model key='id' tag='user' value='$user'").replace("</model>",
				"<default><user id='' name='New'/></default></model>"),
			"<class:XUIDefaultPanel model='user'><children><class:XUIButtonsPanel><children>"
			+ "<class:XUIAddRemoveButtons itemPath='/user'" + buttonsAttributes + " list='users'/>"
			+ "</children></class:XUIButtonsPanel></children></class:XUIDefaultPanel>");
	}

	@Test
	public void addAndRemove() throws Exception
	{
		File file = data("<users><user id='a' name='Ada'/><user id='b' name='Bob'/></users>");
		XUI xui = usersFrame(file, " mapping='user'");
		final Element mapping = node(xui, "//mapping");
		assertEquals("Ada", string(xui, "model('user')/user/@name"));

		// Add asks for the name; OK puts the default item under it and maps it
		press("Add");
		texts(window(JDialog.class), new String[] {"c"});
		press("OK");
		waitFor(file, "<user id=\"c\" name=\"New\"/>", true);
		assertEquals("c", mapping.getAttribute("to"));
		assertEquals("New", string(xui, "model('user')/user[@id='c']/@name"));
		assertEquals("c", string(xui, "model('users')/list/listitem[3]/@text"));

		// Remove, answered OK, deletes the mapped user and maps the next one
		onEDT(new Runnable() { public void run() { mapping.setAttribute("to", "a"); } });
		press("Remove");
		window(JDialog.class);
		press("OK");
		waitFor(file, "Ada", false);
		assertEquals("b", mapping.getAttribute("to"));
		assertEquals("Bob", string(xui, "model('user')/user/@name"));
		assertEquals("b", string(xui, "model('users')/list/listitem[1]/@text"));
		assertEquals("c", string(xui, "model('users')/list/listitem[2]/@text"));
		assertTrue(read(file).contains("<user id=\"b\" name=\"Bob\"/><user id=\"c\" name=\"New\"/>"));
	}

	/** Remove without a mapping attribute removes the current user and shows the default. */
	@Test
	public void removeWithoutAMapping() throws Exception
	{
		File file = data("<users><user id='a' name='Ada'/><user id='b' name='Bob'/></users>");
		XUI xui = usersFrame(file, "");
		press("Remove");
		window(JDialog.class);
		press("OK");
		waitFor(file, "Ada", false);
		assertEquals("New", string(xui, "model('user')/user/@name"));
		assertEquals("b", string(xui, "model('users')/list/listitem[1]/@text"));
		assertEquals("a", node(xui, "//mapping").getAttribute("to"));
	}
}
