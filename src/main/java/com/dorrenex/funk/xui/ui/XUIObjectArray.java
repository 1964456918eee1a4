/*
 * Keeps an ordered, growable list of arbitrary objects for XUIContainer, adding at a position or
 * at the end, removing by index or by equality, and returning a new array of the current contents.
 */
package com.dorrenex.funk.xui.ui;

import java.util.ArrayList;

public class XUIObjectArray implements XUIContainer {

    private ArrayList list = null;

    public XUIObjectArray() {
        list = new ArrayList();
    }

    public void add(int index,Object element) {
        list.add(index,element);
    }
    public void add(Object element) {
        list.add(element);
    }

    public int indexOf(Object element) {
        return list.indexOf(element);
    }

    public Object remove(int index) {
        return list.remove(index);
    }

    /**
     * Only the first equal element is removed; an element not in the list gives index -1, which
     * makes ArrayList.remove throw IndexOutOfBoundsException.
     */
    public void remove(Object element) {
        int index = list.indexOf(element);
        list.remove(index);
    }

    public Object[] getXUIObjectArray() {
        return list.toArray();  
    }

    public int size(){
        return list.size();
    }
}
