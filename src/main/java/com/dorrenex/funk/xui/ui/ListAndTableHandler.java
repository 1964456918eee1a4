/*
 * Inserts a row into the list or table bound to an element's parent, finding or creating that
 * parent's bridge through the XUI of the model element. The four-argument insert selects the last
 * list entry afterwards. With enable set, the five-argument insert calls insertBefore(size - 1, 0)
 * and, for a list, selects index 0.
 */
package com.dorrenex.funk.xui.ui;

import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.beandom.Bridge;

import org.w3c.dom.Element;

public class ListAndTableHandler {


public static void insert(Element element, Element model, String newRow, boolean isList, boolean enable) {
    // The bridge belongs to the parent node of element, not to element itself.
    Bridge bridge = ListAndTableHandler.getBridge(element, model);
    if (!isList) {
        XUIScrollPaneTable table = (XUIScrollPaneTable) bridge.getObject();

        table.insertRow(newRow);
        if (enable) {
            table.insertBefore(table.getTableSize() - 1, 0);
        }
    }
    else {
        XUIScrollPaneList list = (XUIScrollPaneList) bridge.getObject();

        list.insertRow(newRow);
        if (enable) {
            list.insertBefore(list.getListSize() - 1, 0);
            list.setSelectedIndex(0);
        }
    }
}

public static void insert(Element element, Element model, String newRow, boolean isList) {
    Bridge bridge = ListAndTableHandler.getBridge(element, model);
    if (!isList) {
        XUIScrollPaneTable table = (XUIScrollPaneTable) bridge.getObject();
        table.insertRow(newRow);
    }
    else {
        XUIScrollPaneList list = (XUIScrollPaneList) bridge.getObject();
        list.insertRow(newRow);
        // For lists the new last row is selected; tables get no selection change.
        list.setSelectedIndex(list.getListSize() - 1);
    }
}

private static Bridge getBridge(Element element, Element model) {
    // The XUI is taken from the model element, while the bridged node is the element's parent.
    Bridge bridge = Bridge.getOrCreateBridge(
            (Element) element.getParentNode(),
            XUI.getXUI(model));
    return bridge;
}

}
