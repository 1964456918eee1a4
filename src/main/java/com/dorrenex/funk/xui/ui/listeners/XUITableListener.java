package com.dorrenex.funk.xui.ui.listeners;

import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.beandom.Bridge;
import com.dorrenex.funk.xui.ui.UI;
import com.dorrenex.funk.xui.ui.XUIDialogOptionPane;
import com.dorrenex.funk.xui.ui.XUITableOperations;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;

public abstract class XUITableListener extends XUIDialogListener {
	private boolean table = true;
	private boolean forceSelectedIndex = false;
	private Element tableProperties;
        
    public XUITableListener() 
    {
        
    }
        
	public XUITableListener(Element listenerData, Element table) {
		super(listenerData);

		tableProperties = XUI.getChildElement(table, "properties");

		UI.assertThat(tableProperties != null);
		// A tag name without "Table" marks a list. Lists read SelectedIndex, and constructObject
		// builds a String instead of a map.
		findIdentity(table.getTagName());
	}

	public void handleEvent(Event evt) {
		super.handleEvent(evt);
		if (isStopEvent())
			return;

		// if nothing is selected, and a table index is required to execute the listener
		// take action
		
		if (isForceSelectedIndex() && !isSelectedIndex() )
		{
			displayNoIndexSelectedErrorMsg();
			setStopEvent( true );
		}
	}

	public void setTableProperties(Element tableProperties) {
		this.tableProperties = tableProperties;
	}

	public Element getTableProperties() {
		return tableProperties;
	}

	public boolean isTable() {
		return table;
	}

	public void setTable(boolean table) {
		this.table = table;
	}

	// find out what type of table requested - JTable or JList

	private void findIdentity(String tagName) {
		// The match is case-sensitive: "JTable" counts as a table and "JList" as a list.
		if (tagName.indexOf("Table") == -1) {
			setTable(false);
		}
	}

	// get the selected row or index and return as String

	public String getSelectedIndex() {
		return getSelectedIndex( tableProperties );
	}
	
        public String getSelectedIndex( Element tableProperties ) {
		if (isTable()) {
			return tableProperties.getAttribute("SelectedRow");
                }
		return tableProperties.getAttribute("SelectedIndex");
	}

	// check if the selected index is not negative (a negative index means nothing is selected)

	public boolean isSelectedIndex(String selectedIndex) {
		// Integer.parseInt throws NumberFormatException when the attribute is empty or not
		// numeric.
		if (Integer.parseInt(selectedIndex) < 0) {
			return false;
                }
		return true;
	}

	public boolean isSelectedIndex() {
		return isSelectedIndex(getSelectedIndex());
	}

	// remove a row from a table or index from a list

	public void removeRow() {
		removeRow(tableProperties);
	}

        public void removeRow( Element element ) {
                XUITableOperations tableOp = (XUITableOperations)getTableObject( element );

		tableOp.removeRow();
    }
	
        public Node removeRow( int row ) {
                final XUITableOperations tableOp = (XUITableOperations)getTableObject();

		return tableOp.removeRow( row );
	}
        
	public Element transferRow( Object newRow, Element model ) {
        final XUITableOperations tableOp = (XUITableOperations)getTableObject();
        
		return tableOp.transferRow( newRow, model );
	}
        
	public Element modifyRow( Object newRow ) {
        final XUITableOperations tableOp = (XUITableOperations)getTableObject();
        
		return tableOp.modifyRow( newRow );
	}
        
	public int insertRow( Object newRow ) {
		return insertRow( tableProperties, newRow );
	}
	
        public int insertRow( Object newRow, int index ) {
		return insertRow( tableProperties, newRow, index );
	}

	   
	public int insertRow( Element element,
			Object newRow,
			int index
			) 
        {
		// The row is appended first and then moved before the requested position. The requested
		// index is returned, not the appended one. With 5 rows and index 2, the new row is moved
		// before row 2 and 2 is returned.
		int newIndex = insertRow( element, newRow );

		insertBefore( element, newIndex, index );

		return index;
	}
	
	public int insertRow( 
                Element element,
                Object newRow
			    ) 
        {
                XUITableOperations tableOp = (XUITableOperations)getTableObject( element );

	        return tableOp.insertRow( newRow );
	}

	/**
	 * Change the position of the table or list index.
	 */
	public void upDown(boolean down) {
		 upDown( down, getTableProperties() );
	}

	public void upDown(boolean down, Element tableProperties) {
		int index = getSelectedIndexInt( tableProperties );
		if (index < 0)
			return; // nothing to move up or down

		// Moving up puts the selected row before the one above it. Moving down puts the next row
		// before the selected one. For index 3, up gives insertBefore(3, 2) and down gives
		// insertBefore(4, 3). At index 0, moving up passes -1 to the table operations.
		if (!down)
			insertBefore( tableProperties, index, index - 1);
		else
			insertBefore( tableProperties, index + 1, index );
	}

	public void insertBefore( Element tableProperties, int index1, int index2) 
        {
                XUITableOperations tableOp = (XUITableOperations)getTableObject( tableProperties );

	    tableOp.insertBefore( index1, index2 );
    }

	/** 
	 * Return the current table or list index; take into account
	 * whether a table or a list is implemented
	 */
	 private int getSelectedIndexInt( Element tableProperties ) {
		 String selectedIndex = getSelectedIndex( tableProperties );
		 return Integer.parseInt( selectedIndex );
	 }

	/** 
	 * Display an error message if no row/index was selected and
	 * the listener requires that a row/index is selected.
	 */
	public void displayNoIndexSelectedErrorMsg() {
		String errorMsg = "No index was selected";
		XUIDialogOptionPane.createDialog(errorMsg, 0, -1, "Error", getParentComponent());
	}

	/**
	 * Set to true, if an index has to be selected prior to executing the 
	 * listener operation.
	 */
	public void setForceSelectedIndex(boolean force) {
		forceSelectedIndex = force;
	}
	
	/**
	 * Check if indexes need to be selected prior to executing listener
	 * operation.
	 * 
	 * @return true if a selected index is required, otherwise false.
	 */
	public boolean isForceSelectedIndex() {
		return forceSelectedIndex;
	}

	public Object constructObject( NodeList items ) // for dialogs
	{
		int j, size;
		Object obj;

		HashMap insertMap = new HashMap();
		String insertString = new String();
		String key = null, value = null;

		Element item;

		size = items.getLength();

		boolean isTable = isTable();

		for (j = 0; j < size; j++) {
			item = (Element) items.item(j);

			// Items without a value attribute map to null, which keeps them apart from an explicit
			// empty value.
			if (item.hasAttribute("value")) {
				value = item.getAttribute("value");
			} else {
				value = null;
			}

			key = item.getAttribute("name");

			// For tables, a later item with the same name overwrites the earlier one. For lists,
			// only the last item's value is kept.
			if (isTable())
				insertMap.put(key, value);
			else {
				insertString = value;
			}
		}

		// Returns null when a table produced no entries or a list produced an empty string.
		obj = null;

		if (isTable) {
			if (insertMap.size() != 0) {
				obj = insertMap;
			}
		} else if (insertString != null && !insertString.equals("")) {
			obj = insertString;
		}

		return obj;
	}

	public Element getRow() {
		final XUITableOperations tableOp = (XUITableOperations)getTableObject();
		
		return tableOp.getRow();
	}

        public Object getTableObject( Element element ) {
		Bridge bridge = getBridge( element );
	    return bridge.getObject();
	}
        
        public Object getTableObject() {
                return getTableObject( tableProperties );
    }
}
