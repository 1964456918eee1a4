/*
 * A one-column panel stacking a Save and a Reset button above a spring label; both buttons start
 * disabled and enableOrDisableButtons flips them together. Save calls getData(false) at once,
 * while Reset asks for confirmation first and calls getData(true) only on a dialog result of 0.
 * The model and the dialog parent are read only when a button is clicked.
 */
package com.dorrenex.funk.xui.ui;

import com.dorrenex.funk.xui.XUI;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import org.w3c.dom.Element;

public final class XUISaveResetButtons extends XUIRowColumnPanel implements ActionListener {
    private Component dialogParent;
    private Element model;
    private JButton save = new JButton("Save");
    private JButton reset = new JButton("Reset");

    public XUISaveResetButtons() {
        // One column puts every child in column 0, so each strut runs south from the child before,
        // stacking Save, Reset and the spring.
        setColumns(1);
        save.setEnabled(false);
        reset.setEnabled(false);
        add(save);
        add(reset);
        XUIRowColumnSpring s = new XUIRowColumnSpring();
        s.setSprings(1);
        add(s);
        save.addActionListener(this);
        reset.addActionListener(this);
    }

    public Element getModel() {
        return model;
    }

    public void setModel(Element model) {
        this.model = model;
    }

    public void actionPerformed(ActionEvent e) {
        int selectedValue = 0;
        String actionCommand = e.getActionCommand();
        // A JButton's action command defaults to its label, so "Save" and "Reset" are matched
        // here, ignoring case.
        if(actionCommand.equalsIgnoreCase("reset")) {
            selectedValue = XUIDialogOptionPane.createDialog("Are you sure you want to reset?",
                3,0,"Confirm Dialog",dialogParent);
            if(selectedValue == 0) {
                getData(true);
            }
        }
        else if(actionCommand.equalsIgnoreCase("save")) {
            getData(false);
        }
    }

    /**
     * true goes through getModelData, used by reset; false goes through putModelData, used by
     * save. Any exception from lookup or transfer is printed to the console with
     * UI.printTodoErrors; XUI itself has already logged a failed transfer and told the frame.
     */
    public void getData(boolean get) {
        try {
            XUI xui=XUI.getXUI(model);
            if(get) xui.getModelData(model,null,true);
            else xui.putModelData(model,null,true);
        }
        catch(Exception e) {
            UI.printTodoErrors(e);
        }
    }

    public void enableOrDisableButtons() {
        // Save's state alone decides the toggle, so both buttons always end in the same state.
        if(save.isEnabled()) {
            save.setEnabled(false);
            reset.setEnabled(false);
        }
        else {
            save.setEnabled(true);
            reset.setEnabled(true);
        }
    }

    public void setDialogParent(Component dialogParent) {
        this.dialogParent = dialogParent;
    }
}
