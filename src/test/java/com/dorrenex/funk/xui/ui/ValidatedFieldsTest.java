/*
 * Builds one form bound to model m, with one field of each validated kind, and checks that each
 * field shows its attribute. It then checks that inserts the field refuses leave the model as it
 * was, and that accepted edits reach the model. Later steps cover clamping on focus loss, the
 * conversion from hours to seconds, spinner steps and escape-aware editing. Each group of edits
 * runs inside one Jobs.edt block, and the assertions after it read attributes back through
 * Jobs.value, so the edits in a block build on one another.
 */
package com.dorrenex.funk.xui.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JSpinner;
import javax.swing.text.Document;

import org.junit.After;
import org.junit.Test;

import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.XUITestSupport;

/**
 * Validated input fields bound to the model m: each field shows its attribute, refuses what its
 * document refuses and writes accepted edits back.
 */
public class ValidatedFieldsTest
{
	@After
	public void closeAll() throws Exception
	{
		XUITestSupport.closeAll();
	}

	private static String field(String type, String props, String attr)
	{
		return "<c:" + type + "><properties " + props + " xui-ref.Text=\"model('m')/c/@" + attr
			+ "\"/></c:" + type + ">";
	}

	@Test
	public void fieldsShowCheckAndWriteTheirModelValues() throws Exception
	{
		// The model has one attribute per field, and colors gives the combo its three items; secs
		// holds 5400 seconds and esc holds the escape \x41 in its written form.
		final XUI xui = Jobs.run(Jobs.frame("<c name='abc' port='80' big='7' ip='10.0.0.1' secs='5400'"
			+ " esc='a\\x41z' pw='secret' text='hi' flag='true' color='green' count='3'>"
			+ "<colors><color n='red'/><color n='green'/><color n='blue'/></colors></c>",
			"<c:XUIForm2><children>"
			+ field("XUITextField", "MaxChars='5'", "name")
			+ field("XUIIntTextField", "Max='100'", "port")
			+ field("XUILongTextField", "", "big")
			+ field("XUIIPTextField", "", "ip")
			+ field("XUIHoursToSecondsTextField", "", "secs")
			+ field("XUIEscapeSequenceTextField", "", "esc")
			+ field("XUIPasswordField", "MaxChars='8'", "pw")
			+ field("XUITextArea", "", "text")
			+ "<c:XUICheckBox><properties xui-ref.Selected=\"model('m')/c/@flag\"/></c:XUICheckBox>"
			+ "<c:XUIComboBox><init><c:XUIComboBoxModel model='m' itemPath='/c/colors/color'"
			+ " itemTagName='n'/></init><properties xui-ref.SelectedItem=\"model('m')/c/@color\"/>"
			+ "</c:XUIComboBox>"
			+ "<c:XUINumberSpinner><properties Maximum='10' xui-ref.Value=\"model('m')/c/@count\"/>"
			+ "</c:XUINumberSpinner>"
			+ "</children></c:XUIForm2>"));
		final XUITextField text = (XUITextField) Jobs.find(XUITextField.class, 0);
		final XUIIntTextField port = (XUIIntTextField) Jobs.find(XUIIntTextField.class, 0);
		final XUILongTextField big = (XUILongTextField) Jobs.find(XUILongTextField.class, 0);
		final XUIIPTextField ip = (XUIIPTextField) Jobs.find(XUIIPTextField.class, 0);
		final XUIHoursToSecondsTextField hours =
			(XUIHoursToSecondsTextField) Jobs.find(XUIHoursToSecondsTextField.class, 0);
		final XUIEscapeSequenceTextField esc =
			(XUIEscapeSequenceTextField) Jobs.find(XUIEscapeSequenceTextField.class, 0);
		final XUIPasswordField pw = (XUIPasswordField) Jobs.find(XUIPasswordField.class, 0);
		final XUITextArea area = (XUITextArea) Jobs.find(XUITextArea.class, 0);
		final XUICheckBox flag = (XUICheckBox) Jobs.find(XUICheckBox.class, 0);
		final XUIComboBox combo = (XUIComboBox) Jobs.find(XUIComboBox.class, 0);
		final XUINumberSpinner spinner = (XUINumberSpinner) Jobs.find(XUINumberSpinner.class, 0);

		assertEquals("abc", text.getText());
		// 5400 seconds shown as hours: 5400 / 3600 = 1.5.
		assertEquals("1.5", shown(hours));
		// The escape is shown as written, not expanded to the character it names.
		assertEquals("a\\x41z", shown(esc));
		assertTrue(flag.isSelected());
		assertEquals("green", combo.getSelectedItem());
		// The first item is blue, not red as in the model's order of colors.
		assertEquals("blue", combo.getItemAt(0));
		assertEquals(3, combo.getItemCount());
		assertEquals("3", ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().getText());
		assertEquals("3", Jobs.value(xui, "/c/@count"));

		Jobs.edt(() -> {
			// With MaxChars 5, "abc" plus "xyz" would be 6 characters and is refused, while "d"
			// gives "abcd"; the same rule refuses "xyz" after "secret" in the 8-character password
			// field.
			insert(text, "xyz");
			insert(text, "d");
			// A letter is refused by the int field, but "0" gives 800 even though Max is 100; the
			// clamp only comes on focus loss, below.
			insert(port, "x");
			insert(port, "0");
			insert(big, "a");
			// Ten zeros after 7 give 70000000000, which is above the int range but which the long
			// field accepts.
			insert(big, "0000000000");
			// The refused "x" leaves secs at 5400.
			insert(hours, "x");
			insert(pw, "xyz");
			insert(area, "!");
			ip.setText("192.168.0.20");
			flag.doClick();
			combo.setSelectedItem("red");
		});
		assertEquals("abcd", Jobs.value(xui, "/c/@name"));
		assertEquals("800", Jobs.value(xui, "/c/@port"));
		assertEquals("70000000000", Jobs.value(xui, "/c/@big"));
		assertEquals("5400", Jobs.value(xui, "/c/@secs"));
		assertEquals("secret", Jobs.value(xui, "/c/@pw"));
		assertEquals("hi!", Jobs.value(xui, "/c/@text"));
		assertEquals("false", Jobs.value(xui, "/c/@flag"));
		assertEquals("red", Jobs.value(xui, "/c/@color"));
		// The verifier accepts the address that setText put in.
		assertTrue(ip.getInputVerifier().verify(ip));
		assertEquals("192.168.0.20", Jobs.value(xui, "/c/@ip"));

		// Port above its maximum is cut down when the field loses the focus; hours typed are stored
		// as seconds; the spinner's arrow steps from the model's value.
		Jobs.edt(() -> {
			// Focus loss cuts port 800 down to its Max of 100.
			port.processFocusEvent(new FocusEvent(port, FocusEvent.FOCUS_LOST));
			// Clearing first, then inserting "2" and ".25", gives 2.25 hours, which is stored as
			// 2.25 * 3600 = 8100 seconds.
			hours.setText("");
			insert(hours, "2");
			insert(hours, ".25");
			((javax.swing.AbstractButton) spinner.getComponent(0)).doClick();
			// Typed one character at a time, the last octet "300" ends as 255 and the trailing "x"
			// does not appear.
			ip.setText("");
			for (char c : "10.0.0.300x".toCharArray()) {
				insert(ip, String.valueOf(c));
			}
		});
		assertEquals("100", Jobs.value(xui, "/c/@port"));
		assertEquals("8100", Jobs.value(xui, "/c/@secs"));
		// One arrow click steps the count from 3 to 4, within the Maximum of 10.
		assertEquals("4", Jobs.value(xui, "/c/@count"));
		assertEquals("10.0.0.255", Jobs.value(xui, "/c/@ip"));

		// The escape \x41 is one unit: a caret put inside it goes to its start, and a backspace
		// after it deletes all four characters.
		Jobs.edt(() -> esc.setCaretPosition(3));
		// In "a\x41z" the escape covers positions 1 to 4, so caret 3 falls inside it and is moved
		// to 1.
		assertEquals(1, esc.getCaretPosition());
		Jobs.edt(() -> {
			// Caret 5 sits just after the escape, so one backspace leaves "az" with the caret at
			// 1, where the next typed character goes.
			esc.setCaretPosition(5);
			esc.dispatchEvent(new KeyEvent(esc, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_BACK_SPACE,
				'\b'));
		});
		assertEquals("az", shown(esc));
		assertEquals("az", Jobs.value(xui, "/c/@esc"));
		// Shift alone is no modifier: a capital typed reaches the model.
		Jobs.edt(() -> {
			esc.dispatchEvent(new KeyEvent(esc, KeyEvent.KEY_PRESSED, 0, InputEvent.SHIFT_DOWN_MASK,
				KeyEvent.VK_B, 'B'));
			esc.dispatchEvent(new KeyEvent(esc, KeyEvent.KEY_TYPED, 0, InputEvent.SHIFT_DOWN_MASK,
				KeyEvent.VK_UNDEFINED, 'B'));
		});
		assertEquals("aBz", Jobs.value(xui, "/c/@esc"));
		// A selected backslash, stored doubled, goes with Delete and the text after it stays.
		Jobs.edt(() -> {
			// As a Java literal this is a, two backslashes, b, c; the selection from 1 to 2 covers
			// only the first backslash, yet Delete removes both.
			esc.setText("a\\\\bc");
			esc.setCaretPosition(1);
			esc.moveCaretPosition(2);
			esc.dispatchEvent(new KeyEvent(esc, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE,
				KeyEvent.CHAR_UNDEFINED));
		});
		assertEquals("abc", shown(esc));
		assertEquals("abc", Jobs.value(xui, "/c/@esc"));
	}

	@Test
	public void aFieldWithColumnsRefusesTextPastItsMaxChars() throws Exception
	{
		// Starting from "ab" with MaxChars 3, "c" fits and "d" is refused; the init value 20 does
		// not lift the limit.
		final XUI xui = Jobs.run(Jobs.frame("<c name='ab'/>", "<c:XUITextField><init><int value='20'/></init>"
			+ "<properties MaxChars='3' xui-ref.Text=\"model('m')/c/@name\"/></c:XUITextField>"));
		final XUITextField text = (XUITextField) Jobs.find(XUITextField.class, 0);
		Jobs.edt(() -> {
			insert(text, "c");
			insert(text, "d");
		});
		assertEquals("abc", Jobs.value(xui, "/c/@name"));
	}

	/**
	 * Reads the document's full text, not getText, and wraps the checked exception so callers need
	 * no throws clause.
	 */
	private static String shown(javax.swing.text.JTextComponent field)
	{
		try {
			Document document = field.getDocument();
			return document.getText(0, document.getLength());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Inserts at the end, as typing there does. */
	private static void insert(javax.swing.text.JTextComponent field, String text)
	{
		try {
			// Inserting through the document applies the same refusal checks that typed text
			// meets.
			field.getDocument().insertString(field.getDocument().getLength(), text, null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
