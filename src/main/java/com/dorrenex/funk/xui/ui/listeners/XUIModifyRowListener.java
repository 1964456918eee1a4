/*
 * Edits the selected table row through a dialog bound to a temporary model and writes the result
 * back. handleEvent copies the row, or with a brief model the full record fetched from the
 * original model, into the temporary model's data and opens the dialog. handleModify then applies
 * the item values to that copy, swaps it into the original model and saves, undoing the swap if
 * saving fails. The original model is looked up on the first event, since that lookup uses the
 * event target.
 */
package com.dorrenex.funk.xui.ui.listeners;

import com.dorroto.logging.Level;
import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.XUIPath;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;

public class XUIModifyRowListener extends XUITableListener {

    private boolean useBriefModel = false;
    private Element briefModel;
    private Element mapping;
    private Element origModel;
    private String mappingStr;
    private String modelStr;
    private String parentNodePath;

    public XUIModifyRowListener(Element listenerData, Element table) {
        super(listenerData, table);
        modelStr = listenerData.getAttribute("origModel");

        String briefModelName = listenerData.getAttribute("briefModel");
        if (!"".equals(briefModelName)) {
            useBriefModel = true;
            briefModel = lookupModel(briefModelName, listenerData);
        }
        parentNodePath = listenerData.getAttribute("parentNodePath");
        if (!"".equals(parentNodePath)) {
            // Makes the path relative to the original model, e.g. origModel "orders" and path
            // "rows" give "model('orders')/rows".
            parentNodePath = "model('" + modelStr + "')/" + parentNodePath;
        }
    }

    public boolean handleModify(Node origData, Node rowNode, Node oldChild) {
        Element model = getModel();
        Element data = XUI.getChildElement(model, "data");
        // Any close value other than OK or YES aborts the edit; the dialog is closed and nothing
        // is written.
        if (cancelEvent(getDialogCloseValue())) {
            setStopEvent(true);
            closeDialog();
            return false;
        }
        String selectedRow = getTableProperties().getAttribute("SelectedRow");
        getTableProperties().setAttribute("SelectedRow", selectedRow);
        if (!isTable()) {
            return true;
        }
        Map rowObject = (Map) constructObject(getItemsNodeList());
        XUI xui = getXUI();
        Node newRow, oldRow, parent;
        boolean putData, setSelectedRow;
        if (useBriefModel) {
            // Changes the deep copy made in handleEvent and puts it in place of the fetched
            // record; since that copy sits in the temporary data, replaceChild moves it out of
            // there.
            newRow = modify(rowObject, (Element)rowNode);
            oldRow = oldChild;
            parent = origData;
            parent.replaceChild(newRow, oldRow);
            putData = true;
            setSelectedRow = false;
        } else if (!"".equals(parentNodePath)) {
            modify(rowObject, (Element)rowNode);
            // The copy of the table row is the temporary model's first data child, which modify
            // has just changed.
            newRow = data.getFirstChild();
            oldRow = getRow();
            try {
                parent = XUIPath.getNode(getTarget(), parentNodePath);
            } catch (Exception ex) {
                xui.logn(Level.SEVERE, "Unexpected exception", ex, null, "");
                return false;
            }
            parent.replaceChild(newRow, oldRow);
            putData = true;
            setSelectedRow = true;
        } else {
            newRow = null;
            oldRow = null;
            parent = null;
            // Without a brief model or parent path only the table row is changed and no model is
            // saved.
            modifyRow(rowObject);
            putData = false;
            setSelectedRow = false;
            newRow = null;
        }
        if (putData) {
            if (!putModelData(origModel)) {
                if (parent != null) {
                    // Undoes the swap so the unsaved edit is not left in the original model.
                    parent.replaceChild(oldRow, newRow);
                }
                return false;
            }
        }

        if (useBriefModel) {
            // The brief model's attributes list is comma-separated, e.g. "id, name" gives the keys
            // "id" and "name", whose values are read from the new row and applied to the table
            // row.
            StringTokenizer st = new StringTokenizer(briefModel.getAttribute("attributes"), ",");
            Map briefMap = new HashMap();
            while (st.hasMoreElements()) {
                String attribute = st.nextToken().trim();
                briefMap.put(attribute, ((Element) newRow).getAttribute(attribute));
            }
            modifyRow(briefMap);
            briefModel.setAttribute("modified", "false");
            xui.setModelValid(origModel, true);
        }
        if (setSelectedRow) {
            getTableProperties().setAttribute("SelectedRow", selectedRow);
        }
        // clear the temporary model data
        Node previousData = data.getFirstChild();
        if (previousData != null) {
            data.removeChild(previousData);
        }
        return true;
    }

    @Override
    public void handleEvent(Event evt) {
        if (!checkTarget(evt)) {
            return;
        }
        super.handleEvent(evt);
        if (isStopEvent()) {
            return;
        }
        if (applyListener()) {
            String selectedRow = getTableProperties().getAttribute("SelectedRow");
            // With SelectedRow at "-1" there is no row to edit, so the event ends here.
            if (selectedRow.equals("-1")) {
                return;
            }
            if ( origModel == null)
                origModel = lookupModel(modelStr);
            Element origData;
            Node oldChild, rowNode;
            if (useBriefModel) {
                getXUI().setModelValid(origModel, true);
                // The row's id becomes the original model's value, and getModelData then fetches
                // that record into the model's data.
                origModel.setAttribute("value", getRow().getAttribute("id"));
                if (!getModelData(origModel)) {
                    return;
                }
                origData = XUI.getChildElement(origModel, "data");
                oldChild = origData.getFirstChild();
                // Edits go to a deep copy so the fetched record stays unchanged until handleModify
                // swaps it.
                rowNode = oldChild.cloneNode(true);
            } else {
                origData = null;
                oldChild = null;
                rowNode = getRow().cloneNode(true);
            }
            Element model = getModel();
            Element data = XUI.getChildElement(model, "data");
            Node previousData = data.getFirstChild();
            if (previousData != null) {
                data.removeChild(previousData);
            }
            data.appendChild(rowNode);
            DialogStackNode stackNode = null;
            int valueSelected = 0;
            boolean modify = true;
            if (isDialogExist()) {
                initItems();
                model.setAttribute("modified", "false");
                stackNode = openDialog(origData, rowNode, oldChild);
            }
            // With no dialog the edit is applied at once; after a dialog it is applied here only
            // when the returned stack node is not marked modified.
            if (stackNode == null || !stackNode.isModified) {
                handleModify(origData, rowNode, oldChild);
            }
        }
    }

    public DialogStackNode openDialog(Node origData, Node rowNode, Node oldChild) {
        DialogStackNode node = push(this, origData, rowNode, oldChild);
        try {
            // pop runs in finally so the stack stays balanced even when opening the dialog throws.
            openDialogImpl();
        } finally {
            pop();
        }
        return node;
    }

    public boolean cancelEvent(String closeValue) {
        // The close value must be a decimal integer or parseInt throws NumberFormatException;
        // OK_OPTION and YES_OPTION are both 0 in JOptionPane.
        int valueSelected = Integer.parseInt(closeValue);
        if (valueSelected == JOptionPane.OK_OPTION ||
                valueSelected == JOptionPane.YES_OPTION) {
            return false;
        }
        setStopEvent(true);
        return true;
    }

    private Element modify(Map map, Element row) {
        Iterator iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            String val = (String) map.get(key);
            // Entries with an empty key are skipped; every value must be a String or the cast
            // fails.
            if (!key.equals("")) {
                row.setAttribute(key, val);
            }
        }
        return row; 
    }
}
