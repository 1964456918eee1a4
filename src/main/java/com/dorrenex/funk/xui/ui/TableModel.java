/*
 * Exposes a list of DOM elements as a Swing table, one row per element matched by the item path
 * and one cell per column attribute. setBridge must run once before any row or column query. It
 * reads the host element's "model", "itemPath", "columns" and optional "mapping" settings,
 * evaluates the rows and registers for DOM mutation events. Every mutation method works on the DOM
 * and then re-reads the row list through setTable, and handleEvent does the same for outside
 * changes before notifying the table. A cell's value is the row element's attribute named by the
 * column element's "name".
 */
package com.dorrenex.funk.xui.ui;

import com.dorroto.dom.xpath.XPathException;
import com.dorroto.logging.Level;
import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.XUIPath;
import com.dorrenex.funk.xui.beandom.Bridge;
import com.dorrenex.funk.xui.beandom.Bridgeable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public class TableModel extends AbstractTableModel implements EventListener, Bridgeable
{
	/**
	 * Absolute row query: "model('name')" followed by the host element's itemPath, or its
	 * mapping-resolved form.
	 */
	private String itemPath;
	private String modelName;
	/**
	 * Rows from the last setTable call; it is only re-read when setTable runs.
	 */
	private NodeList nodeList;
	private Element mappingElement;
	private Element element;
	private Element model;
	private Bridge bridge;
	private static String COULD_NOT_RESOLVE_MAPPING_LOG_INFO = "COULD_NOT_RESOLVE_MAPPING_LOG_INFO";
	
	/**
	 * Column elements whose "name", "display" and "class" attributes drive cell lookup, header
	 * text and column class.
	 */
	private ArrayList columns = new ArrayList();

	public void setBridge(Bridge bridge) {
	  // A bridge can be attached only once, and never as null.
	  UI.assertThat(this.bridge == null && bridge != null);
		this.bridge = bridge;
		element = this.bridge.getDOMElement();
		modelName = element.getAttribute("model");
		String modelString = "model('" + modelName + "')";
		itemPath = modelString + element.getAttribute("itemPath");
		NodeList columnsNodeList = null;
		try {
			columnsNodeList = XUIPath.getNodes(element, "columns/column");
			model = XUI.getModelByName(element, modelName);
		} catch (XPathException e) {
			throw UI.todoErrors(e);
		}
		// Plain column elements take precedence. Bridged XUITableColumn objects are used only when
		// there are none, each as a column element with its identifier as "name", its header value
		// as "display" and its class name as "class".
		if (columnsNodeList.getLength() != 0) {
			for (int i = 0; i < columnsNodeList.getLength(); i++) {
				Element column = (Element) columnsNodeList.item(i);
				columns.add(column);
			}
		} else {
			XUI xui = null;
			try {
				columnsNodeList =
							XUIPath.getNodes(element, "columns/class:XUITableColumn");
				xui = XUI.getXUI(model);
				
			} catch (XPathException e) {
				throw UI.todoErrors(e);
			}
			for (int i = 0; i < columnsNodeList.getLength(); i++) {
				Element column = (Element) columnsNodeList.item(i);
				XUITableColumn newColumn = (XUITableColumn) Bridge.getOrCreateBridge(column, xui).getObject();
				Element plainColumn = getOwnerDocument().createElementNS(null, "column");
				if (newColumn.getIdentifier() != null)
					plainColumn.setAttribute("name", newColumn.getIdentifier().toString());
				if (newColumn.getHeaderValue() != null)
					plainColumn.setAttribute("display", newColumn.getHeaderValue().toString());
				if (newColumn.getClassName() != null)
					plainColumn.setAttribute("class", newColumn.getClassName());
				columns.add(plainColumn);
			}
		}
		String mappingString = element.getAttribute("mapping");
		try {
			if (mappingString != null && !mappingString.equals("")) {
				mappingElement = XUI.getMapping(element, mappingString);
				// A mapping attribute that names no mapping stops setup here.
				UI.assertThat(mappingElement != null);
				EventTarget target = (EventTarget) mappingElement;
				target.addEventListener("XUIMappingChange", this, false);
				// Rebuilt because the item path is now taken from the resolved mapping rather than
				// the raw attribute.
				itemPath = modelString + resolveMappings("itemPath");
			}
	  } catch (Exception e) {
	  	throw UI.todoErrors(e);
	  }

		// Rows must be evaluated before the listeners are added, since handleEvent relies on
		// nodeList.
		setTable();
		UI.assertThat(model != null && columnsNodeList != null);
		EventTarget target = (EventTarget) model;
		target.addEventListener("DOMNodeInserted", this, false);
		target.addEventListener("DOMNodeRemoved", this, false);
		target.addEventListener("DOMAttrModified", this, false);
	}
	
	private Element getColumn(int column) {
		if (columns.size() > column) {
			return (Element) columns.get(column);
		} else {
			return null;
		}
	}

	public Object getValueAt(int row, int column) {
	  UI.assertThat(bridge != null);
		if (getRowCount() > row) {
			// Cell value is the row element's attribute named by the column; a missing attribute
			// yields the DOM's empty-string result.
			return ((Element) nodeList.item(row)).getAttribute(getColumn(column).getAttribute("name"));
		} else {
		  return null;
		}
	}

	public String getRow(int row) {
	  UI.assertThat(bridge != null);
		int size = getColumnCount();
		String rowValue = "";
		Element element = (Element) nodeList.item(row);
		// Builds a comma-joined line of the row's values; a missing attribute gives a blank in its
		// place, e.g. columns a, b, c on a row with only a="x" and c="z" give "x, ,z".
		if (size > 0) {
			if (element.hasAttribute(getColumn(0).getAttribute("name")))
				rowValue += element.getAttribute(getColumn(0).getAttribute("name"));
			else
				rowValue = " ";
		}
		for (int i = 1; i < size; i++) {
			if (element.hasAttribute(getColumn(i).getAttribute("name")))
				rowValue +=
					"," + element.getAttribute(getColumn(i).getAttribute("name"));
			else
				rowValue += ", ";
		}
		return rowValue;
	}

	public int getRowCount() {
	  UI.assertThat(bridge != null);
		return nodeList.getLength();
	}

	public int getColumnCount() {
	  UI.assertThat(bridge != null);
		return columns.size();
	}

	public int getSize() {
		return getRowCount() * getColumnCount();
	}
	
	public void handleEvent(Event evt) {
	  UI.assertThat(bridge != null);
		try {
			Node node = (Node) evt.getTarget();
			// Events aimed at the model element itself are ignored; changes below it refresh rows
			// and notify the table.
			if (evt.getTarget() == model) {
				return;
			} else {
				if (evt.getType().equals("XUIMappingChange"))
					itemPath = "model('" + modelName + "')" + resolveMappings("itemPath");
				setTable();
				fireTableDataChanged();
				return;
			}
		} catch (RuntimeException ex) {
			UI.printShouldNotReachHere(ex);
			throw ex;
		}
	}

	public String getColumnName(int column) {
		if (columns.size() > column) {
			Element c = getColumn(column);
			if (c.hasAttribute("display")) {
				return c.getAttribute("display");
			}
		}
		// Missing columns and columns without "display" both get a single-space header.
		return " ";
	}

	public void setTable() {
		try {
			nodeList = XUIPath.getNodes(element, itemPath);
		} catch (XPathException e) {
			throw UI.todoErrors(e);
		}
	}

	public Class getColumnClass(int c) {
		Element column = getColumn(c); 
		// An explicit "class" names a class in this package; otherwise the type of the first row's
		// value is used, and null when there are no rows.
		if (column != null && column.hasAttribute("class")) {
			return getClass(getColumn(c).getAttribute("class"));
		} else if (getRowCount() != 0) {
			return getValueAt(0, c).getClass();
		} else {
			return null;
		}
	}

	public Element getModelElement() {
		return model;
	}

	public Node getNode(int row) {
		return nodeList.item(row);
	}

	public Node removeRow(int row) {
		Node nodeToRemove = nodeList.item(row);
		Node parent = nodeToRemove.getParentNode();
		// Detaches the row element from its parent and then re-reads the rows, so later row
		// indices shift down by one.
		nodeToRemove = parent.removeChild(nodeToRemove);
		setTable();
		return nodeToRemove;
	}

	public Node createElement(Map newRow) {
		return createElement(newRow, model);
	}

	public Node createElement(Map newRow, Element modelElement) {
		Node newNode = null;
		Iterator iterator = newRow.keySet().iterator();
		// A default element registered for this item path is deep-cloned as the row template;
		// otherwise a bare element named after the last path step is made, e.g. "list/item" gives
		// "item".
		Element defaultChildElement = UI.getModelDefaultByPath(modelElement, getItemPath());
		if (defaultChildElement != null) {
			newNode = defaultChildElement.cloneNode(true);
		} else {
			int lastIndex = itemPath.lastIndexOf('/');
			String name = itemPath.substring(lastIndex + 1, itemPath.length());
			newNode = getOwnerDocument().createElementNS(null, name);
		}
		String key = "";
		String val = "";

		// Every map entry becomes an attribute; values must be Strings.
		while (iterator.hasNext()) {
			key = (String) iterator.next();
			val = (String) newRow.get(key);
			((Element) newNode).setAttribute(key, val);
		}
		return newNode;
	}

	public int insertRow(Map newNode) {
		return insertRow(newNode, getMainListParent());
	}

	public int insertRow(Map newRow, Node parent) {
		Iterator iterator = newRow.keySet().iterator();
		// An "id" already present, after trimming, in column 0 of any row blocks the insert and
		// returns -1.
		if (newRow.containsKey("id")) {
			String val = (String) newRow.get("id");
			if (isInTable(val.trim()))
				return -1;
		}
		if (createElementAndInsertRow(newRow, parent, model)) {
			setTable();
			// Returns the last row index after the refresh, where an element appended to the list
			// parent is expected to appear.
			return getRowCount() - 1;
		} else {
			return -1;
		}
	}

	public boolean createElementAndInsertRow(Map newRow, Node parent, Element modelElement) {
		Node newNode = createElement(newRow, modelElement);
		if (newNode != null && parent != null) {
			parent.appendChild(newNode);
			return true;
		} else {
		  return false;
		}
	}
	
	public void transferRow(Map newRow, Element sourceModel) {
		Node parent = null;
		try {
			// The target parent is found through the source model's default element: its parent's
			// "parentURL" is evaluated from this table's host element.
			parent = UI.getModelDefault(sourceModel).getParentNode();
			String urlString = ((Element) parent).getAttribute("parentURL");
			parent = XUIPath.getNode(getElement(), urlString);
		} catch (Exception e) {
			throw UI.todoErrors(e);
		}
		createElementAndInsertRow(newRow, parent, sourceModel);
	}

	public Node getMainListParent() {
		// Drops the last step of the item path to reach the rows' parent, e.g.
		// "model('m')/list//item" gives "model('m')/list/" and then, without the trailing slash,
		// "model('m')/list".
		int lastIndex = itemPath.lastIndexOf('/');
		String query = itemPath.substring(0, lastIndex);
		if (query.charAt(lastIndex - 1) == '/') {
			query = query.substring(0, lastIndex - 1);
		}
		Node parent = null;
		try {
			parent = XUIPath.getNode(element, query);
		} catch (XPathException e) {
			throw UI.todoErrors(e);
		}
		return parent;
	}

	public boolean insertBefore(int first, int second) {
		// Moves row first in front of row second within second's parent; the cached rows are not
		// re-read here.
		Node nodeToInsert = nodeList.item(first);
		Node insertBefore = nodeList.item(second);
		Node parent = insertBefore.getParentNode();
		parent.insertBefore(nodeToInsert, insertBefore);
		return true;
	}
	
	public void editRow(String columnName, Object value, int row) {
		int size = columns.size();
		int i = 0;
		// Finds the column by its "name"; an unknown name leaves the row unchanged.
		while (i < size && !columnName.equals(getColumn(i).getAttribute("name"))) {
			i++;
		}
		if (i != size) {
			setValueAt(value, row, i);
		  setTable();
		}
	}

	public void setValueAt(Object value, int row, int column) {
		Element nodeToSet = (Element) nodeList.item(row);
		nodeToSet.setAttribute(getColumn(column).getAttribute("name"), (String) value);
	}

	public String getItemPath() {
		int index = itemPath.indexOf("/");
		String query = null;
		if (index != -1)
			query = itemPath.substring(index, itemPath.length());
		// Strips everything up to the first slash and one leading slash, e.g.
		// "model('m')/list/item" gives "list/item", while a leading "//" is kept.
		if (query.length() >= 2 && query.charAt(0) == '/' && query.charAt(1) != '/') {
			query = query.substring(1, query.length());
		}
		return query;
	}

	public void setItemPath(String itemPath) {
		this.itemPath = itemPath;
	}
	
	public void setNodeList(NodeList nodeList) {
		this.nodeList = nodeList;
	}
	
	public NodeList getNodeList() {
		return nodeList;
	}

	public Element getElement() {
		return element;
	}
	
	public void setElement(Element element) {
		this.element = element;
	}
	
	public Document getOwnerDocument() {
		return element.getOwnerDocument();
	}
	
	public boolean isCellEditable(int row, int column) {
		// Table cells never edit in place; changes go through editRow or setValueAt.
		return false;
	}

	public boolean isListElementEditable(int row) {
		return true;
	}

	public void setMappingElement(Element mappingElement) {
		this.mappingElement = mappingElement;
	}
	
	public Element getMapping() {
		return mappingElement;
	}

	/**
	 * The value of this element's attribute attrName, with its mapping references resolved.
	 */
	public String resolveMappings(String attrName) {
		try {
			return bridge.getXUI().resolveMappings(element, attrName);
		} catch (Exception ex) {
		  XUI xui = bridge.getXUI();
		  Node node = element.getAttributeNode("itemPath");
			xui.logn(Level.SEVERE, "Could not resolve mapping", ex, node, COULD_NOT_RESOLVE_MAPPING_LOG_INFO);
			// On failure the error is logged against the itemPath attribute and an empty string is
			// returned, so the item path falls back to the bare model prefix.
			return "";
		}
	}
	
	private Class getClass(String className) {
		try {
			return Class.forName("com.dorrenex.funk.xui.ui." + className);
		} catch (Exception ex) {
			throw UI.todoErrors(ex);
		}
	}

	public boolean isInTable(String val) {
		int rows = getRowCount();
		for (int i = 0; i < rows; i++) {
			// Only column 0 is compared, the same column insertRow checks ids against.
			String name = (String) getValueAt(i, 0);
			if (name.equals(val)) {
				System.out.println("Element already in table");
				return true;
			}
		}
		return false;
	}
}
