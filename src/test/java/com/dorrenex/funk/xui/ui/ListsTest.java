package com.dorrenex.funk.xui.ui;

import static org.junit.Assert.assertEquals;

import javax.swing.ListModel;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Element;

import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.XUITestSupport;

/**
 * Lists over the model m: the XUIList and the old list show the model's items and follow its
 * changes, a ListGroup keeps one selection across them, the authentication list puts the
 * enabled entries first and writes their order back to the attribute it reads, and a dynamic
 * sub-list follows a list's selection.
 */
public class ListsTest
{
	@After
	public void closeAll() throws Exception
	{
		XUITestSupport.closeAll();
	}

	@Test
	public void listsShowSelectAndReorderTheModel() throws Exception
	{
		final XUI xui = Jobs.run(Jobs.frame("<c enabled='tls pw'><f n='pear'/><f n='apple'/><f n='fig'/></c>",
			"<c:XUIRowPanel><children>"
			+ "<c:XUIList name='l1'><init><c:XUIListModel model='m' itemPath='/c/f' itemTagName='n'/></init>"
			+ "<properties/></c:XUIList>"
			+ "<c:XUIScrollPaneList name='l2' model='m' itemPath='/c/f' itemTagName='n'><properties/>"
			+ "</c:XUIScrollPaneList>"
			+ "<c:XUIScrollPaneList XUIModel='AuthenticationListModel' xui-ref.data=\"model('m')/c/@enabled\">"
			+ "<rows><row value='pw'/><row value='cert'/><row value='tls'/></rows><properties/>"
			+ "</c:XUIScrollPaneList>"
			+ "<c:ListGroup><children><Indirection xpath=\"//*[@name='l1']\"/>"
			+ "<Indirection xpath=\"//*[@name='l2']\"/></children></c:ListGroup>"
			+ "</children></c:XUIRowPanel>"));
		final XUIList l1 = (XUIList) Jobs.find(XUIList.class, 0);
		final XUIOldList l2 = (XUIOldList) Jobs.find(XUIOldList.class, 0);
		final XUIOldList auth = (XUIOldList) Jobs.find(XUIOldList.class, 1);
		assertEquals("pear apple fig", items(l1.getModel()));
		assertEquals("pear apple fig", items(l2.getModel()));
		assertEquals("tls pw cert (Disabled)", items(auth.getModel()));

		Jobs.edt(() -> l1.setSelectedIndex(1));
		assertEquals("apple", l1.getSelectedValue());
		Jobs.edt(() -> l2.setSelectedIndex(2));
		assertEquals(-1, l1.getSelectedIndex());
		assertEquals("fig", Jobs.named(xui, "l2").getAttribute("SelectedValue"));

		// A new item in the model shows in both lists.
		Jobs.edt(() -> {
			Element c = (Element) Jobs.node(xui, "model('m')/c");
			Element f = c.getOwnerDocument().createElement("f");
			f.setAttribute("n", "kiwi");
			c.appendChild(f);
		});
		assertEquals("pear apple fig kiwi", items(l1.getModel()));
		assertEquals("pear apple fig kiwi", items(l2.getModel()));

		// Moving pw up and disabling tls write the enabled order back to the model.
		Jobs.edt(() -> auth.insertBefore(0, 1));
		assertEquals("pw tls cert (Disabled)", items(auth.getModel()));
		assertEquals("pw tls", Jobs.value(xui, "/c/@enabled"));
		Jobs.edt(() -> auth.insertRow("tls"));
		assertEquals("pw tls (Disabled) cert (Disabled)", items(auth.getModel()));
		assertEquals("pw", Jobs.value(xui, "/c/@enabled"));
		// A new value from the model, which enables a disabled entry, is shown and kept.
		Jobs.edt(() -> ((Element) Jobs.node(xui, "model('m')/c")).setAttribute("enabled", "cert pw"));
		assertEquals("cert pw tls (Disabled)", items(auth.getModel()));
		assertEquals("cert pw", Jobs.value(xui, "/c/@enabled"));
	}

	@Test
	public void aDynamicSubListFollowsTheSelectionOfAList() throws Exception
	{
		final XUI xui = Jobs.run(Jobs.frame("<c><f n='pear' t='P'/><f n='apple' t='A'/><f n='fig' t='F'/></c>",
			"<c:XUIRowPanel><children>"
			+ "<c:XUIList name='l'><init><c:XUIListModel model='m' itemPath='/c/f' itemTagName='n'/></init>"
			+ "<properties/></c:XUIList>"
			+ "<c:XUIDynamicSubList name='s'><init><c:XUIListModel model='m' itemPath='/c/f' itemTagName='t'/>"
			+ "<Indirection xpath=\"//*[@name='l']\"/></init><properties/></c:XUIDynamicSubList>"
			+ "</children></c:XUIRowPanel>"));
		final XUIList list = (XUIList) Jobs.find(XUIList.class, 0);
		final XUIDynamicSubList sub = (XUIDynamicSubList) Jobs.find(XUIDynamicSubList.class, 0);

		// The sub-list shows the t entry of the item selected in the list; its DynamicSelectedIndex names it.
		Jobs.edt(() -> list.setSelectedIndex(2));
		assertEquals("F", items(sub.getModel()));
		Jobs.edt(() -> sub.setSelectedIndex(0));
		assertEquals("2", Jobs.named(xui, "s").getAttribute("DynamicSelectedIndex"));
	}

	private static String items(ListModel model)
	{
		String items = "";
		for (int i = 0; i < model.getSize(); i++) {
			items += (i == 0 ? "" : " ") + model.getElementAt(i);
		}
		return items;
	}
}
