/*
 * Wraps an XUIOldTable in a scroll pane and forwards row editing, selection, value lookup,
 * listener and sizing calls to it. The table is built in the constructor but becomes the
 * viewport's view only when setBridge is called. Selection listeners go to the table's
 * ListSelectionModel and key and mouse listeners go to the table itself, so all of them hear the
 * table's events rather than the pane's.
 */
package com.dorrenex.funk.xui.ui;

import com.dorrenex.funk.xui.beandom.Bridge;
import com.dorrenex.funk.xui.beandom.Bridgeable;

import java.awt.Dimension;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;

import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XUIScrollPaneTable extends JScrollPane implements Bridgeable, XUITableOperations {

    /**
     * Package-private and never replaced after construction, so every forwarded call reaches the
     * same table.
     */
    XUIOldTable table;

    public XUIScrollPaneTable() {
        super();
        table = new XUIOldTable();
    }

    public void setBridge(Bridge bridge) {
        UI.assertThat(bridge != null);
        table.setBridge(bridge);
        super.getViewport().setView(table);
    }

    public void removeRow() {
        table.removeRow();
    }

    public Node removeRow(int row) {
        return table.removeRow(row);
    }

    public int insertRow(Object row) {
        return table.insertRow(row);
    }

    public void insertBefore(int row, int newRow) {
        table.insertBefore(row, newRow);
    }

    public Element transferRow(Object tableRow, Element modelRow) {
        return table.transferRow(tableRow, modelRow);
    }

    public Element modifyRow(Object row) { //not used for a table
    	return null;
    }

    public void editRow(String columnName, Object value) {
        table.editRow(columnName, value);
    }

    /**
     * Only the table is enabled or disabled; the pane's own flag is untouched, and isEnabled
     * reports the table's.
     */
    public void setEnabled(boolean enabled) {
        table.setEnabled(enabled);
    }

    public boolean isEnabled() {
        return table.isEnabled();
    }

    public void setSelectedRow(int selectedRow) {
        table.setSelectedRow(selectedRow);
    }

    public int getSelectedRow() {
        return table.getSelectedRow();
    }

    public int[] getSelectedRows() {
        return table.getSelectedRows();
    }

    public int[] getSortedSelectedRows() {
        return table.getSelectedRows();
    }

    /**
     * An interval whose start and end are the same index selects exactly that row and clears any
     * other selected rows.
     */
    public void setSelectedInterval(int interval) {
        table.setRowSelectionInterval(interval,interval);
    }

    public void setSelectedValue(String value) {
        table.setSelectedValue(value);
    }

    public String getSelectedValue() {
        return table.getSelectedValue();
    }

    public Object getValueAt(int row, int column) {
        return table.getValueAt(row,column);
    }

    public int getTableSize() {
    	return table.getTableSize();
    }

    /**
     * Listeners on the table's selection model are told of row selection changes.
     */
    public void addListSelectionListener(ListSelectionListener listener){
    	table.getSelectionModel().addListSelectionListener(listener);
    }

    public void removeListSelectionListener(ListSelectionListener listener){
    	table.getSelectionModel().removeListSelectionListener(listener);

    }

    /**
     * Kept on the table rather than on the pane, which sizes its viewport from the view when the
     * view is Scrollable.
     */
    public void setPreferredScrollableViewportSize(Dimension size) {
        table.setPreferredScrollableViewportSize(size);
    }

    public Dimension getPreferredScrollableViewportSize() {
        return table.getPreferredScrollableViewportSize();
    }

    public void addKeyListener(KeyListener listener) {
    	table.addKeyListener(listener);
    }

    public void removeKeyListener(KeyListener listener) {
    	table.removeKeyListener(listener);
    }

    public void addMouseListener(MouseListener listener) {
    	table.addMouseListener(listener);
    }

    public void removeMouseListener(MouseListener listener) {
    	table.removeMouseListener(listener);
    }

    public void setSelectionMode(String selectionMode) {
    	table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }
    public void setSelectionMode(int selectionMode) {
    	table.setSelectionMode(selectionMode);
    }

    /**
     * Returns the mode the table actually has.
     */
    public int getSelectionMode() {
    	return table.getSelectionMode();
    }

    /**
     * getRow returns null without consulting the table.
     */
    public Element getRow() {
    	return null;
    }

}
