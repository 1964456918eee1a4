/*
 * Builds a frame from XUI markup in which a table lists the people of an XML file and a text field
 * shows the name at the path that a mapping's $who points to; both models read that same file. The
 * test rewrites the file between steps, so each assertion on the field shows whether the detail
 * model was fetched again. It covers selection remapping, a Refresh button, and a click listener
 * that fetches only on a Shift double click.
 */
package com.dorrenex.funk.xui.ui.listeners;

import static com.dorrenex.funk.xui.ui.listeners.ListenerTestSupport.*;
import static org.junit.Assert.*;

import java.awt.event.InputEvent;
import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Element;

import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.XUITestSupport;
import com.dorrenex.funk.xui.ui.XUITable;
import com.dorrenex.funk.xui.ui.XUITextField;

/** Selection remapping and model refetching by the model listeners. */
public class ModelListenersTest
{
	@After
	public void tearDown() throws Exception
	{
		XUITestSupport.closeAll();
	}

	/**
	 * Overwrites the whole file with two people, a then b, so table row 0 and person[1] hold a,
	 * and row 1 and person[2] hold b.
	 */
	private static void write(File file, String a, String b) throws Exception
	{
		FileWriter out = new FileWriter(file);
		out.write("<people><person name='" + a + "'/><person name='" + b + "'/></people>");
		out.close();
	}

	private static String text(final XUITextField field) throws Exception
	{
		// An anonymous Runnable may only capture final locals, so a one-slot array carries the
		// text out of the Runnable that onEDT runs.
		final String[] text = new String[1];
		onEDT(new Runnable() { public void run() { text[0] = field.getText(); } });
		return text[0];
	}

	@Test
	public void selectAndRefresh() throws Exception
	{
		File file = data("");
		write(file, "Ada", "Bob");
		String select = "<data model='%s' mapping='who' property='SelectedRow'/>";
		// the table lists the model people; the field shows the selected person of the model detail
		XUI xui = frame(model("people", file) + model("detail", file) + "<mapping from='$who' to='person[1]'/>",
			"<class:XUITable xui:id='t'><init><class:XUITableModel model='people' itemPath='/people/person'/></init>"
			+ "<columns><column name='name'/></columns><properties/>"
			+ "<listener type='DOMActivate' class='XUISelectListener'>" + String.format(select, "people") + "</listener>"
			+ "<listener type='click' class='XUISelectAndGetModelListener'>" + String.format(select, "detail")
			+ "</listener></class:XUITable>"
			+ "<class:XUITextField><init><int value='10'/></init>"
			+ "<properties xui-ref.Text=\"model('detail')/people/$who/@name\"/></class:XUITextField>"
			+ "<class:JButton><properties Text='Refresh'/><listener type='DOMActivate' class='XUIRefreshListener'>"
			+ "<data model='detail'/><Indirection xpath='/*'/></listener></class:JButton>");
		final XUITable table = (XUITable) XUITestSupport.find(XUITable.class);
		XUITextField field = (XUITextField) XUITestSupport.find(XUITextField.class);
		// Before any selection the mapping still points to person[1], so the field shows the first
		// name.
		assertEquals("Ada", text(field));

		// selecting the second row maps $who to it
		onEDT(new Runnable() { public void run() { table.changeSelection(1, 0, false, false); } });
		// Row index 1 is zero-based, while the XPath step is one-based, so the second row maps to
		// person[2].
		assertEquals("person[2]", string(xui, "//mapping/@to"));
		assertEquals("Bob", text(field));

		// The file now holds Ann and Bea, but the field keeps Bob until Refresh fetches the detail
		// model again; $who still points to person[2], so the field then shows Bea rather than
		// Ann.
		write(file, "Ann", "Bea");
		press("Refresh");
		XUITestSupport.settle();
		assertEquals("Bea", text(field));

		// a single click does not fetch; a double click, Shift held, does
		write(file, "Cat", "Dan");
		Element element = node(xui, "xid('t')");
		mouse(element, "click", 1, InputEvent.BUTTON1_MASK);
		XUITestSupport.settle();
		// The file now holds Cat and Dan, yet the field still shows Bea, so the single click
		// fetched nothing.
		assertEquals("Bea", text(field));
		mouse(element, "click", 2, InputEvent.BUTTON1_MASK | InputEvent.SHIFT_MASK);
		XUITestSupport.settle();
		// The Shift double click fetched the detail model; the selection is still the second row,
		// so the field shows Dan.
		assertEquals("Dan", text(field));
	}
}
