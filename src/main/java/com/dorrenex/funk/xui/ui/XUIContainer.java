package com.dorrenex.funk.xui.ui;

/**
 * Classes that implement this interface hold a list of objects.
 */
public interface XUIContainer {
    
    /** 
     * Adds an object to the container
     */
    void add(int index, Object xobject);
    
    /** 
     * Adds an object to the container
     */
    void add(Object xobject);
    
    /** 
     * Returns the index of an object in the container
     */
    int indexOf(Object xobject);
    
    /** 
     * Removes an object from the container
     */
    Object remove(int index);
    
    /** 
     * Removes an object from the container
     */
    void remove(Object xobject);
        
    /** 
     * Returns the number of objects in container
     */
    int size();
}
