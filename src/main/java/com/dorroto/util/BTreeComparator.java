/*
 * Defines key order for BTree; only the sign and zero matter.
 */
package com.dorroto.util;

public interface BTreeComparator {
    int compare(Object o1, Object o2);
}
