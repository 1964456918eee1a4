/*
 * Feeds a Swing combo box from a DOM model. setBridge reads the element's model, itemPath and
 * itemTagName attributes and collects the sibling elements that start at the node the item path
 * selects. It also registers for node inserts, node removals and attribute changes on the model
 * element. Each such event rebuilds the list and restores the selection by finding the previously
 * selected element again. Items are shown as the value of their itemTagName attribute, and the
 * selection is held as an index into the list.
 */
package com.dorrenex.funk.xui.ui;

import com.dorrenex.funk.xui.XUIPath;
import com.dorrenex.funk.xui.beandom.Bridge;
import com.dorrenex.funk.xui.beandom.Bridgeable;
import com.dorrenex.funk.xui.beandom.bridges.DOMToSwingBridge;

import java.util.ArrayList;

import javax.swing.AbstractListModel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public class ComboBoxModel extends AbstractListModel
        implements javax.swing.ComboBoxModel, EventListener, Bridgeable {

/**
 * -1 means no selection; every other value indexes list.
 */
private int selectedItemIndex = -1;
private ArrayList list;
private DOMToSwingBridge bridge;
private Element element;
private String itemPath;
private String itemTagName;

public void setBridge(Bridge bridge) {
    UI.assertThat(this.bridge == null && bridge != null);
    this.bridge = (DOMToSwingBridge) bridge;
    element = this.bridge.getDOMElement();
    String modelName = element.getAttribute("model");
    String dataString = "model('" + modelName + "')";
    // The item path is the model expression followed directly by the text of the itemPath
    // attribute.
    itemPath = dataString + element.getAttribute("itemPath");
    itemTagName = element.getAttribute("itemTagName");
    Element data = null;
    try {
        data = (Element) XUIPath.getNode(element, dataString);
    } catch (Exception ex) {
        throw UI.todoErrors(ex);
    }
    UI.assertThat(data != null && itemPath != null && itemTagName != null);
    list = new ArrayList();
    // The list must exist before setComboBox fills it, and listeners are added only after this
    // first build.
    setComboBox(); // build initial list
    EventTarget eventTarget = (EventTarget) data;
    eventTarget.addEventListener("DOMNodeInserted", this, false);
    eventTarget.addEventListener("DOMNodeRemoved", this, false);
    eventTarget.addEventListener("DOMAttrModified", this, false);
}

public Object getElementAt(int index) {
    UI.assertThat(bridge != null);
    if (index < 0 || getSize() == 0) {
        return null;
    }
    // An item is displayed by its itemTagName attribute value, not by the element itself.
    String attribute = ((Element) list.get(index)).getAttribute(itemTagName);
    return attribute;
}

public int getSize() {
    UI.assertThat(bridge != null);
    return list.size();
}

public void handleEvent(Event evt) {
    UI.assertThat(bridge != null);
    try {
        // The selected element is remembered before the rebuild and looked up again afterwards; if
        // it is gone, indexOf gives -1 and the selection is cleared.
        Object selected = selectedItemIndex == -1 ? null : list.get(selectedItemIndex);
        // DOMNodeRemoved fires while the node is still in the tree, so its target is passed along
        // to be left out of the rebuilt list.
        if (evt.getType().equals("DOMNodeRemoved"))
            setComboBox((Node) evt.getTarget());
        else
            setComboBox();
        selectedItemIndex = list.indexOf(selected);
        fireContentsChanged(this, 0, getSize());
    } catch (RuntimeException e) {
        UI.printShouldNotReachHere(e);
        throw e;
    }
}

public Object getSelectedItem() {
    UI.assertThat(bridge != null);
    if (selectedItemIndex == -1)
        return null;
    return getElementAt(selectedItemIndex);
}

public void setSelectedItem(Object name) {
    UI.assertThat(bridge != null);
    // Matching is by attribute text: the first of several equal names wins, and a name that
    // matches nothing leaves the selection cleared.
    selectedItemIndex = -1;
    for (int i = 0; i < list.size(); i++) {
        Element element = (Element) list.get(i);
        if (element.getAttribute(itemTagName).equals(name)) {
            selectedItemIndex = i;
            break;
        }
    }
    // The range -1..-1 signals a selection change rather than changed items, as
    // DefaultComboBoxModel does.
    fireContentsChanged(this, -1, -1);
}

private void setComboBox() {
    setComboBox(null);
}

private void setComboBox(Node n) {
    // If the itemPath attribute is empty, the list is left untouched rather than cleared.
    if (!element.getAttribute("itemPath").equals("")) {
        list.clear();
        Node child = null;
        try {
            child = XUIPath.getNode(element, itemPath);
        } catch (Exception ex) {
            throw UI.todoErrors(ex);
        }
        while (child != null) {
            // Text and other non-element siblings are skipped, as is the node being removed.
            if (child.getNodeType() == Node.ELEMENT_NODE && child != n) {
                list.add(child);
            }
            child = child.getNextSibling();
        }
    }
}

}
