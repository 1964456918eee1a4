/*
 * Sorts the rows of an XUITableModel through XUISorter, keyed either by a column's value or by a
 * named attribute of each row element. The attribute key, when set, overrides the column. Each
 * sort notifies the model's listeners that the whole table changed. Clicking the same column again
 * reverses the order, while a new column or any attribute sort starts ascending.
 */
package com.dorrenex.funk.xui.ui;

import javax.swing.event.TableModelEvent;

import org.w3c.dom.Element;

public class TableSorter extends XUISorter {
	
	private int                   sortingColumn = -1;
	private String                sortingAttribute = null;
 	protected XUITableModel          model;
	
	public TableSorter(XUITableModel model) {
		super(model.getRowCount());
		this.model = model;
	}

	public int getSize() {
		return model.getRowCount();
	}

	public String getValueAt(int index) {
     if (sortingAttribute == null) {
        return (String) model.getValueAt(index, sortingColumn);
	  } else {
		  Element row = model.getRowElement(index);
		  return row.getAttribute(sortingAttribute);
	  }
	}
	
	public void sort() {
	 // With no column and no attribute chosen there is no key, so nothing is sorted.
	 if (sortingColumn == -1 && sortingAttribute == null) return;
		super.sort();
		model.fireTableChanged(new TableModelEvent(model));
  }
	
  public void sortByColumn(int column) {
  	UI.assertThat(model != null);
  	// Attribute sorting always restarts ascending and leaves the column untouched.
  	if (sortingAttribute != null) {
		  setAscending(true);
  	} else {
	  	if (sortingColumn == column) {
	  		setAscending(!isAscending());
	  	} else {
	  		sortingColumn = column;
		  	setAscending(true);
	  	}
  	}
  	sort();
  }
  
  public int getSortingColumn() {
  	return sortingColumn;
  }
  
  public void setSortingColumn(int column) {
  	// sortByColumn must still see the old column, so a new one starts ascending.
  	sortByColumn(column);
  	sortingColumn = column;
  }

  public String getSortingAttribute() {
  	return sortingAttribute;
  }

  public void setSortingAttribute(String attribute) {
  	// The column is cleared so the attribute becomes the key; the 0 passed on is ignored in
  	// attribute mode and sortingColumn stays -1.
  	sortingColumn = -1;
  	sortingAttribute = attribute;
  	sortByColumn(0);
  }
}
