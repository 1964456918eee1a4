package com.dorrenex.funk.xui.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Test;

import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.XUITestSupport;

/**
 * Lazy parts of a tree frame: a lazy panel loads its XML and a panel fetches its lazy models the
 * first time it is shown; a refreshable panel fetches its model on every showing; a new list row
 * starts as a copy of the model's default.
 */
public class LazyPartsTest
{
	@After
	public void closeAll() throws Exception
	{
		XUITestSupport.closeAll();
	}

	@Test
	public void partsLoadWhenFirstShown() throws Exception
	{
		File lazy = XUITestSupport.write("<c v='lazy value'/>", ".xml");
		File deps = XUITestSupport.write("<c v='dependency value'/>", ".xml");
		final XUI xui = Jobs.run("<c:XUISimpleTreeFrame " + Jobs.NS + " root='Root'>"
			+ Jobs.model("<c v='one'><f n='fig'/></c>").replace("</model>",
				"<default><c><f kind='fruit'/></c></default></model>")
			+ "<model name='lm' lazy='true'><link ref='" + lazy.toURI() + "'/></model>"
			+ "<model name='dm' lazy='true'><link ref='" + deps.toURI() + "'/></model>"
			+ "<properties Title='Lazy' Size='500,300' Browseable='true' Visible='true'/><children>"
			+ "<c:XUILazyPanel model='lm' source='com/dorrenex/funk/xui/ui/lazy-part.xml'><properties Name='Lazy'/></c:XUILazyPanel>"
			+ "<c:XUIDefaultPanel><modeldependencies><modeldependency name='dm'/></modeldependencies>"
			+ "<properties Name='Deps'/><children>"
			+ "<c:XUITextField><properties xui-ref.Text=\"model('dm')/c/@v\"/></c:XUITextField>"
			+ "</children></c:XUIDefaultPanel>"
			+ "<c:XUIDefaultPanel model='m'><properties Name='Fresh' Refreshable='true'/><children>"
			+ "<c:XUITextField><properties xui-ref.Text=\"model('m')/c/@v\"/></c:XUITextField>"
			+ "<c:XUIScrollPaneList model='m' itemPath='/c/f' itemTagName='n'><properties/></c:XUIScrollPaneList>"
			+ "</children></c:XUIDefaultPanel>"
			+ "</children></c:XUISimpleTreeFrame>");
		JTree tree = (JTree) Jobs.find(JTree.class, 0);
		TreeNode root = (TreeNode) tree.getModel().getRoot();
		// Nothing of the lazy panel nor of its model exists before its first showing.
		assertEquals(0, ((XUILazyPanel) Jobs.find(XUILazyPanel.class, 0)).getComponentCount());
		assertNull(Jobs.node(xui, "model('lm')/c"));
		select(tree, root.getChildAt(0));
		assertEquals("lazy value", text());
		select(tree, root.getChildAt(1));
		assertEquals("dependency value", text());

		// The refreshable panel reads its model again each time it is shown; a new list row is a
		// copy of the model's default.
		select(tree, root.getChildAt(2));
		assertEquals("one", text());
		select(tree, root.getChildAt(1));
		Files.write(Jobs.data.toPath(), "<c v='two'><f n='fig'/></c>".getBytes());
		select(tree, root.getChildAt(2));
		assertEquals("two", text());
		final XUIOldList list = (XUIOldList) Jobs.find(XUIOldList.class, 0);
		Jobs.edt(() -> list.insertRow("kiwi"));
		assertEquals("fruit", Jobs.value(xui, "/c/f[@n='kiwi']/@kind"));
	}

	/** The text of the text field on the card shown. */
	private static String text()
	{
		for (int i = 0; ; i++) {
			XUITextField field = (XUITextField) Jobs.find(XUITextField.class, i);
			if (field.isShowing()) {
				return field.getText();
			}
		}
	}

	private static void select(final JTree tree, final TreeNode node) throws Exception
	{
		Jobs.edt(() -> tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) node).getPath())));
	}
}
