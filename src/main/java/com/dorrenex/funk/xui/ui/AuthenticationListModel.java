package com.dorrenex.funk.xui.ui;

import com.dorrenex.funk.xui.XUIPath;
import com.dorrenex.funk.xui.beandom.Bridge;
import com.dorrenex.funk.xui.beandom.bridges.DOMToSwingBridge;

import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventTarget;

/**
 * List of the "value" attributes of the rows/row elements. Entries named in the "data" attribute
 * come first, in that order, and the rest carry a " (Disabled)" suffix.
 */
public class AuthenticationListModel extends XUIListModel {

private boolean modify = false;
private Vector list;
private DOMToSwingBridge bridge;
private Element element;
private int disabledCount = 0;
private String stringList;

/**
 * May be called only once, with a non-null bridge. The list must exist before setList reorders it.
 */
public void setBridge(Bridge bridge) {
    UI.assertThat(this.bridge == null && bridge != null);
    this.bridge = (DOMToSwingBridge) bridge;
    element = this.bridge.getDOMElement();
    stringList = element.getAttribute("data");
    NodeList data = null;
    boolean pass = false;
    try {
        data = XUIPath.getNodes(element, "rows/row");
        pass = data != null;
    } catch (Exception ex) {
        throw UI.todoErrors(ex);
    }
    UI.assertThat(pass);
    createVector(data);
    EventTarget eventTarget = (EventTarget) element;
    eventTarget.addEventListener("DOMAttrModified", this, false);
    setList();
    setData();
}

public Object getElementAt(int index) {
    UI.assertThat(bridge != null);
    if (index < 0 || getSize() == 0) {
        return null;
    }
    return list.get(index);
}

public int getSize() {
    return list.size();
}

public void handleEvent(Event evt) {
    // setData sets modify while it writes the attribute, so the event that write causes is ignored
    // here.
    if (modify) return;
    try {
        if (evt.getType().equals("DOMAttrModified")
                && !element.getAttribute("data").equals(stringList.trim())) {
            stringList = element.getAttribute("data");
            // The entries are marked again from the new value, so it may enable a disabled one.
            for (int i = 0; i < list.size(); i++)
                list.set(i, ((String) list.get(i)).replace(" (Disabled)", ""));
            disabledCount = 0;
        }
        setList();
        setData();
        if (evt.getType().equals("DOMAttrModified"))
            fireContentsChanged(this, 0, getSize());
    } catch (RuntimeException e) {
        UI.printShouldNotReachHere(e);
        throw e;
    }
}

/**
 * Fills the list only once; later calls keep the existing entries.
 */
private void createVector(NodeList data) {
    int length = data.getLength();
    if (list != null) {
        return;
    }
    list = new Vector();
    for (int i = 0; i < length; i++) {
        Element element = (Element) data.item(i);
        String attribute = element.getAttribute("value");
        list.add(attribute);
    }
}

/**
 * Moves each token to the front in token order, then marks every later entry as disabled. Example:
 * list [a,b,c] with data "c a" becomes [c,a,"b (Disabled)"], and disabledCount goes up by 1. Stops at
 * the first token not in the list and then marks nothing.
 */
public void setList()
{
    if (stringList == null) return;
    StringTokenizer st = new StringTokenizer(stringList);
    int size = list.size();
    String element = "";
    int i = 0;
    while (st.hasMoreTokens()) {
        element = st.nextToken();
        if (list.remove(element)) {
            list.add(i, element);
            i++;
        } else {
            return;
        }
    }
    for (; i < size; i++) {
        String s = (String) list.get(i);
        if (s.indexOf("(Disabled)") == -1) {
            list.setElementAt(s + " (Disabled)", i);
            disabledCount++;
        }
    }
    return;
}

/**
 * Writes the enabled entries, space separated, to "data" and keeps them in stringList for
 * setList. Any entry containing "Disabled" is left out.
 */
public void setData() {
    int size = getSize();
    stringList = "";
    String entry = "";
    for (int i = 0; i < size; i++) {
        entry = (String) list.get(i);
        if (entry.indexOf("Disabled") == -1) {
            stringList = stringList + entry + " ";
        }
    }
    modify = true;
    element.setAttribute("data", stringList.trim());
    modify = false;
}

/**
 * The entry at refChild is removed first, so newChild indexes the shortened list.
 */
public boolean insertBefore(int newChild, int refChild) {
    if (newChild == refChild) {
        return false;
    }
    list.insertElementAt(list.remove(refChild), newChild);
    setData();
    setList();
    return true;
}

public Node removeRow(int refChild) {

    return null;
}

/**
 * Toggles the " (Disabled)" suffix of an existing entry and moves it to the border between enabled
 * and disabled entries. disabledCount must equal the number of disabled entries. Example: size 5 with
 * disabledCount 2; enabling gives index 3 and disabledCount 1, disabling gives index 2 and disabledCount 3.
 */
public int insertRow(String newChild) {


    int row = list.indexOf(newChild);
    int insertIndex = 0;
    int index = newChild.indexOf(" (Disabled"); // space needed
    if (index > 0) {
        insertIndex = list.size() - disabledCount--;
        newChild = newChild.substring(0, index);
    } else {
        newChild = newChild + " (Disabled)";
        insertIndex = getSize() - ++disabledCount;
    }
    list.set(row, newChild);
    insertBefore(insertIndex, row);
    return insertIndex;
}

/**
 * Substring test against stringList, so a value contained in another enabled value also counts.
 */
public boolean isListElementEditable(int row) {
    String value = (String) getElementAt(row);
    if (value == null || stringList.equals(""))
        return false;
    if (stringList.indexOf(value) == -1)
        return false;
    return true;
}

public boolean isListElementsAbove(int row) {
    if (!isListElementEditable(row)) return false;
    if (row > 0) return true;
    return false;
}

/**
 * Moving down is allowed only while the next entry is still enabled.
 */
public boolean isListElementsBelow(int row) {
    if (!isListElementEditable(row)) return false;
    if (row < getSize() - 1 && ((String) getElementAt(row + 1)).indexOf("Disabled") == -1)
        return true;
    return false;
}

}
