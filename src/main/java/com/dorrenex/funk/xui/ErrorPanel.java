/*
 * Swing panel painted red, returned by bridges as their error object.
 */
package com.dorrenex.funk.xui;

import java.awt.Color;

import javax.swing.JPanel;

class ErrorPanel extends JPanel {

    ErrorPanel () {
        super();
        this.setBackground(Color.red);
    }
}
