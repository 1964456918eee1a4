/*
 * Builds frames from classnode markup through the Jobs helpers and checks how their cards switch.
 * In the tree frame, each card's Name becomes a tree node. Selecting a node shows that card, and
 * leaving a card with modified model data brings up a Yes dialog that saves the data file. The
 * same test checks the tool bar, tabs whose selection is written back to the document, and a
 * read-or-write card. The radio-button frame gets one button per card and starts on the first. The
 * @After method disposes every window between tests.
 */
package com.dorrenex.funk.xui.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JRadioButton;
import javax.swing.JTree;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Element;

import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.XUITestSupport;

/**
 * Frames that switch card panels: tree nodes (asking to save the modified model first) and radio
 * buttons; tabs, a read-or-write card and the frame's tool bar.
 */
public class FramesTreesTabsCardsTest
{
	/**
	 * Declares the class prefix used for the JToolBar inside the frame's ToolBar property.
	 */
	private static final String CLASS = "xmlns:class='http://interdimensions.com/funk/xui/classnode'";

	@After
	public void closeAll() throws Exception
	{
		XUITestSupport.closeAll();
	}

	private static String card(String name, String body)
	{
		// Each card is a border-layout panel bound to model 'm'. Its Name is the label a tree node
		// or radio button shows, and its body fills the center.
		return "<c:XUIBorderLayoutPanel model='m'><properties Name='" + name + "'><Center>" + body
			+ "</Center></properties></c:XUIBorderLayoutPanel>";
	}

	@Test
	public void treeNodesSwitchCardsAfterAskingToSave() throws Exception
	{
		final XUI xui = Jobs.run("<c:XUISimpleTreeFrame " + Jobs.NS + " root='Settings'>"
			+ Jobs.model("<c name='Ada'/>")
			+ "<properties Title='Tree' Size='640,480' Browseable='true' Visible='true'>"
			+ "<ToolBar><class:JToolBar " + CLASS + "><children><c:JButton><properties Text='Tool'/></c:JButton>"
			+ "<c:XUIToolBarSeparator><properties MaximumSize='20,20'/></c:XUIToolBarSeparator>"
			+ "</children></class:JToolBar></ToolBar></properties><children>"
			+ card("General", "<c:XUITabbedPane name='tabs'><properties/><children>"
				+ "<c:XUITextField><properties Name='Name' xui-ref.Text=\"model('m')/c/@name\"/></c:XUITextField>"
				+ "<c:JLabel><properties Name='Other' Text='other'/></c:JLabel></children></c:XUITabbedPane>")
			+ card("Advanced", "<c:XUIReadOrWriteCard name='rw'><properties/><children>"
				+ "<c:JLabel><properties Name='read' Text='R'/></c:JLabel>"
				+ "<c:XUITextField><properties Name='write'/></c:XUITextField></children></c:XUIReadOrWriteCard>")
			+ "</children></c:XUISimpleTreeFrame>");
		final XUISimpleTreeFrame frame =
			(XUISimpleTreeFrame) SwingUtilities.getWindowAncestor(Jobs.find(JTree.class, 0));
		// The tree's root carries the root attribute Settings, and the cards follow in document
		// order.
		final TreeNode root = (TreeNode) frame.getTree().getModel().getRoot();
		assertEquals("Settings", root.toString());
		assertEquals("General", root.getChildAt(0).toString());
		assertEquals("Advanced", root.getChildAt(1).toString());

		select(frame, root.getChildAt(0));
		final XUITabbedPane tabs = (XUITabbedPane) Jobs.find(XUITabbedPane.class, 0);
		assertTrue(tabs.isShowing());
		JToolBar toolBar = toolBar(frame);
		assertEquals("Tool", ((AbstractButton) toolBar.getComponent(0)).getText());
		// The separator's MaximumSize of 20,20 gives a separator width of 20.
		assertEquals(20, ((XUIToolBarSeparator) toolBar.getComponent(1)).getSeparatorSize().width);
		Jobs.edt(() -> tabs.setSelectedIndex(1));
		assertEquals("Other", tabs.getSelectedComponent().getName());
		// Selecting tab 1 is written to the tab pane's properties as SelectedIndex "1".
		assertEquals("1", ((Element) Jobs.node(xui, "//*[@name='tabs']/properties")).getAttribute("SelectedIndex"));
		Jobs.edt(() -> ((XUITextField) tabs.getComponentAt(0)).setText("Bea"));
		// Editing the bound field sets modified to "true" on the first model element.
		assertEquals("true", ((Element) XUI.getModels(xui.getDocument()).item(0)).getAttribute("modified"));

		// Leaving the modified card asks to save; Yes writes the file and the next card shows.
		SwingUtilities.invokeLater(() -> frame.getTree().setSelectionPath(
			new TreePath(((DefaultMutableTreeNode) root.getChildAt(1)).getPath())));
		XUITestSupport.settle();
		AbstractButton yes = button("Yes");
		Jobs.edt(() -> yes.doClick());
		assertTrue(new String(Files.readAllBytes(Jobs.data.toPath())).contains("Bea"));
		final XUIReadOrWriteCard rw = (XUIReadOrWriteCard) Jobs.find(XUIReadOrWriteCard.class, 0);
		assertTrue(rw.isShowing());
		assertFalse(tabs.isShowing());

		// The card was built before it had a Writeable property; setting one shows the write card.
		assertTrue(rw.getComponent(0).isVisible());
		// Setting Writeable to true makes the read-or-write card swap its shown child from 0 to 1.
		Jobs.edt(() -> ((Element) Jobs.node(xui, "//*[@name='rw']/properties")).setAttribute("Writeable", "true"));
		assertTrue(rw.getComponent(1).isVisible());
		assertFalse(rw.getComponent(0).isVisible());
	}

	@Test
	public void radioButtonsSwitchCards() throws Exception
	{
		Jobs.run("<c:XUIButtonGroupFrame " + Jobs.NS + ">" + Jobs.model("<c name='Ada'/>")
			+ "<properties Title='Buttons' Size='400,300' Visible='true'/><children>"
			+ card("One", "<c:JLabel><properties Text='first'/></c:JLabel>")
			+ card("Two", "<c:XUITextField><properties xui-ref.Text=\"model('m')/c/@name\"/></c:XUITextField>")
			+ "</children></c:XUIButtonGroupFrame>");
		final JRadioButton one = (JRadioButton) Jobs.find(JRadioButton.class, 0);
		final JRadioButton two = (JRadioButton) Jobs.find(JRadioButton.class, 1);
		XUITextField field = (XUITextField) Jobs.find(XUITextField.class, 0);
		assertEquals("One", one.getText());
		// The first radio button starts selected, so card One shows and the second card's field is
		// hidden.
		assertTrue(one.isSelected());
		assertFalse(field.isShowing());
		Jobs.edt(() -> two.doClick());
		assertFalse(one.isSelected());
		assertTrue(field.isShowing());
		// The field in card Two shows the model's name once its card is shown.
		assertEquals("Ada", field.getText());
	}

	private static JToolBar toolBar(XUISimpleTreeFrame frame)
	{
		// The frame holds its tool bars as cards; the visible one is returned, or null if none is
		// visible.
		java.awt.Container cards = frame.getToolBarCards();
		for (int i = 0; i < cards.getComponentCount(); i++) {
			if (cards.getComponent(i).isVisible()) {
				return (JToolBar) cards.getComponent(i);
			}
		}
		return null;
	}

	private static void select(final XUISimpleTreeFrame frame, final TreeNode node) throws Exception
	{
		Jobs.edt(() -> frame.getTree().setSelectionPath(
			new TreePath(((DefaultMutableTreeNode) node).getPath())));
	}

	private static AbstractButton button(String text)
	{
		// Walks the buttons in order and stops at the first one with the text, or at the null that
		// Jobs.find gives past the last match.
		for (int i = 0; ; i++) {
			AbstractButton button = (AbstractButton) Jobs.find(AbstractButton.class, i);
			if (button == null || text.equals(button.getText())) {
				return button;
			}
		}
	}
}
