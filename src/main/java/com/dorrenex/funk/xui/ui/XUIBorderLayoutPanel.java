/*
 * Lays out a model-bound panel in a border layout whose regions, once construction ends, are
 * filled only through the five edge setters. Each setter opens a permit that addImpl consumes on
 * the next add. A tool bar reference can also be stored and read back.
 */
package com.dorrenex.funk.xui.ui;

import com.dorroto.logging.Level;
import com.dorrenex.funk.xui.XUI;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JToolBar;

public class XUIBorderLayoutPanel extends XUIBasePanel implements XUIToolBarContainer {
    private boolean allowAdd = false;
    private JToolBar toolBar;
    public XUIBorderLayoutPanel() {
        setLayout(new BorderLayout());
    }
    public void setEast(Component component) {
        allowAdd = true;
        add(component, BorderLayout.EAST);
    }
    public void setWest(Component component) {
        allowAdd = true;
        add(component, BorderLayout.WEST);
    }
    public void setSouth(Component component) {
        allowAdd = true;
        add(component, BorderLayout.SOUTH);
    }
    public void setNorth(Component component) {
        allowAdd = true;
        add(component, BorderLayout.NORTH);
    }
    public void setCenter(Component component) {
        allowAdd = true;
        add(component, BorderLayout.CENTER);
    }
    protected void addImpl( Component component, Object constraints, int insertion ) throws UnsupportedOperationException {
        if( !isConstructed() ) {
            super.addImpl( component, constraints, insertion );
        } else {
            // An add without a permit is logged as severe through the model's XUI with the bridged
            // element, then thrown as UnsupportedOperationException, so the bridge must be set by
            // then.
            if( !allowAdd ) {
                String msg = "Can't add a child to XUIBorderLayoutPanel.";
                UnsupportedOperationException e = new UnsupportedOperationException( msg );
                XUI.getXUI( getModel() ).lognThrow( Level.SEVERE, msg, null, getBridge().getDOMElement(), "ADD_FAILURE_LOG_INFO", e );
                throw e;
            }
            // The permit lasts for one add: clearing it here makes the next add outside a setter
            // fail.
            super.addImpl( component, constraints, insertion );
            allowAdd = false;
        }
    }
    public void setToolBar(JToolBar toolBar) {
        this.toolBar = toolBar;
    }
    public JToolBar getToolBar() {
        return toolBar;
    }
}
