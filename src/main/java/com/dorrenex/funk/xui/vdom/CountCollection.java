package com.dorrenex.funk.xui.vdom;

import java.util.Collection;

/**
 * A collection that keeps an add count per element instead of duplicates.
 */
interface CountCollection extends Collection {
    /**
     * Get the number of times this object has been added.
     */
    int getCount(Object obj);
}
