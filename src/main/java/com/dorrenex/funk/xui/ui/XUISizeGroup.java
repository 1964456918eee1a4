/*
 * Holds a size group created from its own new StrutLayout and forwards mode-based adds and all
 * removes to it; subclasses supply the one-argument add.
 */
package com.dorrenex.funk.xui.ui;

import java.awt.Component;

import matthew.awt.StrutLayout;

/**
 * An abstract class to layout panels in this framework.
 * @see StrutLayout
 */
public abstract class XUISizeGroup {

    StrutLayout.SizeGroup sizeGroup;

    public XUISizeGroup() {
        StrutLayout layout = new StrutLayout();
        sizeGroup = layout.createSizeGroup();
    }

    abstract public void add( java.awt.Component component );

    public void add(java.awt.Component component, int mode) {
        sizeGroup.add( component, mode );
    }

    public void remove( java.awt.Component component ) {
        sizeGroup.remove( component );
    }
}
