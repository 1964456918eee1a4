/*
 * A scroll pane whose setBackground colours its viewport rather than the pane itself; only the
 * constructor taking a view applies the UIManager table background.
 */
package com.dorrenex.funk.xui.ui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.UIManager;

public class XUIScrollPane extends JScrollPane {
    public XUIScrollPane() {
        super();
    }

    public XUIScrollPane(Component view) {
        super(view);
        setBackground(UIManager.getColor("Table.background"));
    }

    public XUIScrollPane(Component view, int vsbPolicy, int hsbPolicy) {
        super(view, vsbPolicy, hsbPolicy);
    }

    public XUIScrollPane(int vsbPolicy, int hsbPolicy) {
        super(vsbPolicy, hsbPolicy);
    }

    public void setBackground(Color background) {
        getViewport().setBackground(background);
    }
}
