/*
 * Switches the panels shown in a frame and keeps the frame's current model in step. Before a
 * switch, checkIfModelModified asks whether to save the current model and either saves it or gets
 * its data again. switchPanels then loads the new panel's model and shows the panel.
 * initializePanel loads lazy parts and gives toolbar containers a toolbar registered with the
 * frame.
 */
package com.dorrenex.funk.xui.ui.listeners;

import com.dorrenex.funk.xui.ModelException;
import com.dorrenex.funk.xui.beandom.Bridge;
import com.dorrenex.funk.xui.ui.XUIDefaultFrame;
import com.dorrenex.funk.xui.ui.XUIDialogOptionPane;
import com.dorrenex.funk.xui.ui.XUILazyComponent;
import com.dorrenex.funk.xui.ui.XUILazyModels;
import com.dorrenex.funk.xui.ui.XUIModelComponent;
import com.dorrenex.funk.xui.ui.XUIToolBarContainer;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.JToolBar;

import org.w3c.dom.Element;

public class XUIPanelSwitcher {

    private XUIDefaultFrame frame;

    public XUIPanelSwitcher(XUIDefaultFrame frame) {
        this.frame = frame;
    }

    /**
     * Open a modal dialog asking the user
     * if the model should be saved
     */
    public int openDialog() {
        return XUIDialogOptionPane.createDialog(
                "Do you want to save changes?",
                3,
                1,
                frame.getTitle(),
                frame);
    }
    /**
     * call loadLazyComponent
     * initialize associated models
     */
    public Component initializePanel(String name, Component component) throws ModelException {
        if (component instanceof XUILazyModels) {
            XUILazyModels lazy = (XUILazyModels) component;
            lazy.loadLazyModels();
        }
        if (component instanceof XUILazyComponent) {
            XUILazyComponent lazy = (XUILazyComponent) component;
            // When a lazy component yields an element, the component returned is the object
            // bridged to that element; on null the original component is kept.
            Element element = lazy.loadLazyComponent();
            if (element != null) {
                Bridge bridge = Bridge.getBridge(element);
                component = (Component) bridge.getObject();
            }
        }
        JToolBar toolBar = null;
        if (component instanceof XUIToolBarContainer) {
            XUIToolBarContainer tbc = (XUIToolBarContainer) component;
            toolBar = tbc.getToolBar();
            // A container without a toolbar gets an empty one; the toolbar the frame returns is
            // what is set back on the container.
            if (toolBar == null) {
                toolBar = new JToolBar();
            }
            toolBar = frame.addToolBar(toolBar, name);
            tbc.setToolBar(toolBar);
        }
        return component;
    }
    /**
     * Check if the current model is modified
     * and ask the user whether it should be saved
     *
     * @return false if the user cancelled
     */
    public boolean checkIfModelModified() {
        Element model = frame.getCurrentModel();
        if (model != null && frame.isModified()) {
            int selectedValue = openDialog();
            if (selectedValue == JOptionPane.CANCEL_OPTION) {
                return false;
            }
            if (selectedValue == JOptionPane.YES_OPTION) {
                // Any answer other than CANCEL or YES gets the model data again instead of saving
                // it; the result of either call is not checked.
                frame.putModelData(model);
            } else {
                frame.getModelData(model);
            }
        }
        return true;
    }
    /**
     * switch the panels and initialize
     * the panel's models
     */
    public boolean switchPanels(String panelName, Component component) {
        // Components that are not model components are never shown here, yet the call reports
        // success.
        if (component instanceof XUIModelComponent) {
            XUIModelComponent modelComponent = (XUIModelComponent) component;
            Element model = modelComponent.getModel();
            // Refreshable components always reload their model; others reload only when it is
            // invalid. A failed load stops the switch, so the panel is not shown.
            if (model != null && (modelComponent.isRefreshable() ? !frame.getModelData(model) :
                    !frame.getModelDataIfInvalid(model))) {
                return false;
            }
            if (model != null) {
                // Lazy models are loaded only after the model data is in place, and only when the
                // component has a model.
                if (component instanceof XUILazyModels) {
                    try {
                        ((XUILazyModels) component).loadLazyModels();
                    } catch (ModelException ex) {
                        return false;
                    }
                }
            }
            // A null model still switches the panel and clears the frame's current model.
            frame.setCurrentModel(model);
            frame.show(panelName);
        }
        return true;
    }
}
