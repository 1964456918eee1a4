/*
 * Shows the label Del but keeps the preferred size measured with the longer label Unsuppress.
 */
package com.dorrenex.funk.xui.ui;

import javax.swing.JButton;

public class DelSuppressButton extends JButton {

public DelSuppressButton() {
    super.setText("Unsuppress");
    super.setPreferredSize(super.getPreferredSize());
    super.setText("Del");
}

}
