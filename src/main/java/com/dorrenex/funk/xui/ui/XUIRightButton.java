/*
 * An arrow button that always points east, to the right.
 */
package com.dorrenex.funk.xui.ui;

import javax.swing.plaf.basic.BasicArrowButton;

public class XUIRightButton extends BasicArrowButton {
    public XUIRightButton() {
        super(BasicArrowButton.EAST);
    }
}
