/*
 * Runs documents whose listeners act on Swing components. The first test wires a check box to
 * XUIEnableListener on two text fields, one of them negated, and a button to a card switch. It
 * also has a label whose click opens a popup menu, and a button that opens a dialog and inserts
 * the escape entered there into an escape field. The other tests check the default property of the
 * enable listener, and check that a button group frame asks before leaving a modified panel and
 * reloads the model when the answer is No. Each document is built by ListenerTestSupport, and
 * every window is closed after each test.
 */
package com.dorrenex.funk.xui.ui.listeners;

import static com.dorrenex.funk.xui.ui.listeners.ListenerTestSupport.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Element;

import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.XUITestSupport;
import com.dorrenex.funk.xui.ui.XUIDialog;
import com.dorrenex.funk.xui.ui.XUIEscapeSequenceTextField;

/** Enabling, card and panel switching, popup menus and escape insertion by their listeners. */
public class ComponentListenersTest
{
	@After
	public void tearDown() throws Exception
	{
		XUITestSupport.closeAll();
	}

	/**
	 * Walks the labels by index until find returns null, and reports whether the first label with
	 * the text is showing; it gives false when no label has that text.
	 */
	private static boolean showing(String text)
	{
		for (int i = 0; XUITestSupport.find(JLabel.class, i) != null; i++) {
			JLabel label = (JLabel) XUITestSupport.find(JLabel.class, i);
			if (text.equals(label.getText())) {
				return label.isShowing();
			}
		}
		return false;
	}

	@Test
	public void enableCardsPopupAndEscape() throws Exception
	{
		// The first %s adds data attributes (here, negate), and the second names the xid of the
		// component to enable.
		String enable = "<listener type='DOMAttrModified' class='XUIEnableListener'><data property='Selected' %s/>"
			+ "<Indirection xpath=\"xid('%s')\"/></listener>";
		XUI xui = frame(model("m", data("<m/>"))
			+ "<class:JPopupMenu xui:id='menu'><children><class:JMenuItem><properties Text='Item'/></class:JMenuItem>"
			+ "</children></class:JPopupMenu>"
			+ "<class:XUIDialog xui:id='dlg'><properties Title='Escape' Visible='false'/><items><item name='escape'/>"
			+ "</items><children><class:JPanel><children><class:XUITextField><init><int value='6'/></init><properties"
			+ " xui-ref.Text=\"xid('dlg')/items/item/@value\"/></class:XUITextField><class:JButton><properties Text='OK'/>"
			+ "<listener type='DOMActivate' class='XUICloseDialogListener'><data model='m' dialog=\"xid('dlg')\"/>"
			+ "</listener></class:JButton></children></class:JPanel></children></class:XUIDialog>",
			"<class:JCheckBox><properties Text='Lock' Selected='false'/>" + String.format(enable, "", "a")
			+ String.format(enable, "negate='true'", "b") + "</class:JCheckBox>"
			+ "<class:JTextField xui:id='a'><properties Text='a'/></class:JTextField>"
			+ "<class:JTextField xui:id='b'><properties Text='b'/></class:JTextField>"
			+ "<class:XUICardLayoutPanel xui:id='cards'><children><class:JLabel><properties Name='one' Text='One'/></class:JLabel>"
			+ "<class:JLabel><properties Name='two' Text='Two'/></class:JLabel></children></class:XUICardLayoutPanel>"
			+ "<class:JButton><properties Text='Next'/><listener type='DOMActivate' class='XUIChangeCardListener'>"
			+ "<data card='two'/><Indirection xpath=\"xid('cards')\"/></listener></class:JButton>"
			+ "<class:JLabel xui:id='pop'><properties Text='Pop'/><listener type='click' class='XUIShowPopupMenuListener'>"
			+ "<data model='m' popupMenu=\"xid('menu')\"/></listener></class:JLabel>"
			+ "<class:XUIEscapeSequenceTextField xui:id='esc'><properties Text='ab'/></class:XUIEscapeSequenceTextField>"
			+ "<class:JButton><properties Text='Escape'/><listener type='DOMActivate' class='XUIEscapeSequenceTextFieldListener'>"
			+ "<data model='m' dialog=\"xid('dlg')\"/><Indirection xpath=\"xid('esc')\"/></listener></class:JButton>");

		// the check box enables a, and (negated) disables b
		JTextField a = (JTextField) XUITestSupport.find(JTextField.class, 0);
		JTextField b = (JTextField) XUITestSupport.find(JTextField.class, 1);
		// The first press selects Lock, so a is enabled and the negated b is disabled; the second
		// press clears it and swaps them back.
		for (int i = 0; i < 2; i++) {
			press("Lock");
			XUITestSupport.settle();
			assertEquals(i == 0, a.isEnabled());
			assertEquals(i == 1, b.isEnabled());
		}

		// Only the first card shows at the start; Next switches to the card named two.
		assertTrue(showing("One"));
		assertFalse(showing("Two"));
		press("Next");
		XUITestSupport.settle();
		assertFalse(showing("One"));
		assertTrue(showing("Two"));

		// the right button, Shift held, opens the popup menu; the left one does not
		Element pop = node(xui, "xid('pop')");
		// button("Item") finds the menu item only once the popup has opened; a plain left click
		// leaves it closed.
		mouse(pop, "click", 1, InputEvent.BUTTON1_MASK);
		XUITestSupport.settle();
		assertNull(button("Item"));
		// The mouse helper also sets the DOM shift flag from SHIFT_MASK.
		mouse(pop, "click", 1, InputEvent.BUTTON3_MASK | InputEvent.SHIFT_MASK);
		XUITestSupport.settle();
		assertNotNull(button("Item"));

		final XUIEscapeSequenceTextField esc = (XUIEscapeSequenceTextField) XUITestSupport.find(XUIEscapeSequenceTextField.class);
		// Escape opens dlg; the text field entered in it is bound to the dialog item's value.
		press("Escape");
		Window dialog = window(XUIDialog.class);
		texts(dialog, new String[] {"\\x41"});
		press("OK");
		XUITestSupport.settle();
		assertFalse(dialog.isShowing());
		// The escape entered in the dialog ends up in the field after "ab", in its written form.
		assertEquals("ab\\x41", esc.getText());
	}

	/** Without a property attribute, the listener checks the target's Enabled property. */
	@Test
	public void enableListenerChecksEnabledByDefault() throws Exception
	{
		// The data element has no property attribute.
		final XUI xui = frame(model("m", data("<m/>")), "<class:JCheckBox xui:id='src'><properties Text='Src' Enabled='false'/>"
			+ "<listener type='DOMAttrModified' class='XUIEnableListener'><data/><Indirection xpath=\"xid('t')\"/></listener>"
			+ "</class:JCheckBox><class:JTextField xui:id='t'><properties Text='t' Enabled='false'/></class:JTextField>");
		JTextField t = (JTextField) XUITestSupport.find(JTextField.class, 0);
		assertFalse(t.isEnabled());
		onEDT(new Runnable() {
			public void run()
			{
				try {
					// Changing the source's properties attribute fires DOMAttrModified on it,
					// which the listener turns into t's Enabled state.
					node(xui, "xid('src')/properties").setAttribute("Enabled", "true");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		assertTrue(t.isEnabled());
	}

	private static String panel(String name)
	{
		return "<class:XUIDefaultPanel model='" + name + "'><properties Name='" + name + "'/><children>"
			+ "<class:XUITextField><init><int value='10'/></init><properties xui-ref.Text=\"model('" + name
			+ "')/v/@text\"/></class:XUITextField></children></class:XUIDefaultPanel>";
	}

	/** Leaving a panel whose model is modified asks to save it; No reloads the model instead. */
	@Test
	public void panelSwitcherReloadsOnNo() throws Exception
	{
		File one = data("<v text='1'/>");
		XUITestSupport.run(XUITestSupport.write("<class:XUIButtonGroupFrame"
			+ " xmlns:class='http://interdimensions.com/funk/xui/classnode'>" + model("one", one)
			+ model("two", data("<v text='2'/>")) + "<properties Title='Switch' Size='400,300' Visible='true'/>"
			+ "<children>" + panel("one") + panel("two") + "</children></class:XUIButtonGroupFrame>", ".xml"));
		Window frame = window(JFrame.class);
		// texts reads "1 2" first and only then sets the first field to "changed", which modifies
		// model one.
		assertEquals("1 2", texts(frame, new String[] {"changed"}));
		press("two");
		Window ask = window(JDialog.class);
		press("No");
		XUITestSupport.settle();
		assertFalse(ask.isShowing());
		// After No, the panel shows its model's text again and the file still holds the old value.
		assertEquals("1 2", texts(frame, null));
		assertTrue(read(one).contains("text='1'"));
	}
}
