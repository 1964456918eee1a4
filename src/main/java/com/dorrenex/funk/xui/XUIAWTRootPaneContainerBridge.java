/*
 * Routes all child additions, removals and index lookups to the root pane container's content pane
 * rather than to the container itself.
 */
package com.dorrenex.funk.xui;

import java.awt.Container;

import javax.swing.RootPaneContainer;

import org.w3c.dom.Element;

class XUIAWTRootPaneContainerBridge
        extends XUIAWTContainerBridge {

    XUIAWTRootPaneContainerBridge (Element element) {
        super(element);
    }

    Container getContainer () {
        return ((RootPaneContainer) this.container).getContentPane();
    }
}
