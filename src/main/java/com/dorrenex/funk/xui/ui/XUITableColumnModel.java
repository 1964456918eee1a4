/*
 * Builds a Swing column model from the DOM element behind its bridge. It reads the element's
 * "columns/column" children and creates a cell renderer for each column that names one in a
 * "renderer" attribute. setBridge must run before addColumn, because it fills the renderer list
 * that addColumn looks up by a column's model index. getTableColumnElement reads the same node
 * list by position.
 */
package com.dorrenex.funk.xui.ui;

import com.dorrenex.funk.xui.XUIPath;
import com.dorrenex.funk.xui.beandom.Bridge;
import com.dorrenex.funk.xui.beandom.Bridgeable;
import com.dorrenex.funk.xui.beandom.bridges.DOMToSwingBridge;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XUITableColumnModel extends DefaultTableColumnModel implements Bridgeable {

	private ArrayList renderers;
	private DOMToSwingBridge bridge;
	private Element element;
	private NodeList columnsNodeList;

	/**
	 * @see com.dorrenex.funk.xui.beandom.Bridgeable#setBridge(Bridge)
	 */
	public void setBridge(Bridge b) {

		// The bridge can be set only once, and never to null, because every later lookup relies on
		// the element and node list taken from it.
		UI.assertThat(this.bridge == null && b != null);

		this.bridge = (DOMToSwingBridge) b;
		this.element = bridge.getDOMElement();
		columnsNodeList = null;
		try {
			columnsNodeList = XUIPath.getNodes(element,"columns/column");
		} catch (Exception e) {
			throw UI.todoErrors(e);
		}
		
		renderers = new ArrayList();
		for (int i=0; i<columnsNodeList.getLength(); i++) {
			Element column = (Element) columnsNodeList.item(i);
			if (column.hasAttribute("renderer")) {
				String name=column.getAttribute("renderer");
				TableCellRenderer tcr=constructTableRenderer(name);
				renderers.add(tcr);
			}
			else {
				// The null keeps one slot per column element, so the list index always matches the
				// column's position, including columns without a renderer.
				renderers.add(null);
			}
		}

	}

	/**
	 * The name is resolved inside com.dorrenex.funk.xui.ui, so "MyRenderer" loads
	 * com.dorrenex.funk.xui.ui.MyRenderer, which needs a public no-argument constructor.
	 */
	private TableCellRenderer constructTableRenderer(String renderer) {
		Class[] noTypes=new Class[0];
		Object[] noArgs=new Object[0];
		Class c=null;
		try {
			c=Class.forName("com.dorrenex.funk.xui.ui."+renderer);
			Constructor construct = c.getConstructor(noTypes);
			return (TableCellRenderer) construct.newInstance(noArgs);
		} catch (Exception ex) {
			throw UI.todoErrors(ex);
		}
	}

	/**
	 * @see javax.swing.table.TableColumnModel#addColumn(TableColumn)
	 */
	public void addColumn(TableColumn tc) {
		super.addColumn(tc);

		int index=tc.getModelIndex();
		// Only a model index within the list that has a renderer changes the column. For example,
		// with three column elements, model index 3 or a null slot leaves Swing's default renderer
		// in place.
		if (index<renderers.size() && renderers.get(index)!=null)
			tc.setCellRenderer((TableCellRenderer) renderers.get(index));
	}

	/**
	 * @return the column element we are based upon
	 */
	public Element getTableColumnElement(int column) {
		// Column is a zero-based position in the "columns/column" node list, in document order.
		return (Element) columnsNodeList.item(column);
	}

}
