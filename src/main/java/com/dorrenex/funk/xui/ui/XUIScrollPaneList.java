/*
 * Wraps an XUIOldList in a scroll pane and forwards selection, listener, sizing, enabling and
 * row-editing calls to it. The list is built in the constructor but becomes the viewport's view
 * only when setBridge is called. Listener methods register on the list, so listeners receive the
 * list's events rather than the pane's, and the enabled state is read from and written to the list
 * alone.
 */
package com.dorrenex.funk.xui.ui;

import com.dorrenex.funk.xui.beandom.Bridge;
import com.dorrenex.funk.xui.beandom.Bridgeable;

import java.awt.event.KeyListener;
import java.awt.event.MouseListener;

import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionListener;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XUIScrollPaneList extends JScrollPane implements Bridgeable, XUITableOperations {
    /**
     * setList replaces only this reference; the viewport keeps the view that setBridge installed.
     */
    XUIOldList list;

    public XUIScrollPaneList() {
        super();
        list = new XUIOldList();
    }

    public void setBridge(Bridge bridge) {
        UI.assertThat(bridge != null);
        list.setBridge(bridge);
        super.getViewport().setView(list);
    }

    public XUIOldList getList() {
        return list;
    }

    public int getListSize() {
    	return list.getListSize();
    }

    public void setList(XUIOldList list) {
        this.list = list;
    }

    public void setFixedCellWidth(int width) {
        list.setFixedCellWidth(width);
    }

    public int getFixedCellWidth() {
        return list.getFixedCellWidth();
    }

    public void setSelectedIndex(int index) {
        list.setSelectedIndex(index);
    }

    public int getSelectedIndex() {
        return list.getSelectedIndex();
    }

    public void setSelectedValue(String item) {
        // Blank or whitespace-only items leave the selection as it was; a null item throws
        // NullPointerException from trim.
        if(item.trim().equals("")) return;
        list.setSelectedValue(item,true);
    }

    public Object getSelectedValue() {
        // With no selection the index is -1 and null is returned.
        int index = list.getSelectedIndex();
        if(index < 0) return null;
        // The element comes from the list model at the index getSelectedIndex reports, so with
        // several rows selected only that one is returned.
        return list.getModel().getElementAt(index);
    }

    public void setVisibleRowCount(int rows) {
        // The visible row count changes whether or not something is selected.
        list.setVisibleRowCount(rows);
    }

    public int getVisibleRowCount() {
        return list.getVisibleRowCount();
    }

    /**
     * Only the list is enabled or disabled; the pane's own enabled flag is left unchanged, and
     * isEnabled reports the list's.
     */
    public void setEnabled(boolean enabled) {
        list.setEnabled(enabled);
    }

    public boolean isEnabled() {
        return list.isEnabled();
    }

    public void setTextField(String item) {
        list.setTextField(item);
    }

    public String getTextField() {
        return list.getTextField();
    }

    public void addListSelectionListener(ListSelectionListener listener) {
        list.addListSelectionListener(listener);
    }

    public void removeListSelectionListener(ListSelectionListener listener) {
        list.removeListSelectionListener(listener);
    }

    public void addMouseListener(MouseListener listener) {
        list.addMouseListener(listener);
    }

    public void removeMouseListener(MouseListener listener) {
        list.removeMouseListener(listener);
    }

    public void addKeyListener(KeyListener listener) {
        list.addKeyListener(listener);
    }

    public void removeKeyListener(KeyListener listener) {
        list.removeKeyListener(listener);
    }

    public void insertBefore(int row, int newRow) {
        list.insertBefore(row, newRow);
    }

    public void removeRow() {
        list.removeRow();
    }

    public Node removeRow(int row) {
        return list.removeRow(row);
    }

    public int insertRow(Object newRow) {
        return list.insertRow(newRow);
    }

    /**
     * getRow and modifyRow return null without consulting the list, unlike the forwarded row
     * operations around them.
     */
    public Element getRow() {
        return null;
    }

    public Element transferRow(Object tableRow, Element row) {
        return list.transferRow(tableRow, row);
    }

    public Element modifyRow(Object row) {
        return null;
    }

    public void setAllowDuplicateEntries(boolean dupe) {
    	list.setAllowDuplicateEntries(dupe);
    }

    public boolean isAllowDuplicateEntries() {
    	return list.isAllowDuplicateEntries();
    }

	public void setPrototypeCellValue(java.lang.String s) {
		list.setPrototypeCellValue( s );
	}

	public java.lang.Object getPrototypeCellValue() {
		return list.getPrototypeCellValue();
	}
}
