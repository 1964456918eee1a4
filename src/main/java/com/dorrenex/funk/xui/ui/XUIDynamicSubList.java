package com.dorrenex.funk.xui.ui;

import com.dorrenex.funk.xui.beandom.Bridge;
import com.dorrenex.funk.xui.beandom.Bridgeable;

import javax.swing.AbstractListModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A list that shows the entries for the rows currently selected in a
 * XUITable or XUIList.
 */
public class XUIDynamicSubList extends XUIList 
								implements Bridgeable, XUITableOperations{
		
	private Element element;
	private XUIListModel model;
	private XUIList list;
	private XUITable table;
	
	public XUIDynamicSubList(XUIListModel dataModel, XUIList wind) {
		super(dataModel);		
		model = dataModel;
		list = wind;
		setModel(new XUIDynamicSubListModel(this));
	}
		
	/**
	 * Creates a list with the specified model that follows the row
	 * selection of the given table.
	 * @see XUIListModel
	 */
	public XUIDynamicSubList(XUIListModel dataModel, XUITable wind) {
		super(dataModel);	
		model = dataModel;
		table = wind;
		// List positions follow the table's selection, so any table model change clears this
		// list's selection.
		table.getModel().addTableModelListener(new DynamicSubListListner());
		// The displayed model reads through this list. The model passed in stays the source that
		// getElementAt reads from.
		setModel(new XUIDynamicSubListModel(this));		
	}
	
	public void setBridge(Bridge bridge){
		super.setBridge(bridge);
		element = bridge.getDOMElement();
		element.setAttribute("DynamicIndex","-1");
	}
	
	public Object getElementAtIndex(int pos){ 
		return getElementAt(getCorrespondingRowInTable(pos));
	}
	
	public Object getElementAt(int pos){
		return model.getElementAt(pos);
	}
	public int getListSize(){ 
		// The list length always equals the number of selected table rows or list items.
		return table != null ? table.getSelectedRowCount() : list.getSelectedIndices().length;
	}
	
	
	public void insertBefore(int pos, int dest) {
	}

	public Node removeRow(int row) {
		return null; 
	}

	public void removeRow() {
	}

	public int insertRow(Object src) {
		return -1;
	}
	public Element transferRow(Object src, Element rowModel) {
		return null; 
	}
	
	static class XUIDynamicSubListModel extends AbstractListModel {
		private int size;
		final private XUIDynamicSubList list;
		
		XUIDynamicSubListModel(XUIDynamicSubList list) {
			this.list = list;
			
		}
	
		
		/**
		 * The size is rechecked on every call. When the selected-row count changes, listeners are
		 * told and the selection is cleared.
		 */
		public int getSize() {
			int nv = list.getListSize();
			if (nv != size) {
				fireContentsChanged(this, 0, nv);
				list.clearSelection();
				size = nv;
			}
			return size;
		}
		public Object getElementAt(int index) {
			return list.getElementAtIndex(index);
		}
	}
	
	
	class DynamicSubListListner implements TableModelListener{
		
		public void tableChanged(TableModelEvent e){
			clearSelection();			
		}
		
	}
	
	protected void fireSelectionValueChanged(int first,int last,
			boolean isAdjusting) {
		super.fireSelectionValueChanged(first,last,isAdjusting);		
		// With nothing selected, DynamicSelectedIndex keeps its previous value.
		if (( getSelectedIndex()) == -1){
			return;
		}
		element.setAttribute("DynamicSelectedIndex",""+ 
				getCorrespondingRowInTable(getSelectedIndex()));
	}
	
	// maps a list position to the index of the matching selected table row or list item
	private int getCorrespondingRowInTable(int pos){		
		// pos must be below the selected-row count. For example, with rows {2,5,7} selected, pos 1
		// gives row 5, which a sorter table then maps to its model index.
		int [] selected = table != null ? table.getSelectedRows() : list.getSelectedIndices();
		pos = selected[pos];
		if(table != null && table.isSorterTable()){
			pos = this.table.getSortedIndex(pos);			
		}		
		return pos;
	}
	
	
}
