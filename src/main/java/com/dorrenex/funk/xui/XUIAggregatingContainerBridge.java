/*
 * Overrides only child lookup: indexOf searches the aggregating container's aggregate components
 * by identity, while adding and removing still use the inherited Container calls.
 */
package com.dorrenex.funk.xui;

import com.dorrenex.funk.xui.ui.XUIAggregatingContainer;

import java.awt.Component;

import org.w3c.dom.Element;

class XUIAggregatingContainerBridge extends XUIAWTContainerBridge {

    XUIAggregatingContainerBridge (Element element) {
        super(element);
    }

    int indexOf (XUIObjectBridge child) {
        // Fails with ClassCastException unless the wrapped object is an XUIAggregatingContainer.
        XUIAggregatingContainer container = (XUIAggregatingContainer) this.container;
        Component component = child.getAWTComponent();
        int n = container.getAggregateComponentCount();
        for (int i = 0; i < n; i++) {
            if (component == container.getAggregateComponent(i)) {
                return i;
            }
        }
        return -1;
    }
}
