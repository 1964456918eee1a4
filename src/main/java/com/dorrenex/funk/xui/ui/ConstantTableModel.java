/*
 * Presents a fixed table read from a DOM element. setBridge collects the columns/column children
 * and, for each column, its rows/row nodes. A cell is the value attribute of that row's element in
 * that column, and headers come from each column's display attribute. Nothing listens for DOM
 * changes and no cell is editable, so the table shows what the element held when the bridge was
 * set.
 */
package com.dorrenex.funk.xui.ui;

import com.dorrenex.funk.xui.XUIPath;
import com.dorrenex.funk.xui.beandom.Bridge;
import com.dorrenex.funk.xui.beandom.bridges.DOMToSwingBridge;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConstantTableModel extends XUITableModel {

private ArrayList rows = new ArrayList();
private NodeList columns;
private DOMToSwingBridge bridge;
private Element element;



public void setBridge(Bridge bridge) {
    UI.assertThat(this.bridge == null && bridge != null);
    this.bridge = (DOMToSwingBridge) bridge;
    element = this.bridge.getDOMElement();

    try {
        columns = XUIPath.getNodes(element, "columns/column");
    } catch (Exception ex) {
        throw UI.todoErrors(ex);
    }

    int length = columns.getLength();
    // With no columns, rows stays the empty list from the field initializer.
    if (length == 0) {
        return;
    }
    rows = new ArrayList();
    NodeList list = null;
    for (int i = 0; i < length; i++) {
        Element column = ((Element) columns.item(i));
        String header = column.getAttribute("display");
        try {
            list = XUIPath.getNodes(column, "rows/row");
        } catch (Exception ex) {
            throw UI.todoErrors(ex);
        }
        // rows holds one NodeList per column, at that column's index, which getRowElement reads as
        // rows[column].item(row).
        rows.add(list);
    }
}

public Object getValueAt(int row, int column) {
    UI.assertThat(bridge != null);
    Element element = getRowElement(row, column);
    return element.getAttribute("value");
}

public Element getRowElement(int row, int column) {
    // NodeList.item returns null when row is past the end of that column's list.
    NodeList list = (NodeList) rows.get(column);
    return (Element) list.item(row);
}

public int getRowCount() {
    UI.assertThat(bridge != null);
    // The row count is taken from the first column's list only.
    return ((NodeList) rows.get(0)).getLength();
}

public int getColumnCount() {
    UI.assertThat(bridge != null);
    return columns.getLength();
}

public int getSize() {
    // Total number of cells: 3 rows by 2 columns gives 6.
    return getRowCount() * getColumnCount();
}

public String getColumnName(int column) {
    Element header = (Element) columns.item(column);
    return header.getAttribute("display");
}


/**
 * Unlike setBridge(Bridge), this only stores the bridge and reads no columns or rows.
 */
public void setBridge(DOMToSwingBridge bridge) {
    this.bridge = bridge;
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

public String getRow(int row) {
    return "";
}

public boolean isSelfSorting() {
    return false;
}

}
