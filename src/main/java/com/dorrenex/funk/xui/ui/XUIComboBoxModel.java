package com.dorrenex.funk.xui.ui;

import com.dorroto.util.BTree;
import com.dorroto.util.BTreeComparator;
import com.dorrenex.funk.xui.beandom.Bridge;
import com.dorrenex.funk.xui.beandom.Bridgeable;
import com.dorrenex.funk.xui.beandom.bridges.DOMToSwingBridge;

import javax.swing.AbstractListModel;

import org.w3c.dom.Element;

/**
 * An implementation of the <code>ComboBoxModel</code> interface.
 * It provides a backing for the <code>XUIComboBox</code> by providing the 
 * <code>getSelectedItem()</code>/ <code>setSelectedItem(Object)</code>
 * functionality.
 */
public class XUIComboBoxModel extends AbstractListModel
implements javax.swing.ComboBoxModel, Bridgeable {
    
    //////////////////////////////////////////////////////////////////////////
    // Instance Variables
    //////////////////////////////////////////////////////////////////////////
    private boolean sortable;
    Element element; //the bridged element
    private Object selectedItem;
    private XUITableModel model;
    
    
    //////////////////////////////////////////////////////////////////////////
    // Class methods
    //////////////////////////////////////////////////////////////////////////
    
    BTree tree;
    
    //For sorted combobox
    final void insertRows(int first, int last) {
        // The range is inclusive. For example, first 2 and last 4 add three values, and first
        // greater than last adds none.
        for(int i = first; i <= last; i++) {
            
            // Column 0 must hold Strings.
            String value = (String) model.getValueAt(i, 0);
            
            tree.add(value);
            
        }
        
        // notEmpty becomes "true" only when at least one row was added.
        if (last >= first) element.setAttribute("notEmpty", "true");
        
    }
    
    public void setBridge(Bridge b) {
        // Remember the element that this maps to
        element = ((DOMToSwingBridge) b).getDOMElement();
        // Sorted unless the attribute is exactly "false", so a missing attribute means sorted.
        sortable = !"false".equals(element.getAttribute("sortable"));
        class DefaultBTreeComparator implements BTreeComparator {
            public int compare(Object o1, Object o2) {
                // When unsorted, every comparison returns -1 instead of comparing the strings.
                if (!sortable)
                    return -1;
                
                return((String) o1).compareTo((String) o2);
            }
        }
        tree = new BTree(new DefaultBTreeComparator());
        
        //We have to set up the nodes so the model will work:
        Element columns = element.getOwnerDocument().createElementNS(null, "columns");
        Element column = element.getOwnerDocument().createElementNS(null, "column");
        column.setAttribute("name", element.getAttribute("itemTagName"));
        column.setAttribute("display", "");
        columns.appendChild(column);
        element.getParentNode().getParentNode().appendChild(columns);
        element.setAttribute("notEmpty", "false");
        
        model = new XUITableModel() {
            public void fireTableRowsUpdated(int firstRow, int lastRow) {
                // Row updates rebuild the tree and are passed on to list listeners as contents changes.
                tree.clear();
                insertRows(0, getRowCount() - 1);
                fireContentsChanged(this, 0, tree.size() - 1);
            }
            public void fireTableRowsInserted(int firstRow, int lastRow) {
                // Rows go into the tree before listeners are told, so they see the new size.
                insertRows(firstRow, lastRow);
                fireIntervalAdded(this, firstRow, lastRow);
            }
            public void fireTableRowsDeleted(int firstRow, int lastRow) {
                // For right now, just tell them the entire thing has
                // changed.
                int oldSize = tree.size();
                tree.clear();
                fireIntervalRemoved(this,0,oldSize-1);
                
                int newsize = getRowCount();
                if (newsize > 0) {
                    fireTableRowsInserted(0, newsize - 1);
                }
                // After the rebuild, notEmpty goes back to "false" if no rows remain.
                if (tree.size() == 0) {
                    element.setAttribute("notEmpty", "false");
                }
            }
        };
        // The bridge is set after the overrides exist, so the first load passes through them and
        // fills the tree.
        model.setBridge(b);
        
        // Load the initial data from the model
        if (model.isSelfSorting()){
            model.setInitialSortingColumnAndDirection(0, true);
        } else {
            // Called only to trigger the initial load, and the result is ignored.
            model.getRowCount();
        }
        
    }
    
    public Object getElementAt(int i) {
        // Indexes follow the tree's order, not the table's row order.
        return tree.get(i);
    }
    
    public int getSize() {
        return tree.size();
    }
    
    public Object getSelectedItem() {
        return selectedItem;
    }
    
    public void setSelectedItem(Object anItem) {
        // Stored without checking membership and without firing change events.
        selectedItem = anItem;
    }
}
