/*
 * Makes a set of JLists behave as one selection. Each added list gets a listener on its selection
 * model that clears every other list's selection when its own changes. modifyList is raised while
 * clearing, so the listeners fired by clearSelection return at once and the clearing does not
 * cascade. lists and listeners are parallel vectors matched by index.
 */
package com.dorrenex.funk.xui.ui;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ListGroup {

private boolean modifyList;
private Vector lists = new Vector();
private Vector listeners = new Vector();

public ListGroup() {

}

public void add(final JList l) {
    lists.add(l);
    final ListSelectionModel lsm = l.getSelectionModel();
    ListSelectionListener listener = new ListSelectionListener() {

        public void valueChanged(ListSelectionEvent e) {
            if (modifyList) return;
            clearAllOtherSelection((ListSelectionModel) e.getSource());    // the event source is the selection model, not the list
        }

    };
    lsm.addListSelectionListener(listener);
    listeners.add(listener);
}

/**
 * The selection listener is taken off the list's model, so a removed list no longer clears the group.
 */
public void remove(JList l) {
    int i = lists.indexOf(l);
    if (i < 0) return;
    lists.remove(i);
    // The listener stored at the same index as the list is the one added for it.
    l.getSelectionModel().removeListSelectionListener((ListSelectionListener) listeners.remove(i));
}

public boolean isSelected(ListSelectionModel l) {
    // Takes a selection model rather than a list, matching what the listener receives as event
    // source.
    return !l.isSelectionEmpty();
}

public int getListCount() {
    return lists.size();
}

public Enumeration getElement() {

    return lists.elements();
}

private void clearAllOtherSelection(ListSelectionModel listSelectionModel) {
    modifyList = true;
    for (int i = 0; i < lists.size(); i++) {
        JList list = (JList) lists.get(i);
        ListSelectionModel lsm = list.getSelectionModel();
        // Lists are compared by their selection models, so a list sharing the source's model keeps
        // its selection.
        if (!lsm.equals(listSelectionModel)) {
            lsm.clearSelection();
        }
    }
    modifyList = false;
}

}
