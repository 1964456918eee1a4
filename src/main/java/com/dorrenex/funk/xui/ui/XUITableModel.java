/*
 * Shows the element children of one node in an XML model DOM as rows of a Swing table, where each
 * column reads one attribute of the row element (or, for a column named "*", its node name).
 * setBridge must run first: it reads the table element's attributes, builds the item path,
 * collects the column elements and registers for DOM mutation events on the model and for mapping
 * changes. The row parent and its child list are resolved lazily by cacheParent and cacheChildren.
 * DOM insert, remove and attribute events, plus child notifications from a BTreeParentElement
 * parent, are turned into row-level table events, which are queued while batch mode is on. Edits
 * go through XUI model-data calls when commit is set, otherwise straight onto the parent node, and
 * sorting hands a comparator to a B-tree parent.
 */
package com.dorrenex.funk.xui.ui;

import com.dorroto.ExceptionHandler;
import com.dorroto.dom.BTreeParentElement;
import com.dorroto.dom.ChildListener;
import com.dorroto.logging.Level;
import com.dorroto.util.BTreeException;
import com.dorroto.util.BTreeKeyAlreadyExistsException;
import com.dorrenex.funk.ArrayNodeList;
import com.dorrenex.funk.xui.ModelException;
import com.dorrenex.funk.xui.RuntimeModelException;
import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.XUIPath;
import com.dorrenex.funk.xui.beandom.Bridge;
import com.dorrenex.funk.xui.beandom.Bridgeable;
import com.dorrenex.funk.xui.vdom.VObject;
import com.dorrenex.jrad.JradException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;

public class XUITableModel extends javax.swing.table.AbstractTableModel 
implements EventListener, Bridgeable, ChildListener {

	/**
	 * Column elements taken from columns/column under the table element's grandparent, in document
	 * order; the list index is the column index.
	 */
	private ArrayList columns = new ArrayList ();
	private boolean allowDuplicateEntries = false;
	/**
	 * While true, row events are queued in tableChanges instead of being fired; setBatch(false)
	 * replays them.
	 */
	private boolean batch = false;
	/**
	 * Chooses whether edits go through XUI model-data calls (true) or are applied directly to the
	 * parent node (false).
	 */
	private boolean commit = true;
	/**
	 * In transferRow, true inserts the copied row and false replaces the matching one.
	 */
	private boolean clipboard = false;
	/**
	 * Set from hasNoSpaces; when true, cacheChildren leaves non-element children in place.
	 */
	private boolean hasOnlyElementChildren;
	/**
	 * Adds one trailing column whose cells are always the empty string.
	 */
	private boolean lastColumnEmpty = false;
	private Bridge bridge = null;
	private Element element;
	private Element mappingElement;
	private Element model;
	private int primaryColumn = 0;
	/**
	 * Node whose children are the rows: itemPathTarget, or the proxy when that target is a VObject
	 * whose literal node is a proxy.
	 */
	private Node parent;
	/**
	 * Node reached by the item path minus its last step; null until cacheParent resolves it, and
	 * again after empty.
	 */
	private Node itemPathTarget;
	private boolean isSelfSorting;
	/**
	 * Cached child list; null means it is rebuilt on next access, and ArrayNodeList.EMPTY is used
	 * while rows are being rebuilt or after empty.
	 */
	private NodeList children;
	private Set tablesSet;
	private String itemPath;
	private String key;
	private String relativeItemPath;
	private String modelName;
	private String modelString;
	private XUI xui;
	/**
	 * -1 means no sorting column has been chosen, so initParent leaves the B-tree order alone.
	 */
	private int sortingColumn = -1;
	private boolean isAscending = true;
	/**
	 * Set by empty so that cacheParent stops resolving a target until fill finds a different one.
	 */
	private boolean isBeingEmptied;
	private Node oldItemPathTarget;
	/**
	 * Row of an element whose DOMNodeRemoved event has fired while it is still a child; row counts
	 * and lookups skip it until the next event.
	 */
	private int rowBeingRemoved = -1;
	private Element elementBeingRemoved;
	/**
	 * Events queued in batch mode, in the order they were produced.
	 */
	private ArrayList tableChanges;




	/**
	 * Must be called once, with a non-null bridge, before any table access; the assertion enforces
	 * the single assignment.
	 */
	public void setBridge(Bridge bridge) {
		UI.assertThat(this.bridge == null && bridge != null);
		this.bridge = bridge;

		element = this.bridge.getDOMElement();
	
		// get element attributes
		modelName = element.getAttribute("model");
		key = element.getAttribute("key");
		// With model "orders" and itemPath "/order", itemPath becomes model('orders')/order.
		modelString = "model('" + modelName + "')";
		relativeItemPath = element.getAttribute("itemPath");
		itemPath = modelString + relativeItemPath;
		model = XUI.lookupModel(element, modelName);
		xui = XUI.getXUI(model);
		isSelfSorting = "true".equals(element.getAttribute("selfSorting"));
		hasOnlyElementChildren = "true".equals(element.getAttribute("hasNoSpaces"));

		// get table columns
		NodeList columnsNodeList = null;
		try {
			// Columns are looked up from the table element's grandparent, not from the element
			// itself.
			columnsNodeList =
				XUIPath.getNodes(
					element.getParentNode().getParentNode(),
					"columns/column");
		} catch (Exception ex) {
			xui.logn(Level.SEVERE, "Unexpected exception", ex, null, "");
		}
		
		if (columnsNodeList.getLength() != 0) {
			for (int i = 0; i < columnsNodeList.getLength(); i++) {
				Element column = (Element) columnsNodeList.item(i);
				columns.add(column);
			}
		}

		// check if last column is empty
		String empty = element.getAttribute("lastColumnEmpty");
		lastColumnEmpty = empty.equals("true");

		UI.assertThat(model != null && columnsNodeList != null);

		String mappingString = element.getAttribute("mapping");
		
		if (mappingString != null && !mappingString.equals("")) {
			mappingString = "ancestor::*/mapping[@from='$" + mappingString + "']";

			try {
				mappingElement = (Element) XUIPath.getNode(element, mappingString);
			} catch (Exception ex) {
				xui.logn(Level.SEVERE, "Unexpected exception", ex, null, "");
			}

			UI.assertThat(mappingElement != null);

			EventTarget target = (EventTarget) mappingElement;
			// A XUIMappingChange event on the mapping element makes handleEventImpl resolve the
			// item path again.
			target.addEventListener("XUIMappingChange", this, false);

			// The itemPath attribute is resolved through the mapping and replaces the raw value
			// read above.
			relativeItemPath = resolveMappings("itemPath");
			itemPath = modelString + relativeItemPath;
		}

		// Listeners sit on the model root without capture, so mutations anywhere below it reach
		// handleEvent by bubbling.
		EventTarget target = (EventTarget) model;
		target.addEventListener("DOMNodeInserted", this, false);
		target.addEventListener("DOMNodeRemoved", this, false);
		target.addEventListener("DOMAttrModified", this, false);
	}




	/**
	 * Registers a view to be re-sorted when the children are first loaded; if they are already
	 * loaded and the model does not self-sort, the new table is sorted at once.
	 */
	public void addTable(XUITable table) {

		if (tablesSet == null) {
			tablesSet = new HashSet(1);
		}

		tablesSet.add(table);

		if (children != null && isSelfSorting() == false) {
			table.sortTable();
		}
	}




	private Element getColumn(int column) {
		if (columns.size() > column) {
			return (Element) columns.get(column);
		} else {
			return null;
		}
	}




	/**
	 * Returns "" for the extra empty column, the row element's node name for a "*" column, and
	 * otherwise the attribute value; returns null past the last row.
	 */
	public Object getValueAt(int row, int column) {
		UI.assertThat(bridge != null);

		if (lastColumnEmpty && getColumnCount() - 1 == column) {
			return "";
		} else {

			if (getRowCount() > row) {
				String attrName = getColumn(column).getAttribute("name");
				String entry;

				if (attrName.equals("*")) {
					entry = getRowElement(row).getNodeName();
				} else {
					entry = getRowElement(row).getAttribute(attrName);
				}

				return entry;
			} else {
				return null;
			}
		}
	}




	/**
	 * Maps a visible row to a child index that skips the pending removed child: with
	 * rowBeingRemoved 2, row 2 reads child 3, while rows 0 and 1 are unchanged; out-of-range rows
	 * give null.
	 */
	public Element getRowElement(int row) {

		if (row >= 0 ) {
			if (row < getRowCount()) {
				int rowBeingRemoved = getRowBeingRemoved();
	
				if (rowBeingRemoved >= 0 && row >= rowBeingRemoved) {
					++row;
				}
	
				return (Element) cacheChildren().item(row);
				
			} else {
				return null;
			}
		} else {
			return null;
		}
	}


	/**
	 * For a B-tree parent this also registers for child notifications and, once a sorting column
	 * is set, reloads the children, setting a default comparator only when the parent has none.
	 */
	private void initParent() {
		parent = itemPathTarget;

		if (parent instanceof VObject) {
			Node literal = ((VObject) parent).getLiteralNode();

			if (XUI.isProxy(literal)) {
				parent = XUI.getProxy(literal);
			}
		}

		if (parent instanceof BTreeParentElement) {
			BTreeParentElement btreeParent = (BTreeParentElement) parent;
			btreeParent.addListener(this);

			if (sortingColumn >= 0) {
				setChildren(!btreeParent.hasComparator(), false);
			}
		}
	}




	/**
	 * Drops the last step of the item path, so model('m')/a/b is resolved as model('m')/a against
	 * the model; any exception is logged and gives null.
	 */
	private Node getItemPathTarget() {
		try {
			String itemPath = getItemPath();
			int separatorIndex = itemPath.lastIndexOf('/');
			String parentItemPath = itemPath.substring(0, separatorIndex);
			return XUIPath.getNode(model, parentItemPath);
		} catch (Exception ex) {
			xui.logn(Level.SEVERE, "Unexpected exception", ex, null, "");
			return null;
		}
	}




	/**
	 * The target is resolved once and then reused; while the table is being emptied this returns
	 * null, so no target is resolved until fill accepts a new one.
	 */
	private Node cacheParent() {

		if (itemPathTarget == null) {

			if (isBeingEmptied) {
				return null;
			}

			itemPathTarget = getItemPathTarget();
			initParent();
		}
		
		return parent;
	}




	/**
	 * On the first access after children is reset, this also re-sorts the registered tables and
	 * announces every row as inserted, unless the model self-sorts.
	 */
	private NodeList cacheChildren() {

		if (children == null) {

			try {
				Node parent = cacheParent();

				if (parent != null) {

					// This removes text and other non-element children from the model itself, so
					// each child index is a row index. It is skipped when the element declares
					// hasNoSpaces="true". Dropping them is no edit: the model keeps its modified state.
					if (!hasOnlyElementChildren) {
						boolean modified = model.getAttribute("modified").equals("true");

						for (
							Node child = parent.getFirstChild(),
							next;
							child != null;
							child = next) {

							// The next sibling is read before removeChild, so the walk goes on
							// after the current node leaves the list.
							next = child.getNextSibling();

							if (child.getNodeType() != Node.ELEMENT_NODE) {
								parent.removeChild(child);
							}
						}
						xui.setModelModified(model, modified);
					}

					// A DOM child NodeList is live, so later inserts and removals show up here
					// without caching again.
					children = parent.getChildNodes();
				}

			} catch (Exception ex) {
				xui.logn(Level.SEVERE, "Unexpected exception", ex, null, "");
			}

			if (children != null && isSelfSorting() == false) {

				if (tablesSet != null) {

					for (Iterator tablesIterator = tablesSet.iterator(); tablesIterator.hasNext();) {
						((XUITable) tablesIterator.next()).sortTable();
					}
				}

				// getRowCount calls back into cacheChildren, but children is already set at this
				// point, so it does not run again.
				int newRowCount = getRowCount();

				if (newRowCount > 0) {
					insertRows(0, newRowCount - 1);
				}
			}
		}

		return children;
	}




	/**
	 * The count is one less than the number of children while a removed child is still attached.
	 */
	public int getRowCount() {
		UI.assertThat(bridge != null);

		NodeList children = cacheChildren();
		int count = (children != null? children.getLength(): 0);
		
		if (getRowBeingRemoved() >= 0) {
			--count;
		}
		
		return count;
	}




	public int getColumnCount() {
		UI.assertThat(bridge != null);
		return
			lastColumnEmpty
			? columns.size() + 1
			: columns.size();
	}

	/**
	 * Rows times columns; for example, 4 rows and 3 columns give 12.
	 */
	public int getSize(){

		return getRowCount() * getColumnCount();
	}
	
	/**
	 * A deferred table event, recorded in batch mode and fired in order by setBatch(false).
	 */
	private abstract static class TableChange {
		abstract void apply(AbstractTableModel tableModel);
	}

	private static class DeleteRows extends TableChange {
		private int first, last;
		DeleteRows(int first, int last) {
			this.first = first;
			this.last = last;
		}
		void apply(AbstractTableModel tableModel) {
			tableModel.fireTableRowsDeleted(first, last);
		}
	}

	private static class InsertRows extends TableChange {
		private int first, last;
		InsertRows(int first, int last) {
			this.first = first;
			this.last = last;
		}
		void apply(AbstractTableModel tableModel) {
			tableModel.fireTableRowsInserted(first, last);
		}
	}

	private static class UpdateCell extends TableChange {
		private int row, column;
		UpdateCell(int row, int column) {
			this.row = row;
			this.column = column;
		}
		void apply(AbstractTableModel tableModel) {
			// the whole row is refreshed, not only the cell
			tableModel.fireTableRowsUpdated(row, row);
		}
	}

	/**
	 * The queue is created on first use; setBatch drops it after replaying it.
	 */
	private void addTableChange(TableChange tableChange) {
		if (tableChanges == null) {
			tableChanges = new ArrayList();
		}
		tableChanges.add(tableChange);
	}

	/**
	 * Fires the event at once or queues it, depending on batch; insertRows and updateCell follow
	 * the same rule.
	 */
	private void deleteRows(int first, int last) {
		if (batch) {
			addTableChange(new DeleteRows(first, last));
		} else {
			fireTableRowsDeleted(first, last);
		}
	}

	private void insertRows(int first, int last) {
		if (batch) {
			addTableChange(new InsertRows(first, last));
		} else {
			fireTableRowsInserted(first, last);
		}
	}

	private void updateCell(int row, int column) {
		if (batch) {
			addTableChange(new UpdateCell(row, column));
		} else {
			// the whole row is refreshed, not only the cell
			fireTableRowsUpdated(row, row);
		}
	}
	
	// stub implementation

	public void notifyThrowable(Throwable th) {

	}




	/**
	 * Ranges reported by a B-tree parent are passed straight through as row inserts.
	 */
	public void notifyAddChildren(int first, int last) {
		insertRows(first, last);
	}




	public void notifyRemoveChildren(int first, int last) {
		deleteRows(first, last);
	}




	/**
	 * Returns -1 unless the element's parent is the cached parent. The pending removed element is
	 * never matched, and later children shift down: with a removal pending at 1, child 3 is row 2.
	 */
	private int getRow(Element element) {

		if (element.getParentNode() == parent) {
			NodeList children = cacheChildren();

			if (children != null) {
				int length = children.getLength();
				int rowBeingRemoved = getRowBeingRemoved();

				for (int i = 0; i < length; ++i) {

					if (i != rowBeingRemoved && element == children.item(i)) {

						if (rowBeingRemoved >= 0 && i > rowBeingRemoved) {
							return i - 1;
						} else {
							return i;
						}
					}
				}
			}
		}

		return -1;
	}




	private int getColumn(String attrName) {
		// always reports the first column
		return 0;
	}




	/**
	 * Once the recorded element no longer sits under the parent, its removal is complete, so the
	 * record is cleared and -1 is returned.
	 */
	private int getRowBeingRemoved() {

		if (rowBeingRemoved >= 0) {

			if (elementBeingRemoved.getParentNode() == cacheParent()) {
				return rowBeingRemoved;
			} else {
				rowBeingRemoved = -1;
				elementBeingRemoved = null;
			}
		}

		return -1;
	}




	/**
	 * After empty, this checks whether the item path now resolves to a node other than the old
	 * one; if so, it resets the caches, sets up the new parent and returns true so that the event
	 * is still handled.
	 */
	private boolean fill() {

		if (isBeingEmptied) {
			Node newItemPathTarget = getItemPathTarget();

			if (newItemPathTarget != null && newItemPathTarget != oldItemPathTarget) {
				isBeingEmptied = false;
				oldItemPathTarget = null;
				children = null;
				itemPathTarget = newItemPathTarget;
				initParent();

				return true;
			}
		}

		return false;
	}




	/**
	 * The row count is read before children is swapped out, so the delete covers the old rows: 5
	 * rows fire a delete of 0..4. The B-tree listener is detached and parent and target are
	 * cleared.
	 */
	private void empty() {
		int rowCount = getRowCount();
		isBeingEmptied = true;
		children = ArrayNodeList.EMPTY;
		oldItemPathTarget = itemPathTarget;

		if (parent instanceof BTreeParentElement) {
			BTreeParentElement btreeParent = (BTreeParentElement) parent;
			btreeParent.removeListener(this);
		}
	
		itemPathTarget = null;
		parent = null;

		if (rowCount > 0) {
			deleteRows(0, rowCount - 1);
		}
	}




	/**
	 * A RuntimeModelException is handed to XUI.setModelException instead of leaving DOM event
	 * dispatch; other exceptions are not caught.
	 */
	public void handleEvent(org.w3c.dom.events.Event event) {

		try {
			handleEventImpl(event);
		} catch (RuntimeModelException ex) {
			XUI.setModelException(ex);
		}
	}




	private void handleEventImpl(org.w3c.dom.events.Event event) {
		UI.assertThat(bridge != null);

		// Any new event means the previous removal has finished, so the pending row is dropped.
		if (rowBeingRemoved >= 0) {
			rowBeingRemoved = -1;
			elementBeingRemoved = null;
		}

		// Events whose target is not an element, such as text changes, are ignored.
		if (((Node) event.getTarget()).getNodeType() != Node.ELEMENT_NODE) {
			return;
		}

		Element target = (Element) event.getTarget();

		if (target.getNodeType() != Node.ELEMENT_NODE) {
			
			return; 
		}
			
		String type = event.getType();
		Node parent = cacheParent();

		// With no parent, only an insertion that fill accepts goes on; every other event is
		// dropped.
		if (parent == null && (!type.equals("DOMNodeInserted") || !fill())) {
			return;
		}

		if (type.equals("XUIMappingChange")) {
			relativeItemPath = resolveMappings("itemPath");
			String itemPath = modelString + relativeItemPath;

			// The rows are reset only when the resolved path really differs.
			if (!this.itemPath.equals(itemPath)) {
				this.itemPath = itemPath;
				empty();
			}

		} else if (type.equals("DOMAttrModified")) {
			// An attribute change on a row element refreshes that row.
			int row = getRow(target);

			if (row >= 0) {
				int column = getColumn(((MutationEvent) event).getAttrName());

				if (column >= 0) {
					updateCell(row, column);
				}
			}

		} else if (type.equals("DOMNodeRemoved")) {

			// Removing the target or any of its ancestors empties the table.
			for (Node ancestor = itemPathTarget; ancestor != null; ancestor = ancestor.getParentNode()) {

				if (target == ancestor) {
					empty();
					return;
				}
			}

			Node parentNode = target.getParentNode();
			int row = getRow(target);

			if (row >= 0) {
				// DOMNodeRemoved fires before the node is detached, so the element is recorded as
				// pending and hidden from rows before the delete event goes out.
				rowBeingRemoved = row;
				elementBeingRemoved = target;
				deleteRows(row, row);
			}

		} else if (type.equals("DOMNodeInserted")) {

			// When the inserted node is the target or one of its ancestors, caching the children
			// loads all rows and announces them.
			for (Node ancestor = itemPathTarget; ancestor != null; ancestor = ancestor.getParentNode()) {

				if (target == ancestor) {
					cacheChildren();
					return;
				}
			}

			// Otherwise an insert event is sent for the new element's row, if it is one.
			int row = getRow(target);

			if (row >= 0) {
				insertRows(row, row);
			}
		}
	}

	//----------------------------------------------------------------------
	// Implementation of TableModel interface.
	//----------------------------------------------------------------------

	public String getColumnName(int column) {
		// The display attribute takes priority over name, and the extra empty column is titled "
		// ".
		if (columns.size() > column) {
			Element c = getColumn(column);
			
			if (c.hasAttribute("display")) {
				return c.getAttribute("display");
			} else {
				return c.getAttribute("name");
			}
		} else {
			return " ";
		}
	}

	public String getColumnNameAttribute(int column) {
		return getColumn(column).getAttribute("name");
	}


	/**
	 * The parent is resolved as a side effect before the flag is returned.
	 */
	public boolean isSelfSorting() {
		cacheParent();

		return isSelfSorting;
	}

	public int getSortingColumn() {
		return sortingColumn;
	}

	/**
	 * Rebuilds the rows of a B-tree parent. The listener is detached during the work, an optional
	 * single-key comparator is set on the sorting column's attribute, all rows are announced as
	 * deleted, and the children are read again from the input stream or sorted in memory. The rows
	 * are then cached again and announced as inserted before the listener is reattached.
	 */
	private void setChildren(boolean setComparator, boolean onlyIfInitializing) {

		Node parent = cacheParent();

		if (parent != null) {

			BTreeParentElement btreeParent = (BTreeParentElement) parent;
			btreeParent.removeListener(this);
	
			// With onlyIfInitializing, the comparator is set only on parents that still read their
			// children from an input stream.
			if (setComparator && (!onlyIfInitializing || btreeParent.hasInputStream())) {
				btreeParent.setDefaultComparator(
					new String[] { getColumnNameAttribute(sortingColumn) },
					new boolean[] { isAscending });
			}

			int oldRowCount = getRowCount();
			children = ArrayNodeList.EMPTY;

			if (oldRowCount > 0) {
				deleteRows(0, oldRowCount - 1);
			}

			if (btreeParent.hasInputStream()) {

				// One-element arrays let the anonymous handler and the catch blocks record what
				// happened.
				final Exception[] exception = new Exception[1];
				final boolean[] empty = new boolean[1];

				try {
					btreeParent.readChildren(
						new ExceptionHandler() {
							// A duplicate-key error is recorded and accepted by returning true;
							// any other exception is declined by returning false.
							public boolean handle(Exception ex) {

								if (ex instanceof BTreeKeyAlreadyExistsException) {
									exception[0] = ex;
									return true;
								} else {
									return false;
								}
							}
						});

				} catch (BTreeException ex) {
					// A BTreeException or IOException aborts the read and marks the parent to be
					// set empty after the error is reported.
					exception[0] = ex;
					empty[0] = true;
				} catch (IOException ex) {
					exception[0] = ex;
					empty[0] = true;
				}

				if (exception[0] != null) {

					xui.communicationError(
						"Reading children failed (the data is likely corrupted).",
						new ModelException(
							exception[0].getMessage(),
							new JradException(
								exception[0].getMessage(),
								exception[0])),
						model,
						null);

					if (empty[0]) {
						children = null;
						btreeParent.addListener(this);
						btreeParent.setEmpty();
					}
				}
			} else {
				btreeParent.sortChildren();
			}

			// children is reset so that cacheChildren reads the new child list.
			children = null;
				cacheChildren();

			int newRowCount = getRowCount();

			if (newRowCount > 0) {
				insertRows(0, newRowCount - 1);
			}

			btreeParent.addListener(this);
		}
	}




	/**
	 * The comparator is applied only if the parent still has an input stream to read.
	 */
	public void setInitialSortingColumnAndDirection(int sortingColumn, boolean isAscending) {
		this.sortingColumn = sortingColumn;
		this.isAscending = isAscending;
		setChildren(true, true);
	}




	/**
	 * The comparator is replaced only when the column or direction changed, but the rows are
	 * always rebuilt.
	 */
	public void setSortingColumnAndDirection(int sortingColumn, boolean isAscending) {
		boolean setComparator =
			sortingColumn != this.sortingColumn || isAscending != this.isAscending;

		this.sortingColumn = sortingColumn;
		this.isAscending = isAscending;
		setChildren(setComparator, false);
	}




	public String getSortingAttribute() {
		UI.assertThat(false, "not supported");
		return null;
	}




	public void setSortingAttribute(String sortingAttribute) {
		UI.assertThat(false, "not supported");
	}




	public boolean isAscending() {
		return isAscending;
	}

	public void flipDirection() {
		isAscending = !isAscending;
		setChildren(true, false);
	}




	/**
	 * A class attribute names a class in this package, loaded by getClass; otherwise the class of
	 * row 0's value is used, and null is returned when there are no rows.
	 */
	public Class getColumnClass(int c) {

		Element column = getColumn(c);

		if (column != null && column.hasAttribute("class")) {
			return getClass(column.getAttribute("class"));
		} else {

			if (getRowCount() != 0) {
				return getValueAt(0, c).getClass();
			} else {
				return null;
			}
		}
	}




	public Element getModelElement() {
		return model;
	}




	/**
	 * Uses the raw child index, with no adjustment for a pending removal.
	 */
	public Node getNode(int row) {
		return cacheChildren().item(row);
	}

	public Node removeRow(int row) {
		Element nodeToRemove = (Element) cacheChildren().item(row);
		remove(nodeToRemove, model);
		
		return nodeToRemove;
	}



	public boolean removeModelData(Element model) {

		try {
			xui.removeModelData(model);
			return true;
		} catch (com.dorrenex.funk.xui.ModelException ex) {
			xui.logn(Level.SEVERE, "Unexpected exception", ex, null, "");
			return false;
		}
	}




	/**
	 * With commit, the removal goes through XUI keyed by the primary attribute; otherwise the node
	 * is removed from the parent directly, using the B-tree remove when self-sorting.
	 */
	protected void remove(Element node, Element model) {

		if (commit == true) {

			try {
				xui.removeModelDataChild(model, node, getPrimaryAttribute());
			} catch (ModelException ex) {
				xui.logn(Level.SEVERE, "Unexpected exception", ex, null, "");
			}
		} else {

			Node parent = cacheParent();

      
			if (isSelfSorting) {
				((BTreeParentElement) parent).remove(node);
			} else {
				parent.removeChild(node);
			}
		}
	}




	/**
	 * Clones the model default for the relative item path if there is one; otherwise creates a new
	 * element with no namespace named newNodeName.
	 */
	public Node createElement(Element modelElement, String newNodeName) {
		Node newNode = null;

		XUIModelDefault modelDefault = new XUIModelDefault(modelElement);
		Element defaultChildElement = modelDefault.getModelDefaultByPath(relativeItemPath);
	
		if (defaultChildElement != null) {
			newNode = defaultChildElement.cloneNode(true);
		} else {	
			newNode = getOwnerDocument().createElementNS(null, newNodeName);
		}
		
		return newNode;
	}




	/**
	 * Returns -1 when the map's key value, trimmed, already appears in a row's primary attribute;
	 * map values must be Strings.
	 */
	public int insertRow(Map newRow, String newNodeName) {
		Node newRowNode = null;
		Iterator keysIterator = newRow.keySet().iterator();
		
		// check for duplicate entries
		if (newRow.containsKey(this.key)){
			String val = (String) newRow.get(this.key);
			
			if (isInTable(val.trim())){
				return -1;
			}
		}
		
		// create the new element
		newRowNode = createElement(model, newNodeName);

		if (newRowNode == null) {
			return -1;
		}

		// modify the new element
		newRowNode = modify((Element) newRowNode, newRow);

		// insert it
		return insert(newRowNode, model);
	}

 	/**
 	 * The node name is the item path's last step, so model('m')/items/item gives item.
 	 */
 	public int insertRow(Map newRow) {
		int lastIndex = itemPath.lastIndexOf('/');
		String name = itemPath.substring(lastIndex + 1, itemPath.length()); 

		return insertRow(newRow, name);
	}




	/**
	 * Returns the index of the last row, or the result of the B-tree add for a self-sorting parent
	 * without commit.
	 */
	protected int insert(Node newNode, Element model) {
		XUI xui = XUI.getXUI(model);

		if (commit) {

			try {
				xui.addModelDataChild(model, (Element) newNode);
			} catch (ModelException ex) {
				this.xui.logn(Level.SEVERE, "Unexpected exception", ex, null, "");
			}
		} else {
			Node parent = cacheParent();

			if (isSelfSorting) {
				return ((BTreeParentElement) parent).add(newNode);
			} else {
				parent.appendChild(newNode);
			}
		}

		if (commit) {	
			return getRowCount() - 1;
		} else {
			return getRowCount() - 1;
		}
	}




	/**
	 * Deep-copies the row, applies the map to the copy, then inserts it (clipboard) or replaces
	 * the row in the given model; returns null for a row out of range.
	 */
	public Element transferRow(Map newRow, Element model, int row) {
		Element newRowElement = getRowElement(row);
		
		if (newRowElement == null){
			return null;
		}
	
		newRowElement = (Element)newRowElement.cloneNode(true);

		if (newRow != null) {
			newRowElement = modify(newRowElement, newRow);
		}

		if (clipboard) {
			insert(newRowElement, model);
		} else {
			replace(newRowElement, model);
		}
		
		return newRowElement;
	}




	private void replace(Element row, Element model) { 

		try {
			XUI.getXUI(model).replaceModelDataChild(model, row, getPrimaryAttribute());
		} catch (Exception ex) {
			xui.logn(Level.SEVERE, "Unexpected exception", ex, null, "");
		}
	}




	/**
	 * Without commit, the child is removed and added again, so a B-tree parent places it according
	 * to its new attribute values.
	 */
	public Element modifyRow(Element child, Map map) {

		if (!commit) {
			Node parent = cacheParent();

			if (isSelfSorting) {
				BTreeParentElement btreeParent = (BTreeParentElement) parent;
				btreeParent.remove(child);
			} else {
				parent.removeChild(child);
			}
		}

		child = modify(child, map);

		if (commit) {
			replace(child, model);
		} else {
			Node parent = cacheParent();

			if (isSelfSorting) {
				BTreeParentElement btreeParent = (BTreeParentElement) parent;
				btreeParent.add(child);
			} else {
				parent.appendChild(child);
			}
		}

		return child;
	}




	/**
	 * A null value removes the attribute, an empty key is skipped, and any other value must be a
	 * String.
	 */
	private Element modify(Element row, Map map) {
		String key;

		for (Iterator iterator = map.keySet().iterator(); iterator.hasNext(); ) {
			key = (String) iterator.next();

			Object value = map.get(key);

			if (!key.equals("")) {	
				if (value == null) {
					row.removeAttribute(key);
				} else {
					row.setAttribute(key, (String) value);
				}
			}
		}
		
		return row;
	}




	public Node getParentNodeByChildPath() {
		return getParentNodeByChildPath(itemPath);
	}




	public Node getParentNodeByChildPath(String child) {
		return UI.getParentNodeByChildPath(element, child, model);
	}




	protected Node getMainListParent() {
		return getParentNodeByChildPath();
	}




       /**
        * Moves child first in front of child second; both indexes are shifted past a pending
        * removal, as in getRowElement.
        */
       public boolean insertBefore(int first, int second) {
		NodeList children = cacheChildren();
		int rowBeingRemoved = getRowBeingRemoved();
	
		if (rowBeingRemoved >= 0) {

			if (first >= rowBeingRemoved) {
				++first;
			}

			if (second >= rowBeingRemoved) {
				++second;
			}
		}

		Node nodeToInsert = children.item(first); 
		Node insertBefore = children.item(second);
		Node parent = insertBefore.getParentNode();

		parent.insertBefore(nodeToInsert, insertBefore);
		return true;
	}




	/**
	 * Finds the column by its name attribute; an unknown name does nothing.
	 */
	public void editRow(String columnName, Object value, int row) {
		int size = columns.size();
		int i;

		for (i = 0; i < size && !columnName.equals(getColumn(i).getAttribute("name")); ++i) {
			// nothing
		}

		if (i != size) {
			setValueAt(value, row, i);
		}
	}




	/**
	 * Writes value.toString() into the column's attribute on the raw child at that index; the
	 * resulting DOMAttrModified event refreshes the row.
	 */
	public void setValueAt(Object value, int row, int column) {
		Element nodeToSet = (Element) cacheChildren().item(row);
		nodeToSet.setAttribute(getColumn(column).getAttribute("name"),value.toString());
	}




	public String getItemPath() {
		 return itemPath;
	}




	public void setItemPath(String itemPath) {
		 this.itemPath = itemPath;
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
		return false;
	}




	public boolean isListElementEditable(int row) {
		return true;
	}




	public void setMapping(Element mappingElement) {
		this.mappingElement = mappingElement;
	}




	public Element getMapping() {
		return mappingElement;
	}




	/**
	 * Any failure is logged and gives "".
	 */
	public String resolveMappings(String rawValue) {

		try {
			return xui.resolveMappings(element, rawValue);
		} catch (Exception ex) {
			xui.logn(Level.SEVERE, "Unexpected exception", ex, null, "");
			return "";
		}
	}




	/**
	 * Compares the primary attribute of every visible row with val exactly; always returns false
	 * while duplicates are allowed.
	 */
	public boolean isInTable(String val){
		Element row;

		if (allowDuplicateEntries) {
			return false;
		}

		int rows = getRowCount();
		String key = getPrimaryAttribute();
		
		for( int i = 0; i < rows; i++){
			
			row = getRowElement(i);	
			String name = row.getAttribute(key);
			
			if (name.equals(val)) {
				return true;
			}
		}
		
		return false;
	}




	public String getPrimaryAttribute(){
		return key;
	}




	public void setCommit(boolean commit){
		this.commit = commit;
	}




	public boolean isCommit() {
		return commit;
	}




	public void setClipboard(boolean clipboard){
		this.clipboard = clipboard;
	}




	public boolean isClipboard() {
		return clipboard;
	}
	
  
	
	/**
	 * Simple names are resolved inside com.dorrenex.funk.xui.ui, so "Foo" loads
	 * com.dorrenex.funk.xui.ui.Foo; a failure is logged and gives null.
	 */
	private Class getClass(String className) {

		try {
			return Class.forName("com.dorrenex.funk.xui.ui." + className); 
		} catch (Exception ex) {
			xui.logn(Level.SEVERE, "Unexpected exception", ex, null, "");
			return null;
		}
	}




	public boolean isLastColumnEmpty(){
		return lastColumnEmpty;
	}




	public void setAllowDuplicateEntries(boolean allow){
		this.allowDuplicateEntries =allow;
	}




	public boolean isAllowDuplicateEntries(){
		return allowDuplicateEntries;
	}
    

	/**
	 * Only the switch from true to false replays the queued events, in recorded order, and then
	 * drops the queue.
	 */
	public void setBatch(boolean batch) { 

		if (this.batch && !batch && tableChanges != null) {
			int size = tableChanges.size();

			for (int i = 0; i < size; ++i) {
				((TableChange) tableChanges.get(i)).apply(this);
			}

			tableChanges = null;
		}

		this.batch = batch;
	}




	public boolean isBatch() {
		return batch;
	}

}
