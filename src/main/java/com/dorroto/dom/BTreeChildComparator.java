package com.dorroto.dom;

import com.dorroto.util.BTreeComparator;

/**
 * Orders children by attribute values in an order derived from the attribute names.
 */
interface BTreeChildComparator extends BTreeComparator {
    /**
     * Sets the attribute names.  Must be called before sorting.
     */
    public void setAttributeNames(String[] attributeNames);
}
