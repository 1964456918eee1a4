package com.dorrenex.funk.xui;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.prefs.Preferences;

import org.junit.Test;
import org.w3c.dom.Element;

import com.dorrenex.jrad.winreg.WinRegContextFactory;

/**
 * Models fill their linked fields at start, each through its data layer call;
 * init content stands in for a fetch, and a lazy model is fetched on first use.
 */
public class XUIModelLoadTest extends ModelJobs
{
	@Test
	public void modelsFillTheirFieldsAtStartAndLazyOnFirstUse() throws Exception
	{
		File person = file("<person name='Ada'/>");
		File items = file("<items><item id='a' v='1'/><item id='b' v='2'/></items>");
		registry = Preferences.userRoot().node("xuiModelLoad" + System.nanoTime());
		System.setProperty(WinRegContextFactory.ROOT_PROPERTY, registry.name());
		registry.node("m/item#1").put("id", "x");
		registry.node("m/item#2").put("id", "y");
		registry.node("views/v/listitem#1").put("id", "y");

		final XUI xui = run("<model name='whole'>" + link(person) + "</model>"
			+ "<model name='keyed' key='id' tag='item' value='b'>" + link(items) + "</model>"
			+ "<model name='list' list='true' key='id'>" + link(items) + "</model>"
			+ "<model name='view' view='xwinreg://localhost/views/v' key='id'>"
			+ "<link ref='xwinreg://localhost/m'/></model>"
			+ "<model name='init'><link ref='file:/nonexistent.xml'/>"
			+ "<init><person name='Init'/></init></model>"
			+ "<model name='lazy' lazy='true'>" + link(person) + "</model>",
			new String[] {"model('whole')/person/@name", "model('keyed')/item/@v",
				"model('list')/list/listitem[2]/@text", "model('view')/m/item/@id",
				"model('init')/person/@name", "model('lazy')/person/@name"});

		String[] shown = {"Ada", "2", "b", "y", "Init", ""};
		for (int i = 0; i < shown.length; i++) {
			assertEquals(shown[i], field(i).getText());
		}
		assertEquals("true false", state(model(xui, "whole")));
		assertEquals("true false", state(model(xui, "view")));
		// Init content and a lazy model are not fetched data, so they stay invalid.
		assertEquals("false false", state(model(xui, "init")));
		final Element lazy = model(xui, "lazy");
		assertEquals("false false", state(lazy));

		edt(new Task()
		{
			public void run() throws Exception
			{
				xui.getModelDataIfInvalid(lazy);
			}
		});
		assertEquals("Ada", field(5).getText());
		assertEquals("true false", state(lazy));

		// An edit under <data> marks its model modified, for init content too.
		type(4, "Eve");
		assertEquals("false true", state(model(xui, "init")));
	}
}
