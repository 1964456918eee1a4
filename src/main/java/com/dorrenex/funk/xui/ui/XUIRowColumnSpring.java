/*
 * A label carrying a write-once, non-negative springs count, which XUIRowColumnPanel passes to
 * StrutLayout when the label is added; reading it while unset fixes it at 0.
 */
package com.dorrenex.funk.xui.ui;

import javax.swing.JLabel;

public class XUIRowColumnSpring extends JLabel {
    private int springs = -1;
    public void setSprings(int i) {
        // springs never negative
        UI.setWriteOnceProperty(springs!=-1,i>=0);
        springs = i;
    }

    public int getSprings() {
        if(springs == -1) setSprings(0);
        return springs;
    }
}
