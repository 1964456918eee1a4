/*
 * JList over an XUIListModel that copies its selection state into the bridged DOM element. The
 * "properties" child holds SelectedIndex, SelectedValue, Enabled and Visible, and the element
 * itself holds "true"/"false" ListElement* flags. setBridge must run before any selection event,
 * because the DOM writes use the fields it sets. Finished selection changes flow from
 * fireSelectionValueChanged through setDomAttributes into setSelectionAttributes. Row operations
 * go to the model and then restore a selection.
 */
package com.dorrenex.funk.xui.ui;

import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.beandom.Bridge;
import com.dorrenex.funk.xui.beandom.Bridgeable;

import java.awt.event.KeyListener;
import java.awt.event.MouseListener;

import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XUIList extends JList implements Bridgeable, XUITableOperations {
	private Element element;
	/** Properties element managed here */
	private Element propertiesElement;

	/**
	 * Kept with its concrete type so model-only operations such as insertBefore and transferRow
	 * need no cast.
	 */
	private XUIListModel listModel;

	public XUIList(XUIListModel newModel) {
		super(newModel);
		listModel = newModel;
	}

	/**
	 * Forces single selection and clears it, then fills in missing property defaults (Visible is
	 * always overwritten to "true") and resets the flags to the unselected state. The element must
	 * have a "properties" child.
	 */
	public void setBridge(Bridge bridge) {
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		UI.assertThat(bridge != null && listModel != null);
		element = (Element)bridge.getDOMElement();
		propertiesElement = XUI.getChildElement(element, "properties");
		setSelectedIndex(-1);

		if (!propertiesElement.hasAttribute("SelectedIndex")) {
			propertiesElement.setAttribute("SelectedIndex", "-1");
		}

		propertiesElement.setAttribute("Visible", "true");

		if (!propertiesElement.hasAttribute("Enabled")) {
			propertiesElement.setAttribute("Enabled", "true");
		}

		if (!propertiesElement.hasAttribute("SelectedValue")) {
			propertiesElement.setAttribute("SelectedValue", "");
		}

		setSelectionAttributes(-1);
	}

	public int getSelectedIndex() {
		return super.getSelectedIndex();
	}

	/**
	 * Text that does not parse is ignored and the selection stays as it was: "abc" does nothing,
	 * "2" selects row 2.
	 */
	public void setSelectedIndex(String index) {
		try {
			setSelectedIndex(Integer.parseInt(index));
		}
		catch (Exception e) {}
	}

	public void setSelectedIndex(int index) {
		super.setSelectedIndex(index);
		ensureIndexIsVisible(index);
	}

	/**
	 * Reports -1 for an index at or past the end, e.g. a stale index 5 after the list shrank to 3
	 * rows.
	 */
	public int getMinSelectionIndex() {
		int select = super.getMinSelectionIndex();

		if (select >= getListSize()) {
			select = -1;
		}

		return select;
	}

	/**
	 * The empty string stands for no selection, the same as the SelectedValue default, so it
	 * clears the selection. Any other value selects the matching item and scrolls to it.
	 */
	public void setSelectedValue(String item) {
		if ("".equals(item)) {
			clearSelection();
		}
		else {
			super.setSelectedValue(item, true);
		}
	}

	public Object getElementAt(int index) {
		UI.assertThat(listModel != null);

		return listModel.getElementAt(index);
	}

	public int getListSize() {
		UI.assertThat(listModel != null);

		return listModel.getSize();
	}

	/**
	 * Re-applying the selected index scrolls it into view. The DOM is written only once adjusting
	 * ends, e.g. at the end of a mouse drag, not on each step.
	 */
	protected void fireSelectionValueChanged(int firstIndex, int lastIndex, boolean isAdjusting) {
		super.fireSelectionValueChanged(firstIndex, lastIndex, isAdjusting);

		if (!isSelectionEmpty()) {
			setSelectedIndex(getSelectedIndex());
		}

		// Only fire if the selection has been finalized
		if (!isAdjusting) {
			setDomAttributes((String)super.getSelectedValue());
		}
	}

	private void setDomAttributes(String selectedValue) {
		propertiesElement.setAttribute("SelectedValue", selectedValue);
		setSelectionAttributes(getSelectedIndex());
	}

	/**
	 * With -1 or an empty list, every flag is "false" and SelectedIndex is left as it was.
	 * Otherwise, for row 0 of 3 with one row selected: Selected "true", Above "false", Below
	 * "true", and Editable comes from the model.
	 */
	private void setSelectionAttributes(int selectedRow) {
		if (selectedRow == -1 || getListSize() == 0) {
			element.setAttribute("ListElementSelected", "false");
			element.setAttribute("ListElementsSelected", "false");
			element.setAttribute("ListElementEditable", "false");
			element.setAttribute("ListElementsAbove", "false");
			element.setAttribute("ListElementsBelow", "false");
		}
		else {
			// ListElementSelected means exactly one selected row; with several, it is "false"
			// while ListElementsSelected stays "true".
			if (getSelectedIndices().length > 1) {
				element.setAttribute("ListElementSelected", "false");
			}
			else {
				element.setAttribute("ListElementSelected", "true");
			}

			element.setAttribute("ListElementsSelected", "true");
			element.setAttribute("ListElementEditable", isListElementEditable(selectedRow));
			element.setAttribute("ListElementsAbove", isListElementsAbove(selectedRow));
			element.setAttribute("ListElementsBelow", isListElementsBelow(selectedRow));
			propertiesElement.setAttribute("SelectedIndex", "" + selectedRow);
		}
	}

	public void addListSelectionListener(ListSelectionListener listener) {
		super.addListSelectionListener(listener);
	}

	public void removeListSelectionListener(ListSelectionListener listener) {
		super.removeListSelectionListener(listener);
	}

	public void addMouseListener(MouseListener listener) {
		super.addMouseListener(listener);
	}

	public void removeMouseListener(MouseListener listener) {
		super.removeMouseListener(listener);
	}

	public void addKeyListener(KeyListener listener) {
		super.addKeyListener(listener);
	}

	public void removeKeyListener(KeyListener listener) {
		super.removeKeyListener(listener);
	}

	/**
	 * Indices out of range do nothing. After a move, a selected moved row stays selected at
	 * newPosition; otherwise index item is selected.
	 */
	public void insertBefore(int item, int newPosition) {
		UI.assertThat(listModel != null);

		if (item < 0 || item >= listModel.getSize() || newPosition < 0 || newPosition >= listModel.getSize()) {
			return;
		}

		int selectedValue = getSelectedIndex();
		boolean action = listModel.insertBefore(item, newPosition);

		if (action) {
			if (selectedValue == item) {
				setSelectedIndex(newPosition);
			}
			else {
				setSelectedIndex(item);
			}
		}
	}

	private String isListElementsAbove(int index) {
		if (index == 0) {
			return "false";
		}
		else {
			return "true";
		}
	}

	/**
	 * "false" for the last row or an empty list: row 2 of 3 gives "false", row 1 of 3 gives
	 * "true".
	 */
	private String isListElementsBelow(int index) {
		int numOfRows = getListSize();

		if (numOfRows != 0 && index < numOfRows - 1) {
			return "true";
		}
		else {
			return "false";
		}
	}

	private String isListElementEditable(int index) {
		boolean returnValue = listModel.isListElementEditable(index);

		return returnValue ? "true" : "false";
	}

	/**
	 * After a removal, the row that took the removed row's place is selected. If the last row was
	 * removed, row 0 is selected, or the selection is cleared when the list is empty. Removing row
	 * 2 of 3 leaves 2 rows and selects row 0. The flags are refreshed even when nothing was
	 * removed.
	 */
	public Node removeRow(int row) {
		UI.assertThat(listModel != null);

		Node removedNode = listModel.removeRow(row);

		if (removedNode != null) {
			if (row < getListSize()) {
				setSelectedIndex(row);
			}
			else if (getListSize() == 0) {
				clearSelection();
			}
			else {
				setSelectedIndex(0);
			}
		}

		setSelectionAttributes(getSelectedIndex());

		return removedNode;
	}

	public void removeRow() {
		UI.assertThat(listModel != null);
		removeRow(getSelectedIndex());
	}

	/**
	 * The model returns -1 for a rejected duplicate; the selection is then cleared, and
	 * getElementAt(-1) gives null for SelectedValue.
	 */
	public int insertRow(Object newRow) {
		UI.assertThat(listModel != null);

		int insertIndex = listModel.insertRow((String)newRow);

		if (insertIndex != -1) {
			setSelectedIndex(insertIndex);
		}
		else {
			clearSelection();
		}

		setDomAttributes((String)listModel.getElementAt(insertIndex));
		updateUI();
		return insertIndex;
	}

	/**
	 * Copies the selected row into node through the model; with no selection the row is -1 and the
	 * result is null.
	 */
	public Element transferRow(Object itemPath, Element node) {
		UI.assertThat(listModel != null);
		return listModel.transferRow(getSelectedIndex(), itemPath, node);
	}

	public Element modifyRow(Object itemPath) {
		return null;
	}

	public void setAllowDuplicateEntries(boolean allow) {
		UI.assertThat(listModel != null);

		listModel.setAllowDuplicateEntries(allow);
	}

	public boolean isAllowDuplicateEntries() {
		UI.assertThat(listModel != null);

		return listModel.isAllowDuplicateEntries();
	}

	public void setPrototypeCellValue(Object cellValue) {
		super.setPrototypeCellValue(cellValue);
	}

	public Object getPrototypeCellValue() {
		return super.getPrototypeCellValue();
	}

	public Element getRow() {
		return null;
	}
}
