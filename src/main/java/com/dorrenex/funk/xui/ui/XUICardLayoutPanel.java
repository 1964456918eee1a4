package com.dorrenex.funk.xui.ui;

import java.awt.Component;

/**
 * An aggregating panel that shows one child at a time. A child added without a card name is known
 * by its component name.
 */
public class XUICardLayoutPanel extends XUIPanel {

    public XUICardLayoutPanel() {
        setLayout(new CardLayout());
    }

    public static class CardLayout extends java.awt.CardLayout {
        public void addLayoutComponent(Component comp, Object constraints) {
            if (!(constraints instanceof String)) {
                constraints = comp.getName();
            }
            super.addLayoutComponent(comp, constraints);
        }
    }
}
