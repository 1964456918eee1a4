/*
 * Tests the dialog listeners on running documents. XUIEditListener opens a dialog whose items are
 * bound to a model, and XUICloseDialogListener closes it and leaves a close code in the dialog's
 * Value. XUIOpenDialogListener opens option panes, given inline or loaded from a file, and a
 * modeless XUIDialog2. Actions that may open a modal dialog are started with later or press, which
 * do not wait, and window then waits until the dialog is showing.
 */
package com.dorrenex.funk.xui.ui.listeners;

import static com.dorrenex.funk.xui.ui.listeners.ListenerTestSupport.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

import org.w3c.dom.Element;

import org.junit.After;
import org.junit.Test;

import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.XUITestSupport;
import com.dorrenex.funk.xui.ui.XUICloseMenuItem;
import com.dorrenex.funk.xui.ui.XUIDialog;
import com.dorrenex.funk.xui.ui.XUIDialog2;
import com.dorrenex.funk.xui.ui.XUITextField;

/** Dialogs opened, filled and closed by the dialog listeners of a running document. */
public class DialogListenersTest
{
	@After
	public void tearDown() throws Exception
	{
		XUITestSupport.closeAll();
	}

	/**
	 * Builds a button with the given text that closes dlg through XUICloseDialogListener for model
	 * person.
	 */
	private static String closer(String text)
	{
		return "<class:JButton><properties Text='" + text + "'/><listener type='DOMActivate'"
			+ " class='XUICloseDialogListener'><data model='person' dialog=\"xid('dlg')\"/>"
			+ "</listener></class:JButton>";
	}

	/** Edit opens the dialog on the items; Cancel and Exit leave the model, OK commits it to the file. */
	@Test
	public void editDialogCommitsOnOk() throws Exception
	{
		File file = data("<person name='Ada'/>");
		// The dialog item takes its source from the person's name, and the text field edits the
		// item's value, not the model itself.
		XUI xui = frame(model("person", file)
			+ "<class:XUIDialog xui:id='dlg'><properties Title='Edit' Visible='false'/>"
			+ "<items><item name='name' xui-ref.source=\"model('person')/person/@name\"/></items>"
			+ "<children><class:JPanel><children><class:XUITextField><init><int value='10'/></init>"
			+ "<properties xui-ref.Text=\"xid('dlg')/items/item/@value\"/></class:XUITextField>"
			+ closer("OK") + closer("Cancel")
			+ "<class:XUICloseMenuItem><listener type='close' class='XUICloseDialogListener'>"
			+ "<data model='person' dialog=\"xid('dlg')\"/></listener></class:XUICloseMenuItem>"
			+ "</children></class:JPanel></children></class:XUIDialog>",
			"<class:JButton><properties Text='Edit'/><listener type='DOMActivate' class='XUIEditListener'>"
			+ "<data model='person' commit='true' dialog=\"xid('dlg')\"/></listener></class:JButton>");
		final JButton edit = (JButton) XUITestSupport.find(JButton.class);
		// Cancel, the Exit menu item, then OK; the close value each leaves in the dialog's properties
		Class[] type = {JButton.class, XUICloseMenuItem.class, JButton.class};
		int[] index = {2, 0, 1};
		String[] value = {"2", "-1", "0"};
		// Each round enters Bob and closes the dialog one way; only the third round, OK with Value
		// 0, leaves Bob in the file.
		for (int i = 0; i < value.length; i++) {
			// Started without waiting, because the modal dialog would block the call.
			later(new Runnable() { public void run() { edit.doClick(); } });
			Window dialog = window(XUIDialog.class);
			final XUITextField field = (XUITextField) XUITestSupport.find(XUITextField.class);
			assertEquals("Ada", field.getText());
			final AbstractButton button = (AbstractButton) XUITestSupport.find(type[i], index[i]);
			// The field is set and the button clicked in one event, so the close sees the edited
			// value.
			onEDT(new Runnable() { public void run() { field.setText("Bob"); button.doClick(); } });
			assertFalse(dialog.isShowing());
			assertEquals(value[i], string(xui, "xid('dlg')/properties/@Value"));
			assertTrue(read(file).contains(i < 2 ? "Ada" : "Bob"));
		}
		// After the commit the model no longer counts as modified.
		assertEquals("false", string(xui, "model('person')/../@modified"));
	}

	/**
	 * A double click, Shift held, loads the option pane from dialogSource and opens it; the
	 * option chosen is its Value, each time it is shown. A button opens a second, modeless, dialog.
	 */
	@Test
	public void optionPaneFromSourceAndDialog2() throws Exception
	{
		// The option pane file is written into a temporary directory, whose URL is passed to XUI
		// beside the document path.
		File dir = java.nio.file.Files.createTempDirectory("xui").toFile();
		java.nio.file.Files.write(new File(dir, "ask.xml").toPath(), ("<class:XUIDialogOptionPane"
			+ " xmlns:class='http://interdimensions.com/funk/xui/classnode'><properties Message='Save?'"
			+ " OptionType='1' Visible='false'/></class:XUIDialogOptionPane>").getBytes());
		String open = "<listener type='%s' class='XUIOpenDialogListener'><data model='person' %s/></listener>";
		File doc = XUITestSupport.write("<class:JFrame xmlns:class='http://interdimensions.com/funk/xui/classnode'"
			+ " xmlns:xui='http://www.dorroto.com/xui'>" + model("person", data("<person/>"))
			+ "<class:XUIDialog2 xui:id='two'><init><Indirection xpath='../../..'/></init>"
			+ "<properties Title='Two' Visible='false'/><children><class:JLabel><properties Text='Inside'/>"
			+ "</class:JLabel></children></class:XUIDialog2>"
			+ "<properties Title='Test' Visible='true'/><children><class:JPanel><children>"
			+ "<class:JLabel xui:id='ask'><properties Text='Ask'/>" + String.format(open, "click",
			"dialog='class:XUIDialogOptionPane' dialogSource='ask.xml'") + "</class:JLabel>"
			+ "<class:JButton><properties Text='Two'/>" + String.format(open, "DOMActivate", "dialog=\"xid('two')\"")
			+ "</class:JButton></children></class:JPanel></children></class:JFrame>", ".xml");
		XUI xui = new XUI(null, dir.toURI().toURL(), null, doc.getPath());
		xui.run();
		XUITestSupport.settle();
		Element ask = node(xui, "xid('ask')");
		// A single click without Shift opens nothing, so no No button exists.
		mouse(ask, "click", 1, InputEvent.BUTTON1_MASK);
		XUITestSupport.settle();
		assertNull(button("No"));
		// shown twice, the pane answers both times
		for (int i = 0; i < 2; i++) {
			// The Value read below lies under the label, at the pane element loaded from ask.xml:
			// No leaves 1 and Yes leaves 0.
			mouse(ask, "click", 2, InputEvent.BUTTON1_MASK | InputEvent.SHIFT_MASK);
			Window pane = window(JDialog.class);
			press(i == 0 ? "No" : "Yes");
			XUITestSupport.settle();
			assertFalse(pane.isShowing());
			assertEquals(i == 0 ? "1" : "0", string(xui, "xid('ask')/class:XUIDialogOptionPane/properties/@Value"));
		}

		// The modeless second dialog opens, with its label as the first component of its content
		// pane.
		press("Two");
		XUIDialog2 two = (XUIDialog2) window(XUIDialog2.class);
		assertEquals("Inside", ((JLabel) two.getContentPane().getComponent(0)).getText());
	}

	/** Options given as an XUIObjectArray of strings: the Value is the index of the option clicked. */
	@Test
	public void optionPaneCustomOptions() throws Exception
	{
		String option = "<class:XUIString><properties String='%s'/></class:XUIString>";
		XUI xui = frame(model("person", data("<person/>")) + "<class:XUIDialogOptionPane xui:id='ask'>"
			+ "<properties Message='Save?' Visible='false'><Options><class:XUIObjectArray><children>"
			+ String.format(option, "Keep") + String.format(option, "Drop") + "</children>"
			+ "</class:XUIObjectArray></Options></properties></class:XUIDialogOptionPane>",
			"<class:JButton><properties Text='Ask'/><listener type='DOMActivate' class='XUIOpenDialogListener'>"
			+ "<data model='person' dialog=\"xid('ask')\"/></listener></class:JButton>");
		press("Ask");
		Window pane = window(JDialog.class);
		// Drop is the second option, so Value is 1.
		press("Drop");
		XUITestSupport.settle();
		assertFalse(pane.isShowing());
		assertEquals("1", string(xui, "xid('ask')/properties/@Value"));
	}
}
