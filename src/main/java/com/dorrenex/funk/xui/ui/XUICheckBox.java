package com.dorrenex.funk.xui.ui;

import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.UIManager;

/**
 * A check box without margins that uses the label border.
 */
public class XUICheckBox extends JCheckBox {
    
    /**
     * Zero margins and the label border make the box take a label's border with no inner padding.
     */
    public XUICheckBox() {
        setMargin(new Insets(0,0,0,0));
        setBorder(UIManager.getBorder("Label.border"));
    }
}
