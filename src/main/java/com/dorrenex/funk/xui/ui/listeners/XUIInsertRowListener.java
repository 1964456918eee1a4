package com.dorrenex.funk.xui.ui.listeners;

import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.ui.XUITable;
import com.dorrenex.funk.xui.ui.XUITableModel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;

/**
 * Inserts the row edited in the dialog's temporary model into the original model. With a brief
 * model, the full row is stored through origModel and only the brief attributes reach the table.
 */
public class XUIInsertRowListener extends XUITableListener {

    private boolean useBriefModel = false;
    private Element briefModel;
    private Element tempModelData;
    private Element origModel;
    private Map newRowMap;

    public XUIInsertRowListener(Element listenerData, Element table) {
        super(listenerData, table);
        String modelStr = listenerData.getAttribute("origModel");
        origModel = lookupModel(modelStr, listenerData);
        String briefModelName = listenerData.getAttribute("briefModel");
        if (!"".equals(briefModelName)) {
            useBriefModel = true;
            briefModel = lookupModel(briefModelName, listenerData);
        }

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
        setDialogCloseValue();
        if (applyListener()) {
            if (cancelEvent(getDialogCloseValue())) {
                setStopEvent(true);
                return;
            }
            // The temporary data is read after the dialog has closed, so addRow works on the
            // values the dialog edited.
            tempModelData = XUI.getChildElement(getModel(), "data");
            addRow();
        }
    }

    /**
     * Any close value that is not a number counts as a cancel, and so does any number other than
     * OK or YES.
     */
    public boolean cancelEvent(String closeValue) {
        int valueSelected = -1;
        try {
            valueSelected = Integer.parseInt(closeValue);
        } catch (NumberFormatException e) {
            valueSelected = -1;
        }
        if (valueSelected == JOptionPane.OK_OPTION ||
                valueSelected == JOptionPane.YES_OPTION) {
            return false;
        }
        return true;
    }

    /**
     * Copies each map entry onto the row as an attribute, skipping an empty key. The row is
     * changed in place and returned.
     */
    private Element modify(Map map, Element row) {
        Iterator iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            String val = (String) map.get(key);
            if (!key.equals("")) {
                row.setAttribute(key, val);
            }
        }
        return row;
    }

    public boolean isInTable() {
        XUITable table = (XUITable) getTableObject();
        XUITableModel model = (XUITableModel) table.getModel();
        String newKey = (String) newRowMap.get(model.getPrimaryAttribute());
        if (model.isInTable(newKey)) {
            return true;
        }
        return false;
    }

    public boolean addRow() {
        Element newData = (Element) tempModelData.getFirstChild();
        // skip to the first element child of the temporary data
        while (newData.getNodeType() != Node.ELEMENT_NODE) {
            newData = (Element) newData.getNextSibling();
        }
        newRowMap = (Map) constructObject(getItemsNodeList());
        Element newRow = modify(newRowMap, newData);
        // A row whose primary attribute value is already in the table is not added, and false is
        // returned.
        if (isInTable()) {
            return false;
        }
        getXUI().setModelValid(origModel, true);
        if (useBriefModel) {
            StringTokenizer st = new StringTokenizer(briefModel.getAttribute("attributes"), ",");
            Map briefMap = new HashMap();
            while (st.hasMoreElements()) {
                String attribute = st.nextToken().trim();
                briefMap.put(attribute, newRow.getAttribute(attribute));
            }
            briefModel.setAttribute("modified", "false");
            origModel.setAttribute("value", newRow.getAttribute("id"));
            Element data = XUI.getChildElement(origModel, "data");
            Element oldChild = (Element) data.getFirstChild();
            // newRow is taken out of the temporary data, then replaces origModel's first data
            // child or is appended when there is none.
            tempModelData.removeChild(newRow);
            if (oldChild == null) {
                data.appendChild(newRow);
            } else {
                data.replaceChild(newRow, oldChild);
            }
            // A failed put restores the DOM: origModel's old first child comes back, and newRow
            // returns to the temporary data.
            if (!putModelData(origModel)) {
                if (oldChild == null) {
                    data.removeChild(newRow);
                } else {
                    data.replaceChild(oldChild, newRow);
                }
                tempModelData.appendChild(newRow);
                return false;
            }
            insertRow(briefMap);
        } else {
            addModelDataChild(origModel, newRow);
        }
        return true;
    }
}
