/*
 * Builds one large XUI frame document of nested layout panels, forms and labels bound to the model
 * m, then checks the Swing components it produces. Most checks read the strut layout's private
 * state by reflection: a per-layout constraints map and springs map keyed by component, and a
 * static sizeGroups map whose keys are groups, each holding a members map. The strut helper
 * compares a component's constraint against an expected parent, connector, direction and length,
 * and sizeGroup searches every group for one holding both components under one mode. The second
 * test removes an element from the live document and expects its component to leave the panel.
 */
package com.dorrenex.funk.xui.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Font;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import matthew.awt.StrutLayout;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Element;

import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.XUITestSupport;

/**
 * Layout panels and forms on the strut layout, border layouts, a table layout, borders, images,
 * fonts and labels, with form fields bound to the model m.
 */
public class LayoutsAndFormsTest
{
	/**
	 * Classpath resource used both as the image label's init string and as the icon's ImageSource;
	 * both icons are expected to be 16 wide.
	 */
	private static final String IMAGE = "com/dorrenex/funk/xui/ui/xui-test.png";

	/**
	 * JUnit runs this after each test, including one whose assertion fails.
	 */
	@After
	public void closeAll() throws Exception
	{
		XUITestSupport.closeAll();
	}

	/**
	 * For example, label("1") yields <c:JLabel><properties Text='1'/></c:JLabel>.
	 */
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
		// The frame's North holds the dialog layout with the form and buttons, its Center the
		// strut panel with the border, grid, radio group and version label, and its South a panel
		// with the table-layout grid, the scroll pane and the image row.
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

		// The dialog layout stacks header, separator, form, separator and buttons, each 2 south of
		// the one before; the form takes the room in both directions, the buttons the width.
		XUIDialogLayout dialog = (XUIDialogLayout) Jobs.find(XUIDialogLayout.class, 0);
		// The document gives the dialog layout three children; the two extra ones are the
		// separators checked next, at indexes 1 and 3.
		assertEquals(5, dialog.getComponentCount());
		assertTrue(dialog.getComponent(1) instanceof JSeparator && dialog.getComponent(3) instanceof JSeparator);
		assertEquals("A note from the model.", ((XUILineWrappingLabel) dialog.getComponent(0)).getText());
		for (int i = 1; i < 5; i++) {
			// For i = 2 this checks that the form hangs 2 south of the bottom-left corner of the
			// first separator.
			strut(dialog.getComponent(i), dialog.getComponent(i - 1), StrutLayout.BOTTOM_LEFT, StrutLayout.SOUTH, 2);
		}
		assertEquals(StrutLayout.BOTH, springs(dialog.getComponent(2)));
		assertEquals(StrutLayout.HORIZONTAL, springs(dialog.getComponent(4)));

		// The form: labels left of their fields and linked to them, rows one under the other, the
		// labels of a column one width.
		XUIForm form = (XUIForm) Jobs.find(XUIForm.class, 0);
		final XUITextField name = (XUITextField) form.getComponent(1);
		assertEquals("Ada", name.getText());
		assertSame(name, ((JLabel) form.getComponent(0)).getLabelFor());
		// The expected gap comes from the form itself, so the checks hold whatever default length
		// the form uses; the grid below does the same.
		int length = form.getDefaultLength();
		// Indexes follow the document order label, field, label, field: each field sits east of
		// its label, and the second label sits south of the first.
		strut(name, form.getComponent(0), StrutLayout.TOP_RIGHT, StrutLayout.EAST, length);
		strut(form.getComponent(2), form.getComponent(0), StrutLayout.BOTTOM_LEFT, StrutLayout.SOUTH, length);
		strut(form.getComponent(3), form.getComponent(2), StrutLayout.TOP_RIGHT, StrutLayout.EAST, length);
		sizeGroup(form.getComponent(0), form.getComponent(2), StrutLayout.HORIZONTAL);
		// Jobs.edt returns only after the queue settles, so the binding has written the new text
		// into the model before it is read back.
		Jobs.edt(() -> name.setText("Bea"));
		assertEquals("Bea", Jobs.value(xui, "/p/@name"));
		XUIForm2 form2 = (XUIForm2) Jobs.find(XUIForm2.class, 0);
		assertSame(form2.getComponent(1), ((JLabel) form2.getComponent(0)).getLabelFor());

		// The row panel's buttons share one size, 10 apart in a row; the strut panel puts the button
		// 20 east of the border; the row-column panel's columns share their widths.
		JButton ok = (JButton) Jobs.find(JButton.class, 0);
		// Indexes 0 and 1 are OK and Cancel, and index 2 is the Right button, in the order the
		// document declares them.
		JButton cancel = (JButton) Jobs.find(JButton.class, 1);
		sizeGroup(ok, cancel, StrutLayout.BOTH);
		strut(cancel, ok, StrutLayout.TOP_RIGHT, StrutLayout.EAST, 10);
		XUIBorder border = (XUIBorder) Jobs.find(XUIBorder.class, 0);
		assertEquals("Box", ((TitledBorder) border.getBorder()).getTitle());
		// The XUIConstraint with Attachment EAST_TOP and Length 20 must arrive as a strut going
		// EAST 20 from the border's TOP_RIGHT connector.
		strut(Jobs.find(JButton.class, 2), border, StrutLayout.TOP_RIGHT, StrutLayout.EAST, 20);
		// The grid is reached through its first label, which needs no index of its own.
		XUIRowColumnPanel grid = (XUIRowColumnPanel) Jobs.find(JLabel.class, labelIndex("1")).getParent();
		length = grid.getDefaultLength();
		for (int column = 0; column < 3; column++) {
			// With Columns='3', indexes column and column + 3 fall in one column; for example,
			// column 0 pairs label "1" with label "4444".
			sizeGroup(grid.getComponent(column), grid.getComponent(column + 3), StrutLayout.HORIZONTAL);
		}
		// The second row starts below the first row's first cell, and its cells follow each other
		// east.
		strut(grid.getComponent(3), grid.getComponent(0), StrutLayout.BOTTOM_LEFT, StrutLayout.SOUTH, length);
		strut(grid.getComponent(4), grid.getComponent(3), StrutLayout.TOP_RIGHT, StrutLayout.EAST, length);
		assertEquals("1.0.0", ((JLabel) Jobs.find(XUIVersionLabel.class, 0)).getText());

		final JRadioButton one = (JRadioButton) Jobs.find(JRadioButton.class, 0);
		final JRadioButton two = (JRadioButton) Jobs.find(JRadioButton.class, 1);
		// The radio buttons start with the first one selected; clicking the second clears the
		// first, which shows they share one group.
		assertTrue(one.isSelected());
		Jobs.edt(() -> two.doClick());
		assertFalse(one.isSelected());

		// The table layout: a 2 by 2 grid.
		Component a = Jobs.find(JLabel.class, labelIndex("a"));
		Component b = Jobs.find(JLabel.class, labelIndex("bbbbbbbb"));
		Component c = Jobs.find(JLabel.class, labelIndex("cccccc"));
		// Equal y values put a and b in one row, and equal x values put c in a's column; the
		// helpers then check that the cells do not overlap.
		assertEquals(a.getY(), b.getY());
		rightOf(a, b);
		assertEquals(a.getX(), c.getX());
		below(a, c);

		XUIScrollPane scroll = (XUIScrollPane) Jobs.find(XUIScrollPane.class, 0);
		assertTrue(scroll.getViewport().getView() instanceof XUITextArea);
		// The scroll pane's viewport takes the look and feel's table background rather than its
		// own default.
		assertEquals(UIManager.getColor("Table.background"), scroll.getViewport().getBackground());
		assertEquals("A note from the model.", ((XUITextArea) scroll.getViewport().getView()).getText());

		// The image label and the icon label show the test's image; the icon label's font is
		// italic, and its horizontal spring gives it the rest of the panel's width.
		XUIImageLabel image = (XUIImageLabel) Jobs.find(XUIImageLabel.class, 0);
		assertEquals(16, image.getIcon().getIconWidth());
		JLabel icon = (JLabel) image.getParent().getComponent(1);
		assertEquals(16, icon.getIcon().getIconWidth());
		// The XUIFont's init value 2 matches Font.ITALIC, and this is the style the label ends
		// with.
		assertEquals(Font.ITALIC, icon.getFont().getStyle());
		assertEquals(StrutLayout.HORIZONTAL, springs(icon));
	}

	@Test
	public void aChildRemovedFromTheDocumentLeavesTheStrutPanel() throws Exception
	{
		// Only the middle label has a name, so Jobs.named can find its element in the document.
		final XUI xui = Jobs.run(Jobs.frame("<p/>", "<c:XUIStrutLayoutPanel><children>" + label("1")
			+ "<c:JLabel name='two'><properties Text='2'/></c:JLabel>" + label("3")
			+ "</children></c:XUIStrutLayoutPanel>"));
		final XUIStrutLayoutPanel panel = (XUIStrutLayoutPanel) Jobs.find(XUIStrutLayoutPanel.class, 0);
		// The element is removed on the event thread; after the settle, the panel must hold the
		// other two labels in their old order.
		Jobs.edt(() -> {
			Element two = Jobs.named(xui, "two");
			two.getParentNode().removeChild(two);
		});
		assertEquals(2, panel.getComponentCount());
		assertEquals("1", ((JLabel) panel.getComponent(0)).getText());
		assertEquals("3", ((JLabel) panel.getComponent(1)).getText());
	}

	/**
	 * Returns the index, in Jobs.find order, of the first JLabel whose text equals text; callers
	 * pass that index back to Jobs.find.
	 */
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
		// For example, an upper component at y 10 with height 20 requires the lower one to start
		// at y 30 or below.
		assertTrue(lower.getY() >= upper.getY() + upper.getHeight());
	}

	private static void rightOf(Component left, Component right)
	{
		assertTrue(right.getX() >= left.getX() + left.getWidth());
	}

	/** A private field of the strut layout (of owner, or static when owner is null). */
	private static Map layoutField(Class type, Object owner, String name) throws Exception
	{
		// getDeclaredField finds only fields declared on type itself, not inherited ones;
		// setAccessible opens private fields, and a null owner reads a static field, as sizeGroup
		// does.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return (Map) field.get(owner);
	}

	/**
	 * The component's strut, as its panel handed it to the layout: from a connector of parent in a
	 * direction, to the component's top left corner.
	 */
	private static void strut(Component component, Component parent, int from, int direction, int length)
		throws Exception
	{
		// The constraints map belongs to the layout of the component's own parent container and is
		// keyed by the component.
		StrutLayout.StrutConstraint strut = (StrutLayout.StrutConstraint)
			layoutField(StrutLayout.class, component.getParent().getLayout(), "constraints").get(component);
		assertSame(parent, strut.parent);
		// All four values are compared as one string, so a failure shows them together; the target
		// connector is always expected to be TOP_LEFT.
		assertEquals(from + " " + StrutLayout.TOP_LEFT + " " + direction + " " + length,
			strut.fromConnector + " " + strut.toConnector + " " + strut.direction + " " + strut.length);
	}

	private static int springs(Component component) throws Exception
	{
		Integer springs = (Integer)
			layoutField(StrutLayout.class, component.getParent().getLayout(), "springs").get(component);
		// A component missing from the springs map counts as NONE.
		return springs == null ? StrutLayout.NONE : springs.intValue();
	}

	/** Some size group holds both components with the mode. */
	private static void sizeGroup(Component a, Component b, int mode) throws Exception
	{
		Integer both = Integer.valueOf(mode);
		// The static map's keys are the size groups; each group's members map sends a component to
		// its mode.
		Iterator groups = layoutField(StrutLayout.class, null, "sizeGroups").keySet().iterator();
		while (groups.hasNext()) {
			Map members = layoutField(StrutLayout.SizeGroup.class, groups.next(), "members");
			// Both components need exactly this mode in the same group, so a group holding a as
			// HORIZONTAL and b as BOTH does not match.
			if (both.equals(members.get(a)) && both.equals(members.get(b))) {
				return;
			}
		}
		// Also reached when no size group exists at all.
		fail("no size group of mode " + mode + " holds both");
	}
}
