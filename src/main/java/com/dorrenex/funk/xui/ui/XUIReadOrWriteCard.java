package com.dorrenex.funk.xui.ui;

import java.awt.Component;

public class XUIReadOrWriteCard extends XUICardLayoutPanel {
    private String card;

    public void setWriteable(boolean writable) {
        if(writable) card = "write";
        else card = "read";
        show(card);
    }

    public void masterAddImpl(Component c, Object o, int i) {
        super.masterAddImpl(c,o,i);
        // A component named after the current mode is shown as soon as it arrives. Until
        // setWriteable runs there is no mode, and setWriteable shows the card later.
        if(card != null && card.equals(c.getName())) show(card);
    }

    private void show(String card) {
        XUICardLayoutPanel.CardLayout cl = (XUICardLayoutPanel.CardLayout)getLayout();
        cl.show(this,card);
    }


}
