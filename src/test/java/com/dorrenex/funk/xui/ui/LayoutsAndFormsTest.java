package com.dorrenex.funk.xui.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import org.junit.After;
import org.junit.Test;

import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.XUITestSupport;

/**
 * Layout panels and forms on the strut layout, border layouts, a table layout, borders, images,
 * fonts and labels, with form fields bound to the model m.
 */
public class LayoutsAndFormsTest
{
	private static final String IMAGE = "com/dorrenex/funk/xui/ui/xui-test.png";

	@After
	public void closeAll() throws Exception
	{
		XUITestSupport.closeAll();
	}

	private static String label(String text)
	{
		return "<c:JLabel><properties Text='" + text + "'/></c:JLabel>";
	}

	private static String field(String attribute)
	{
		return "<c:XUITextField><properties Columns='8' xui-ref.Text=\"model('m')/p/@" + attribute
			+ "\"/></c:XUITextField>";
	}

	@Test
	public void panelsLayOutTheirChildren() throws Exception
	{
		final XUI xui = Jobs.run("<c:XUIBorderLayoutFrame " + Jobs.NS + ">"
			+ Jobs.model("<p name='Ada' mail='ada@example.org' note='A note from the model.'/>")
			+ "<properties Title='Layouts' Size='640,480' Visible='true'><North>"
			+ "<c:XUIDialogLayout><children>"
			+ "<c:XUILineWrappingLabel><properties xui-ref.Text=\"model('m')/p/@note\"/></c:XUILineWrappingLabel>"
			+ "<c:XUIForm><children>" + label("Name:") + field("name") + label("E-mail:") + field("mail")
			+ "</children></c:XUIForm>"
			+ "<c:XUIRowPanel><children><c:JButton><properties Text='OK'/></c:JButton>"
			+ "<c:JButton><properties Text='Cancel'/></c:JButton></children></c:XUIRowPanel>"
			+ "</children></c:XUIDialogLayout></North><Center>"
			+ "<c:XUIStrutLayoutPanel><children>"
			+ "<c:XUIBorder><properties Title='Box' Type='titled'/><children>"
			+ "<c:XUIForm2><children>" + label("A:") + "<c:XUITextField/></children></c:XUIForm2>"
			+ "</children></c:XUIBorder>"
			+ "<c:JButton><constraints><c:XUIConstraint><properties Attachment='EAST_TOP' Length='20'/>"
			+ "</c:XUIConstraint></constraints><properties Text='Right'/></c:JButton>"
			+ "<c:XUIFiller springs='BOTH'/>"
			+ "<c:XUIRowColumnPanel><properties Columns='3'/><children>" + label("1") + label("22")
			+ label("333") + label("4444") + "<c:XUIRowColumnSpring/>" + label("6") + "</children></c:XUIRowColumnPanel>"
			+ "<c:XUIButtonGroupPanel><children><c:JRadioButton><properties Text='one'/></c:JRadioButton>"
			+ "<c:JRadioButton><properties Text='two'/></c:JRadioButton></children></c:XUIButtonGroupPanel>"
			+ "<c:XUIVersionLabel/>"
			+ "</children></c:XUIStrutLayoutPanel></Center><South>"
			+ "<c:XUIBorderLayoutPanel><properties><North><c:JPanel><properties><Layout><c:TableLayoutSpec>"
			+ "<init><Indirection xpath='../../../../..'/><int value='2'/><int value='2'/></init>"
			+ "</c:TableLayoutSpec></Layout></properties><children>" + label("a") + label("bbbbbbbb")
			+ label("cccccc") + label("d") + "</children></c:JPanel></North>"
			+ "<Center><c:XUIScrollPane><init><c:XUITextArea><properties Rows='3' xui-ref.Text=\"model('m')/p/@note\"/>"
			+ "</c:XUITextArea></init></c:XUIScrollPane></Center>"
			+ "<South><c:XUIRowColumnPanel><properties Columns='2'/><children>"
			+ "<c:XUIImageLabel><init><string value='" + IMAGE + "'/></init><properties Text='img'/></c:XUIImageLabel>"
			+ "<c:JLabel><constraints><c:XUIStrutConstraints><properties Springs='1'/></c:XUIStrutConstraints>"
			+ "</constraints><properties Text='icon'><Icon><c:XUIImageIcon><properties ImageSource='" + IMAGE
			+ "'/></c:XUIImageIcon></Icon><Font><c:XUIFont><init><int value='2'/></init></c:XUIFont></Font>"
			+ "</properties></c:JLabel></children></c:XUIRowColumnPanel></South>"
			+ "</properties></c:XUIBorderLayoutPanel></South></properties></c:XUIBorderLayoutFrame>");

		// The dialog layout stacks header, separator, form, separator and buttons.
		XUIDialogLayout dialog = (XUIDialogLayout) Jobs.find(XUIDialogLayout.class, 0);
		assertEquals(5, dialog.getComponentCount());
		assertTrue(dialog.getComponent(1) instanceof JSeparator && dialog.getComponent(3) instanceof JSeparator);
		assertEquals("A note from the model.", ((XUILineWrappingLabel) dialog.getComponent(0)).getText());
		below(dialog.getComponent(0), dialog.getComponent(2));
		below(dialog.getComponent(2), dialog.getComponent(4));

		// The form: labels left of their fields and linked to them, rows one under the other.
		XUIForm form = (XUIForm) Jobs.find(XUIForm.class, 0);
		final XUITextField name = (XUITextField) form.getComponent(1);
		assertEquals("Ada", name.getText());
		assertSame(name, ((JLabel) form.getComponent(0)).getLabelFor());
		rightOf(form.getComponent(0), name);
		below(name, form.getComponent(3));
		assertEquals(name.getX(), form.getComponent(3).getX());
		Jobs.edt(() -> name.setText("Bea"));
		assertEquals("Bea", Jobs.value(xui, "/p/@name"));
		XUIForm2 form2 = (XUIForm2) Jobs.find(XUIForm2.class, 0);
		assertSame(form2.getComponent(1), ((JLabel) form2.getComponent(0)).getLabelFor());

		// The row panel's buttons share one size; the strut panel puts the button 20 east of the
		// border; the row-column panel's columns share their widths.
		JButton ok = (JButton) Jobs.find(JButton.class, 0);
		JButton cancel = (JButton) Jobs.find(JButton.class, 1);
		assertEquals(ok.getSize(), cancel.getSize());
		assertEquals(ok.getY(), cancel.getY());
		XUIBorder border = (XUIBorder) Jobs.find(XUIBorder.class, 0);
		assertEquals("Box", ((TitledBorder) border.getBorder()).getTitle());
		assertEquals(border.getX() + border.getWidth() + 20, Jobs.find(JButton.class, 2).getX());
		java.awt.Container grid = Jobs.find(JLabel.class, labelIndex("1")).getParent();
		for (int column = 0; column < 3; column++) {
			assertEquals(grid.getComponent(column).getWidth(), grid.getComponent(column + 3).getWidth());
			assertEquals(grid.getComponent(column).getX(), grid.getComponent(column + 3).getX());
		}
		below(grid.getComponent(0), grid.getComponent(3));
		assertEquals("1.0.0", ((JLabel) Jobs.find(XUIVersionLabel.class, 0)).getText());

		final JRadioButton one = (JRadioButton) Jobs.find(JRadioButton.class, 0);
		final JRadioButton two = (JRadioButton) Jobs.find(JRadioButton.class, 1);
		assertTrue(one.isSelected());
		Jobs.edt(() -> two.doClick());
		assertFalse(one.isSelected());

		// The table layout: a 2 by 2 grid.
		Component a = Jobs.find(JLabel.class, labelIndex("a"));
		Component b = Jobs.find(JLabel.class, labelIndex("bbbbbbbb"));
		Component c = Jobs.find(JLabel.class, labelIndex("cccccc"));
		assertEquals(a.getY(), b.getY());
		rightOf(a, b);
		assertEquals(a.getX(), c.getX());
		below(a, c);

		XUIScrollPane scroll = (XUIScrollPane) Jobs.find(XUIScrollPane.class, 0);
		assertTrue(scroll.getViewport().getView() instanceof XUITextArea);
		assertEquals(UIManager.getColor("Table.background"), scroll.getViewport().getBackground());
		assertEquals("A note from the model.", ((XUITextArea) scroll.getViewport().getView()).getText());

		// The image label and the icon label show the test's image; the icon label's font is
		// italic, and its horizontal spring gives it the rest of the panel's width.
		XUIImageLabel image = (XUIImageLabel) Jobs.find(XUIImageLabel.class, 0);
		assertEquals(16, image.getIcon().getIconWidth());
		JLabel icon = (JLabel) image.getParent().getComponent(1);
		assertEquals(16, icon.getIcon().getIconWidth());
		assertEquals(Font.ITALIC, icon.getFont().getStyle());
		assertEquals(image.getParent().getWidth(), icon.getX() + icon.getWidth());
	}

	private static int labelIndex(String text)
	{
		for (int i = 0; ; i++) {
			if (text.equals(((JLabel) Jobs.find(JLabel.class, i)).getText())) {
				return i;
			}
		}
	}

	private static void below(Component upper, Component lower)
	{
		assertTrue(lower.getY() >= upper.getY() + upper.getHeight());
	}

	private static void rightOf(Component left, Component right)
	{
		assertTrue(right.getX() >= left.getX() + left.getWidth());
	}
}
