package com.dorrenex.funk.xui.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.RepaintManager;
import javax.swing.table.JTableHeader;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Element;

import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.XUITestSupport;
import com.dorrenex.funk.xui.beandom.Bridge;

/**
 * Tables over the rows of the model m: the XUITable sorts by its header and renders through
 * converters, the constant table shows its own rows, the old tables show the model's rows and the
 * dynamic sub-list follows the table's selection.
 */
public class TablesTest
{
	@After
	public void closeAll() throws Exception
	{
		XUITestSupport.closeAll();
	}

	private static String column(String name, String more)
	{
		return "<column name='" + name + "' display='" + name + "' " + more + "/>";
	}

	@Test
	public void tablesShowSortAndFollowTheModel() throws Exception
	{
		final XUI xui = Jobs.run(Jobs.frame("<c><rows>"
			+ "<row name='b' size='2' on='true' icon='com/dorrenex/funk/xui/ui/xui-test.png' tag='B'/>"
			+ "<row name='a' size='10' on='false' icon='' tag='A'/>"
			+ "<row name='c' size='1' on='true' icon='none.png' tag='C'/></rows>"
			+ "<bp><attr name='x' value='1'/><attr name='w' value='5'/></bp><local>"
			+ "<attr name='y' value='2' suppress='n'/><attr name='x' value='1' suppress='y'/>"
			+ "<attr name='z' value='3' suppress='y'/></local></c>",
			"<c:XUIRowPanel><children>"
			+ "<c:XUIScrollPane><init><c:XUITable name='t'>"
			+ "<init><c:XUITableModel model='m' itemPath='/c/rows/row'/></init><columns>"
			+ column("name", "proportion='0.5'") + column("size", "width='50'")
			+ column("on", "class='XUIBooleanToIntConverter' renderer='XUIConverterRenderer'")
			+ column("icon", "class='XUIStringToIconConverter' renderer='XUIConverterRenderer'")
			+ "</columns><properties SortingColumn='0' SelectionMode='2'/></c:XUITable></init></c:XUIScrollPane>"
			+ "<c:XUIScrollPane><init><c:XUITable><init><c:ConstantTableModel><columns>"
			+ "<column display='K'><rows><row value='k1'/><row value='k2'/></rows></column>"
			+ "<column display='V'><rows><row value='v1'/><row value='v2'/></rows></column>"
			+ "</columns></c:ConstantTableModel></init><properties/></c:XUITable></init></c:XUIScrollPane>"
			+ "<c:XUIScrollPaneTable name='old' model='m' itemPath='/c/rows/row'><columns>"
			+ column("name", "") + column("size", "") + "</columns><properties/></c:XUIScrollPaneTable>"
			+ "<c:XUIScrollPaneTable model='m' itemPath='/c/*/attr' UIModel='UserTableModel'"
			+ " bpAttr=\"model('m')/c/bp/attr\" localSuppressAttr=\"model('m')/c/local/attr[@suppress='y']\">"
			+ "<columns>" + column("name", "") + "</columns><properties/></c:XUIScrollPaneTable>"
			+ "<c:XUIDynamicSubList><init><c:XUIListModel model='m' itemPath='/c/rows/row' itemTagName='tag'/>"
			+ "<Indirection xpath=\"//*[@name='t']\"/></init><properties/></c:XUIDynamicSubList>"
			+ "</children></c:XUIRowPanel>"));
		final XUITable table = (XUITable) Jobs.find(XUITable.class, 0);
		XUITable constant = (XUITable) Jobs.find(XUITable.class, 1);
		final XUIOldTable old = (XUIOldTable) Jobs.find(XUIOldTable.class, 0);
		XUIOldTable user = (XUIOldTable) Jobs.find(XUIOldTable.class, 1);
		final XUIDynamicSubList sub = (XUIDynamicSubList) Jobs.find(XUIDynamicSubList.class, 0);

		// Sorted by the first column; the converters render "on" as 1 or 0 and "icon" as an image.
		assertEquals("a b c", column(table, 0));
		assertEquals(50, table.getColumnModel().getColumn(1).getPreferredWidth());
		assertEquals("0", ((JLabel) rendered(table, 0, 2)).getText());
		assertEquals(16, ((JLabel) rendered(table, 1, 3)).getIcon().getIconWidth());
		assertNull(((JLabel) rendered(table, 2, 3)).getIcon());
		// A click on the Size header sorts by it (as strings), a second click reverses.
		clickHeader(table, 1);
		assertEquals("c a b", column(table, 0));
		clickHeader(table, 1);
		assertEquals("b a c", column(table, 0));

		assertEquals("k1 k2", column(constant, 0));
		assertEquals("V", constant.getColumnName(1));
		assertFalse(constant.isCellEditable(0, 0));

		// The old table shows the rows in model order and reports the selected row's values.
		assertEquals("b a c", column(old, 0));
		Jobs.edt(() -> old.changeSelection(1, 0, false, false));
		assertEquals("a,10", Jobs.named(xui, "old").getAttribute("SelectedValue"));

		// Base attributes first (blue, italic where locally suppressed), then the local ones; the
		// suppress entry matching base attribute x is not shown.
		assertEquals(4, user.getRowCount());
		JLabel x = (JLabel) user.getValueAt(0, 0);
		assertEquals("x", x.getText());
		assertEquals(Color.blue, x.getForeground());
		assertEquals(Font.ITALIC, x.getFont().getStyle() & Font.ITALIC);
		assertEquals("y", ((JLabel) user.getValueAt(2, 0)).getText());
		assertEquals(Color.red, ((JLabel) user.getValueAt(3, 0)).getForeground());

		// The sub-list shows the tags of the rows selected in the table (b and c after sorting).
		Jobs.edt(() -> table.setRowSelectionInterval(0, 2));
		Jobs.edt(() -> table.removeRowSelectionInterval(1, 1));
		assertEquals(2, sub.getModel().getSize());
		assertEquals("B", sub.getModel().getElementAt(0));
		assertEquals("C", sub.getModel().getElementAt(1));

		// A change of the model data reaches the tables.
		Jobs.edt(() -> ((Element) Jobs.node(xui, "model('m')/c/rows/row[2]")).setAttribute("name", "d"));
		assertEquals("b d c", column(old, 0));
		assertEquals("b d c", column(table, 0));

		// Another column chosen through the property sorts ascending, whatever the direction was.
		clickHeader(table, 1);
		Jobs.edt(() -> table.setSortingColumn(0));
		assertEquals("b c d", column(table, 0));
	}

	@Test
	public void anEditBesideTablesEnablesSaveAndRepaintsItsSortedRow() throws Exception
	{
		// The rows' parent holds spaces, which the table model drops from the data.
		final XUI xui = Jobs.run(Jobs.frame(
			"<c><rows>\n <row name='b' size='2'/>\n <row name='a' size='1'/>\n</rows></c>",
			"<c:XUIDefaultPanel model='m'><children>"
			+ "<c:XUIScrollPane><init><c:XUITable><init><c:XUITableModel model='m' itemPath='/c/rows/row'/></init>"
			+ "<columns>" + column("name", "") + column("size", "") + "</columns>"
			+ "<properties SortingColumn='0'/></c:XUITable></init></c:XUIScrollPane>"
			+ "<c:XUIButtonsPanel><properties SaveReset='true'/></c:XUIButtonsPanel>"
			+ "</children></c:XUIDefaultPanel>"));
		final XUITable table = (XUITable) Jobs.find(XUITable.class, 0);
		assertFalse(Jobs.button("Save").isEnabled());

		// Row b is the model's first row and the table's second.
		final Rectangle[] dirty = new Rectangle[1];
		Jobs.edt(() -> {
			((Element) Jobs.node(xui, "model('m')/c/rows/row[1]")).setAttribute("size", "5");
			dirty[0] = RepaintManager.currentManager(table).getDirtyRegion(table);
		});
		assertTrue(Jobs.button("Save").isEnabled());
		assertTrue(dirty[0].contains(table.getCellRect(1, 1, true)));
	}

	@Test
	public void removingTheSelectedRowOfASortedTableSelectsTheNextShownRow() throws Exception
	{
		Jobs.run(Jobs.frame("<c><rows><row name='b'/><row name='a'/><row name='c'/></rows></c>",
			"<c:XUIScrollPane><init><c:XUITable><init><c:XUITableModel model='m' itemPath='/c/rows/row'/></init>"
			+ "<columns>" + column("name", "") + "</columns><properties SortingColumn='0'/></c:XUITable>"
			+ "</init></c:XUIScrollPane>"));
		final XUITable table = (XUITable) Jobs.find(XUITable.class, 0);
		Jobs.edt(() -> {
			table.getTableModel().setCommit(false);
			table.setSelectedRow(0);
		});
		Jobs.edt(() -> table.removeRow());
		assertEquals("b c", column(table, 0));
		assertEquals("b", table.getValueAt(table.getSelectedRow(), 0));
	}

	@Test
	public void anOldTableShowsBridgedColumns() throws Exception
	{
		// Bridged columns stand for plain ones: identifier for name, header value for display and
		// class name for class.
		Jobs.run(Jobs.frame("<c><rows><row name='b' on='true'/><row name='a' on='false'/></rows></c>",
			"<c:XUIScrollPaneTable model='m' itemPath='/c/rows/row'>"
			+ "<columns xmlns:class='" + Bridge.BRIDGED_ELEMENT_URI + "'>"
			+ "<class:XUITableColumn><properties Identifier='name' HeaderValue='Name'/></class:XUITableColumn>"
			+ "<class:XUITableColumn><properties Identifier='on' HeaderValue='On'"
			+ " ClassName='XUIBooleanToIntConverter'/></class:XUITableColumn>"
			+ "</columns><properties/></c:XUIScrollPaneTable>"));
		XUIOldTable old = (XUIOldTable) Jobs.find(XUIOldTable.class, 0);
		assertEquals("b a", column(old, 0));
		assertEquals("true false", column(old, 1));
		assertEquals("On", old.getColumnModel().getColumn(1).getHeaderValue());
		assertEquals(XUIBooleanToIntConverter.class, old.getModel().getColumnClass(1));
	}

	private static String column(JTable table, int column)
	{
		String values = "";
		for (int row = 0; row < table.getRowCount(); row++) {
			values += (row == 0 ? "" : " ") + table.getValueAt(row, column);
		}
		return values;
	}

	private static java.awt.Component rendered(JTable table, int row, int column)
	{
		return table.prepareRenderer(table.getCellRenderer(row, column), row, column);
	}

	private static void clickHeader(final JTable table, final int column) throws Exception
	{
		Jobs.edt(() -> {
			JTableHeader header = table.getTableHeader();
			Rectangle r = header.getHeaderRect(column);
			header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0,
				r.x + 2, r.y + 2, 1, false));
		});
	}
}
