package com.dorrenex.funk.xui.ui;

import com.dorroto.logging.Level;
import com.dorrenex.funk.xui.ModelException;
import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.XUIPath;
import com.dorrenex.funk.xui.beandom.Bridge;
import com.dorrenex.funk.xui.beandom.Bridgeable;
import com.dorrenex.funk.xui.vdom.VDom;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.AbstractListModel;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * List model whose rows are the nodes at itemPath in a DOM model. Each row's value is its node's
 * itemTagName attribute. DOM mutations under the model refresh the list.
 */
public class XUIListModel extends AbstractListModel implements EventListener, Bridgeable {
	private Bridge bridge;
	private Element element;
	private String itemPath;
	private String relativeItemPath;
	private String itemTagName;
	private String modelName;
	private String modelString;
	private ArrayList duplicateEntry = new ArrayList();
	private boolean allowDuplicateEntries = true;
	private boolean commit = true;
	private boolean sort = false;
	private Object [] sortedList;
	private XUI xui;

	/** Contains list model data. */
	private NodeList list;

	private static String COULD_NOT_RESOLVE_MAPPING_LOG_INFO = "COULD_NOT_RESOLVE_MAPPING_LOG_INFO";

	/** Model feeding this list. */
	private Element model;

	/** Mapping feeding list model. */
	private Element mapping;

	/**
	 * May be called only once. For model "cars" and itemPath "/list/car", itemPath becomes
	 * "model('cars')/list/car". With a mapping, the relative path comes from resolveMappings
	 * instead, and mapping changes are listened for.
	 */
	public void setBridge(Bridge newBridge) {
		UI.assertThat(bridge == null && newBridge != null);
		bridge = newBridge;
		element = (Element)bridge.getDOMElement();
		modelName = element.getAttribute("model");
		modelString = "model('" + modelName + "')";
		relativeItemPath = element.getAttribute("itemPath");
		itemPath = modelString + relativeItemPath;
		itemTagName = element.getAttribute("itemTagName");
		model = XUI.lookupModel(element, modelName);
		xui = XUI.getXUI(model);
		UI.assertThat(model != null);

		if (element.hasAttribute("mapping")) {
			String mappingString = element.getAttribute("mapping");
			mapping = XUI.getMapping(element, mappingString);
			UI.assertThat(mapping != null);
			((EventTarget)mapping).addEventListener("XUIMappingChange", this, false);
			relativeItemPath = resolveMappings("itemPath");
			itemPath = modelString + relativeItemPath;
		}

		setList();

		EventTarget target = (EventTarget) model;

		target.addEventListener("DOMNodeInserted", this, false);
		target.addEventListener("DOMNodeRemoved", this, false);
		target.addEventListener("DOMAttrModified", this, false);
	}

	/**
	 * The sorted copy is rebuilt here whenever sort is turned on; after that, setList rebuilds it
	 * while sort is on.
	 */
	public void setSort(boolean flag) {
		sort = flag;

		if (sort) {
			sort();
		}
	}

	public boolean isSort() {
		return sort;
	}

	/**
	 * An out-of-range index returns null. In sorted mode the lower-cased sorted copy is read. With
	 * duplicates disallowed, the de-duplicated values are read and built lazily when empty.
	 */
	public Object getElementAt(int index) {
		UI.assertThat(bridge != null);

		if (index < 0 || getSize() <= index) {
			return null;
		}

		if (sort) {
			return sortedList[index];
		}

		if (!allowDuplicateEntries) {
			if (duplicateEntry.size() == 0) {
				setDuplicateValues();
			}

			return duplicateEntry.get(index);
		}
		else {
			return ((Element)list.item(index)).getAttribute(itemTagName);
		}
	}

	/**
	 * The size follows the view in use: the de-duplicated count when duplicates are disallowed,
	 * otherwise the node count.
	 */
	public int getSize() {
		UI.assertThat(bridge != null);

		// No list yet when the item path was empty from the start.
		if (model == null || list == null) {
			return 0;
		}

		if (!allowDuplicateEntries) {
			return duplicateEntry.size();
		}

		return list.getLength();
	}

	/**
	 * Any DOM mutation under the model, or any mapping change, re-reads the node list. A mapping
	 * change first recomputes itemPath. Runtime exceptions are reported and then rethrown.
	 */
	public void handleEvent(Event evt) {
		UI.assertThat(bridge != null);

		try {
			if (evt.getTarget() == model) {
				// Events targeting the model element itself are ignored
				return;
			}

			if (evt.getType().equals("XUIMappingChange")) {
				relativeItemPath = resolveMappings("itemPath");
				itemPath = modelString + relativeItemPath;
			}

			// Re-read the items, then notify listeners on the event thread: a model's data may be
			// written on the model thread while the list is painted
			setList();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					fireContentsChanged(XUIListModel.this, 0, getSize());
				}
			});
		}
		catch (RuntimeException ex) {
			UI.printShouldNotReachHere(ex);
			throw ex;
		}
	}

	// Note: This method takes a DOM tree and converts it into a
	// lower-cased, alphanumerically sorted string array
	private void sort() {

		// Values are lower-cased before sorting, so "Bob", "alice" become "alice", "bob" and are
		// shown lower-cased.
		sortedList = new Object[getSize()];

		for (int i = 0; i < sortedList.length; i++) {
			String item = allowDuplicateEntries
				? ((Element) list.item(i)).getAttribute(itemTagName)
				: (String) duplicateEntry.get(i);

			sortedList[i] = item.toLowerCase();
		}

		Arrays.sort(sortedList);
		fireContentsChanged(this, 0, getSize());
	}

	public void setList() {
		try {
			// An empty path, for example after a mapping failed to resolve, leaves the previous
			// list in place.
			if (relativeItemPath.equals("")) {
				return;
			}

			list = (NodeList) XUIPath.getNodes(element, itemPath);

			if ( ! allowDuplicateEntries) {
				setDuplicateValues();
			}

			if (sort) {
				sort();
			}
		}
		catch (Exception e) {
			// Selection failures are logged, not thrown, and the list keeps its previous value.
			xui.logn(Level.SEVERE, "Exception caught while selecting node list",
				e, element, "SELECT_NODE_LIST_FAILURE_LOG_INFO");
		}
	}

	/** Update duplicate values based upon list model information. */
	private void setDuplicateValues() {
		int size = list.getLength();

		if (size < 0) {
			return;
		}

		// Keeps the first occurrence of each value in order, so a, b, a gives a, b. Each contains
		// check is linear, so the rebuild is quadratic in the row count.
		duplicateEntry.clear();

		for (int i = 0; i < size; i++) {
			Node entry = list.item(i);
			String name = ((Element)entry).getAttribute(itemTagName);

			if (!duplicateEntry.contains(name)) {
				duplicateEntry.add(name);
			}
		}
	}

	/**
	 * Moves node item before node newPosition in the DOM; both indices refer to the current list.
	 * Equal indices do nothing and return false.
	 */
	public boolean insertBefore(int item, int newPosition) {
		if (item == newPosition) {
			return false;
		}

		Node nodeToInsert = list.item(item);
		Node insertBefore = list.item(newPosition);
		Node parent = insertBefore.getParentNode();

		parent.insertBefore(nodeToInsert, insertBefore);
		setList();
		return true;
	}

	/**
	 * When the last row is removed, the model's default node for this path is appended under the
	 * list parent.
	 */
	public Node removeRow(int row) {
		Node nodeToRemove = list.item(row);
		Node parent = nodeToRemove.getParentNode();

		nodeToRemove = parent.removeChild(nodeToRemove);
		setList();

		if (list.getLength() == 0) {
			XUIModelDefault modelDefault = new XUIModelDefault(model);
			Node defaultChildNode = modelDefault.getModelDefaultByPath(relativeItemPath);

			if (defaultChildNode != null) {
				getParentNode(model).appendChild(defaultChildNode);
			}
		}

		return nodeToRemove;
	}

	/**
	 * @return the index of the inserted row. -1 indicates the row was not
	 * inserted because it was already found in the model, and duplicate
	 * entries are not permitted.
	 */
	public int insertRow(String newRow) {
		if (!allowDuplicateEntries && VDom.isInList(getList(), newRow, getItemTagName())) {
			return -1;
		}

		// New rows start as a deep copy of the model default for this path, or else as an empty
		// element named after the last path step.
		Node newNode = createElement();
		((Element)newNode).setAttribute(itemTagName, newRow);
		getParentNode(model).appendChild(newNode);
		setList();
		// The new node is appended last, so in unsorted order its index is size - 1.
		return getSize() - 1;
	}

	/**
	 * Adds a deep copy of the row's node, its itemTagName set to newRow when that is given, to
	 * destModel through the XUI. Returns the copy, or null when no row is given or the add fails.
	 */
	public Element transferRow(int row, Object newRow, Element destModel) {
		if (row < 0) {
			return null;
		}

		Element newRowElement = (Element)list.item(row).cloneNode(true);

		if (newRow != null) {
			newRowElement.setAttribute(itemTagName, (String)newRow);
		}

		try {
			XUI.getXUI(destModel).addModelDataChild(destModel, newRowElement);
			return newRowElement;
		}
		catch (ModelException ex) {
			xui.logn(Level.SEVERE, "Unexpected exception", ex, null, "");
			return null;
		}
	}

	public Node createElement() {
		XUIModelDefault modelDefault = new XUIModelDefault(model);
		Node defaultChildNode = modelDefault.getModelDefaultByPath(relativeItemPath);

		if (defaultChildNode != null) {
			return defaultChildNode.cloneNode(true);
		}

		// For example, "model('m')/list/item" gives "item".
		int lastIndex = itemPath.lastIndexOf('/');
		String name = itemPath.substring(lastIndex + 1, itemPath.length());

		return getOwnerDocument().createElementNS(null, name);
	}

	public String getItemPath() {
		return itemPath;
	}

	public String getItemTagName() {
		return itemTagName;
	}

	public Element getElement() {
		return element;
	}

	public Node getParentNodeByChildPath() {
		return getParentNode(model);
	}

	protected Node getMainListParent() {
		System.err.println("Deprecated: use this.getParentNodeByChildPath() instead of getMainListParent()");
		return getParentNodeByChildPath();
	}

	/**
	 * Rebuilds the de-duplicated values immediately.
	 */
	public void setAllowDuplicateEntries(boolean allow) {
		allowDuplicateEntries = allow;
		setDuplicateValues();
	}

	public boolean isAllowDuplicateEntries() {
		return allowDuplicateEntries;
	}

	public Document getOwnerDocument() {
		return element.getOwnerDocument();
	}

	public NodeList getList() {
		return list;
	}

	/**
	 * A failure is logged against the itemPath attribute and yields "", which setList treats as
	 * having no path.
	 */
	public String resolveMappings(String attributeName) {
		try {
			return bridge.getXUI().resolveMappings(element, attributeName);
		}
		catch (Exception ex) {
			Node record = element.getAttributeNode("itemPath");

			xui.logn(Level.SEVERE, "Could not resolve mapping", ex, record,
				COULD_NOT_RESOLVE_MAPPING_LOG_INFO);
			return "";
		}
	}

	//This is always returning false, need to add a check according to your needs
	public boolean isListElementEditable(int index) {
		return false;
	}

	//This method returns the parent node of the item path within the passed model
	public Node getParentNode(Element model) {
		// For example, "model('m')/list/item" gives the parent path "model('m')/list". A path
		// without '/' throws here, and the method logs and returns null.
		try {
			String itemPath = getItemPath();
			int child = itemPath.lastIndexOf('/');
			String parentItemPath = itemPath.substring(0, child);

			return (Node) XUIPath.getNode(model, parentItemPath);
		}
		catch (Exception e) {
			xui.logn(Level.SEVERE, "Exception caught while selecting node", e, model,
				"SELECT_NODE_FAILURE_LOG_INFO");
			return null;
		}
	}
}
