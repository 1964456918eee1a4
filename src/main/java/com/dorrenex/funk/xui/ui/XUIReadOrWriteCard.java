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
        // A component named after the current mode is shown as soon as it arrives. setWriteable
        // must run before any add, since card is null until then.
        if(card.equals(c.getName())) show(card);
    }

    private void show(String card) {
        XUICardLayoutPanel.CardLayout cl = (XUICardLayoutPanel.CardLayout)getLayout();
        cl.show(this,card);
    }


}
