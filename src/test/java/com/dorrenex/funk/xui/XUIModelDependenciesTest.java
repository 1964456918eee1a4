/*
 * Builds models a, c and b, where b's modeldependencies name a (in the second test a and c), and
 * watches b's valid attribute and its field as the other models are saved or invalidated. b's file
 * is rewritten after the first load, so a changed field shows that b was read again.
 */
package com.dorrenex.funk.xui;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Saving or invalidating a model invalidates the models that name it in their
 * modeldependencies, which are fetched again on next use; an edited dependency list is followed.
 */
public class XUIModelDependenciesTest extends ModelJobs
{
	@Test
	public void dependentsAreInvalidatedAndFetchedAgain() throws Exception
	{
		File b = file("<b n='1'/>");
		final XUI xui = run("<model name='a'>" + link(file("<a n='x'/>")) + "</model>"
			+ "<model name='c'>" + link(file("<c/>")) + "</model>"
			+ "<model name='b'>" + link(b) + "<modeldependencies><modeldependency name='a'/>"
			+ "</modeldependencies></model>",
			new String[] {"model('a')/a/@n", "model('b')/b/@n"});
		final Element a = model(xui, "a");
		final Element c = model(xui, "c");
		final Element dependent = model(xui, "b");

		// Typing into a's field gives a something to save; b's file then changes from 1 to 2 while
		// b still shows 1.
		type(0, "y");
		write(b, "<b n='2'/>");
		edt(new Task()
		{
			public void run() throws Exception
			{
				xui.putModelData(a);
			}
		});
		// Saving a leaves b invalid but not yet fetched again, so its field keeps the old 1 until
		// fetchB asks for it.
		assertEquals("false false", state(dependent));
		assertEquals("1", field(1).getText());
		fetchB(xui);
		assertEquals("2", field(1).getText());

		edt(new Task()
		{
			public void run() throws Exception
			{
				xui.invalidateModel(a);
			}
		});
		assertEquals("false", dependent.getAttribute("valid"));
		fetchB(xui);

		// b now depends on c instead of a.
		edt(new Task()
		{
			public void run() throws Exception
			{
				Element list = XUI.getChildElement(dependent, "modeldependencies");
				XUI.getChildElement(list, "modeldependency").setAttribute("name", "c");
				// With the dependency renamed to c, invalidating a no longer reaches b, which
				// stays valid; invalidating c then makes it invalid.
				xui.invalidateModel(a);
			}
		});
		assertEquals("true", dependent.getAttribute("valid"));
		edt(new Task()
		{
			public void run() throws Exception
			{
				xui.invalidateModel(c);
			}
		});
		assertEquals("false", dependent.getAttribute("valid"));
	}

	@Test
	public void anEditedListOfTwoDependenciesIsFollowed() throws Exception
	{
		final XUI xui = run("<model name='a'>" + link(file("<a/>")) + "</model>"
			+ "<model name='c'>" + link(file("<c/>")) + "</model>"
			+ "<model name='d'>" + link(file("<d/>")) + "</model>"
			+ "<model name='b'>" + link(file("<b n='1'/>")) + "<modeldependencies>"
			+ "<modeldependency name='a'/><modeldependency name='c'/></modeldependencies></model>",
			new String[] {"model('b')/b/@n"});
		final Element dependent = model(xui, "b");

		// b now depends on d and c.
		edt(new Task()
		{
			public void run() throws Exception
			{
				Element list = XUI.getChildElement(dependent, "modeldependencies");
				// Only the first modeldependency is renamed, so the list becomes d and c, and
				// invalidating d must reach b.
				XUI.getChildElement(list, "modeldependency").setAttribute("name", "d");
				xui.invalidateModel(model(xui, "d"));
			}
		});
		assertEquals("false", dependent.getAttribute("valid"));
	}

	private static void fetchB(final XUI xui) throws Exception
	{
		edt(new Task()
		{
			public void run() throws Exception
			{
				xui.getModelDataIfInvalid(model(xui, "b"));
			}
		});
		// Each fetch must leave b in the state true false.
		assertEquals("true false", state(model(xui, "b")));
	}
}
