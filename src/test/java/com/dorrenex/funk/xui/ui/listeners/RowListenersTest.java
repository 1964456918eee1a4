package com.dorrenex.funk.xui.ui.listeners;

import static com.dorrenex.funk.xui.ui.listeners.ListenerTestSupport.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.NodeList;

import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.XUIPath;
import com.dorrenex.funk.xui.XUITestSupport;
import com.dorrenex.funk.xui.ui.XUIDialog;
import com.dorrenex.funk.xui.ui.XUIScrollPaneList;
import com.dorrenex.funk.xui.ui.XUITable;

/** Table and list rows inserted, edited, moved and deleted by the row listeners, through the model. */
public class RowListenersTest
{
	@After
	public void tearDown() throws Exception
	{
		XUITestSupport.closeAll();
	}

	/** A button whose listener works on the table; its attributes go in its data element. */
	private static String button(String type, String text, String listener, String attributes)
	{
		return "<class:" + type + "><properties Text='" + text + "'/><listener type='DOMActivate' class='"
			+ listener + "'><data " + attributes + "/><Indirection xpath=\"xid('t')\"/>"
			+ "</listener></class:" + type + ">";
	}

	/** Text fields for the items id and name under the element with the id, which holds the items. */
	private static String fields(String id)
	{
		String field = "<class:XUITextField><init><int value='6'/></init><properties"
			+ " xui-ref.Text=\"xid('" + id + "')/items/item[%d]/@value\"/></class:XUITextField>";
		return String.format(field, 1) + String.format(field, 2);
	}

	/** A dialog on the row model, whose buttons close it; OK runs the extra listener first. */
	private static String dialog(String id, String okListener)
	{
		String close = "<listener type='DOMActivate' class='XUICloseDialogListener'><data model='row'"
			+ " dialog=\"xid('" + id + "')\"/></listener>";
		return "<class:XUIDialog xui:id='" + id + "'><properties Title='" + id + "' Visible='false'/><items>"
			+ "<item name='id' xpath=\"model('row')/person/@id\"/><item name='name' xpath=\"model('row')/person/@name\"/>"
			+ "</items><children><class:JPanel><children>" + fields(id)
			+ "<class:JButton><properties Text='OK'/>" + okListener + close + "</class:JButton>"
			+ "<class:JButton><properties Text='Cancel'/>" + close + "</class:JButton>"
			+ "</children></class:JPanel></children></class:XUIDialog>";
	}

	private static String rows(final XUITable table) throws Exception
	{
		final StringBuffer rows = new StringBuffer();
		onEDT(new Runnable() { public void run() {
			for (int i = 0; i < table.getRowCount(); i++) {
				rows.append(i > 0 ? " " : "").append(table.getValueAt(i, 0)).append(table.getValueAt(i, 1));
			}
		} });
		return rows.toString();
	}

	private static void select(final XUITable table, final int row) throws Exception
	{
		onEDT(new Runnable() { public void run() {
			if (row < 0) table.clearSelection(); else table.changeSelection(row, 0, false, false);
		} });
	}

	/** Presses the button, which finds no row selected: a message tells so, and OK closes it. */
	private static void pressUnselected(String text) throws Exception
	{
		press(text);
		Window message = window(JDialog.class);
		press("OK");
		XUITestSupport.settle();
		assertFalse(message.isShowing());
	}

	@Test
	public void tableRows() throws Exception
	{
		File file = data("<people><person id='1' name='Ada'/><person id='2' name='Bob'/></people>");
		File dest = data("<people/>");
		XUI xui = frame(model("people", file).replace("</model>",
				"<default><people><person id='' name=''/></people></default></model>")
			+ model("dest", dest) + "<model name='row' lazy='true'/>"
			+ dialog("edit", "") + dialog("new", "<listener type='DOMActivate' class='XUIInsertRowListener'>"
				+ "<data model='row' origModel='people' dialog=\"xid('new')\"/><Indirection xpath=\"xid('t')\"/></listener>"),
			"<class:XUITable xui:id='t'><init><class:XUITableModel model='people' itemPath='/people/person' key='id'/>"
			+ "</init><columns><column name='id'/><column name='name'/></columns><properties Clipboard='true'/></class:XUITable>"
			+ "<class:JPanel xui:id='form'><items><item name='id' value=''/><item name='name' value=''/></items><children>" + fields("form")
			+ "</children></class:JPanel>"
			+ button("JButton", "Add", "XUIInsertListener", "model='people' items=\"xid('form')/items/item\"")
			+ button("JButton", "Edit", "XUIModifyRowListener", "model='row' origModel='people' dialog=\"xid('edit')\"")
			+ "<class:JButton><properties Text='New'/><listener type='DOMActivate' class='XUIOpenDialogAndSetTempModel'>"
			+ "<data model='row' origModel='people' itemPath='/people/person' dialog=\"xid('new')\"/></listener></class:JButton>"
			+ button("JButton", "Move", "XUITransferListener", "model='people' destModel='dest' removeFromSource='true'")
			+ button("JButton", "Delete", "XUIDeleteListener", "model='people'")
			+ button("XUIDownButton", "Down", "XUIUpDownListener", "model='people' direction='down'"));
		XUITable table = (XUITable) XUITestSupport.find(XUITable.class);
		Window frame = window(JFrame.class);
		assertEquals("1Ada 2Bob", rows(table));
		select(table, -1);
		assertEquals("-1", string(xui, "xid('t')/properties/@SelectedRow"));
		pressUnselected("Delete");
		pressUnselected("Down");
		assertEquals("1Ada 2Bob", rows(table));

		// Add inserts the form's items, then clears them
		texts(frame, new String[] {"3", "Cy"});
		press("Add");
		XUITestSupport.settle();
		assertEquals("1Ada 2Bob 3Cy", rows(table));
		assertEquals(" ", texts(frame, null));
		assertTrue(read(file).contains("<person id=\"3\" name=\"Cy\"/>"));

		// the arrow moves the selected row down, in the model data
		select(table, 0);
		press("Down");
		XUITestSupport.settle();
		assertEquals("2Bob 1Ada 3Cy", rows(table));
		assertEquals("1", string(xui, "model('people')/people/person[2]/@id"));

		// Edit works on a copy in the row model: Cancel leaves the row, OK writes it back
		for (int i = 0; i < 2; i++) {
			press("Edit");
			Window edit = window(XUIDialog.class);
			assertEquals("1 Ada", texts(edit, new String[] {"1", "Ann"}));
			press(i == 0 ? "Cancel" : "OK");
			XUITestSupport.settle();
			assertFalse(edit.isShowing());
			assertEquals(i == 0 ? "2Bob 1Ada 3Cy" : "2Bob 1Ann 3Cy", rows(table));
		}
		assertTrue(read(file).contains("<person id=\"1\" name=\"Ann\"/>"));

		// New opens on the model default in the row model; OK adds that row
		press("New");
		Window add = window(XUIDialog.class);
		assertEquals(" ", texts(add, new String[] {"4", "Dee"}));
		press("OK");
		XUITestSupport.settle();
		assertEquals("2Bob 1Ann 3Cy 4Dee", rows(table));
		assertTrue(read(file).contains("<person id=\"4\" name=\"Dee\"/>"));

		// Move adds the selected row to the destination model and removes it here; Delete removes the next
		select(table, 0);
		press("Move");
		XUITestSupport.settle();
		assertTrue(read(dest).contains("<person id=\"2\" name=\"Bob\"/>"));
		assertEquals("1Ann 3Cy 4Dee", rows(table));
		press("Delete");
		XUITestSupport.settle();
		assertEquals("3Cy 4Dee", rows(table));
		assertFalse(read(file).contains("Bob") || read(file).contains("Ann"));
	}

	/**
	 * A list's rows, inserted from an item, moved up and deleted in the model data, then moved to
	 * an old list's model and back.
	 */
	@Test
	public void listRows() throws Exception
	{
		File dest = data("<tags/>");
		final XUI xui = frame(model("tags", data("<tags><tag name='x'/><tag name='y'/></tags>")) + model("dest", dest),
			"<class:XUIList xui:id='t'><init><class:XUIListModel model='tags' itemPath='/tags/tag' itemTagName='name'/>"
			+ "</init><properties/></class:XUIList><class:JPanel xui:id='form'><items><item name='name' value=''/>"
			+ "</items><children><class:XUITextField><init><int value='6'/></init><properties"
			+ " xui-ref.Text=\"xid('form')/items/item/@value\"/></class:XUITextField></children></class:JPanel>"
			+ button("JButton", "Add", "XUIInsertListener", "model='tags' items=\"xid('form')/items/item\"")
			+ button("JButton", "Delete", "XUIDeleteListener", "model='tags'")
			+ button("XUIUpButton", "Up", "XUIUpDownListener", "model='tags' direction='up'")
			+ button("JButton", "Move", "XUITransferListener", "model='tags' destModel='dest' removeFromSource='true'")
			+ "<class:XUIScrollPaneList xui:id='old' model='dest' itemPath='/tags/tag' itemTagName='name'><properties/>"
			+ "</class:XUIScrollPaneList>" + button("JButton", "Back", "XUITransferListener",
				"model='dest' destModel='tags' removeFromSource='true'").replace("xid('t')", "xid('old')"));
		final JList list = (JList) XUITestSupport.find(JList.class);
		texts(window(JFrame.class), new String[] {"z"});
		press("Add");
		XUITestSupport.settle();
		assertEquals("2", string(xui, "xid('t')/properties/@SelectedIndex"));
		press("Up");
		XUITestSupport.settle();
		assertEquals("z", string(xui, "model('tags')/tags/tag[2]/@name"));
		assertEquals("1", string(xui, "xid('t')/properties/@SelectedIndex"));
		onEDT(new Runnable() { public void run() { list.setSelectedIndex(0); } });
		press("Delete");
		XUITestSupport.settle();
		assertEquals(2, list.getModel().getSize());
		assertEquals("z", list.getModel().getElementAt(0));
		assertEquals("z", string(xui, "model('tags')/tags/tag[1]/@name"));

		// Move takes the selected z to the other list's model, Back brings it from there
		press("Move");
		XUITestSupport.settle();
		assertEquals("y", string(xui, "model('tags')/tags/tag/@name"));
		assertEquals("z", string(xui, "model('dest')/tags/tag/@name"));
		assertTrue(read(dest).contains("<tag name=\"z\"/>"));
		final XUIScrollPaneList old = (XUIScrollPaneList) XUITestSupport.find(XUIScrollPaneList.class);
		onEDT(new Runnable() { public void run() { old.setSelectedIndex(0); } });
		press("Back");
		XUITestSupport.settle();
		assertEquals("z", string(xui, "model('tags')/tags/tag[2]/@name"));
		assertEquals(0, old.getListSize());
	}

	/** Transfers in a row between a list and an old list: the receiving list shows each of its model's items. */
	@Test
	public void transferredRowsShown() throws Exception
	{
		XUI xui = frame(model("tags", data("<tags><tag name='a'/><tag name='b'/></tags>"))
			+ model("dest", data("<tags><tag name='c'/><tag name='d'/></tags>")),
			"<class:XUIList xui:id='t'><init><class:XUIListModel model='tags' itemPath='/tags/tag' itemTagName='name'/>"
			+ "</init><properties/></class:XUIList>"
			+ button("JButton", "Move", "XUITransferListener", "model='tags' destModel='dest' removeFromSource='true'")
			+ button("JButton", "Back", "XUITransferListener", "model='dest' destModel='tags' removeFromSource='true'")
				.replace("xid('t')", "xid('old')")
			+ "<class:XUIOldList xui:id='old' model='dest' itemPath='/tags/tag' itemTagName='name'><properties/></class:XUIOldList>");
		final JList[] lists = { (JList) XUITestSupport.find(JList.class, 0), (JList) XUITestSupport.find(JList.class, 1) };
		for (int i = 0; i < 10; i++) {
			final JList from = lists[i % 2];
			onEDT(new Runnable() { public void run() { from.setSelectedIndex(0); } });
			press(i % 2 == 0 ? "Move" : "Back");
			XUITestSupport.settle();
			NodeList items = (NodeList) XUIPath.getNodes(xui.getDocument().getDocumentElement(), "model('" + (i % 2 == 0 ? "dest" : "tags") + "')/tags/tag");
			assertEquals(items.getLength(), lists[1 - i % 2].getLastVisibleIndex() + 1);
		}
	}
}
