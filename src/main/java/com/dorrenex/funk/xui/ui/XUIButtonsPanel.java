package com.dorrenex.funk.xui.ui;

import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.beandom.Bridge;
import com.dorrenex.funk.xui.beandom.Bridgeable;
import com.dorrenex.funk.xui.beandom.bridges.DOMToSwingBridge;

import java.awt.Component;

import org.w3c.dom.Element;

/**
 * Holds all the buttons and controls the state of each button
 */

public class XUIButtonsPanel extends XUIRowColumnPanel implements Bridgeable {

    //////////////////////////////////////////////////////////////////////
    // Instance Variables
    //////////////////////////////////////////////////////////////////////
    
    /**
     * Indicates if panel should get all buttons that 
     * normally appear for a frame.
     */
    private boolean allButtons = false; 
    
    private Component dialogParent;
    
    private Element model; 
    
    private Element element; 
    
    /** 
     * Indicates the name of the model
     */
    private String modelName;
    
    /**
     * Holds the save and reset buttons
     */
    private XUISaveResetButtons saveReset;
    
    /**
     * Holds the create/delete buttons
     */
    private XUIAddRemoveButtons addRemove;
    
    //////////////////////////////////////////////////////////////////////
    // Class Methods
    //////////////////////////////////////////////////////////////////////

    /**
     * Remembers the bridged DOM element and lays the panel out
     * in a single column.
     */
    public void setBridge(Bridge b) {

        // Precondition: the bridge must be non-null and must be a DOMToSwingBridge, or the cast
        // fails.
        UI.assertThat(b != null);        
        Element e = ((DOMToSwingBridge) b).getDOMElement();
        element = e;
        setColumns(1);
    }

    /** 
     * Sets the DOM element that XUIInputFields will get thier data from 
     *
     * @param DOM element
     */
    public void setModel(Element modelElement) { 
        
        model = modelElement;
        // The model must be non-null. Only button sets that already exist receive it, so create
        // them before calling this.
        modelName = model.getAttribute("name");
        if (addRemove != null)
            addRemove.setModel(model);
        if (saveReset != null)
            saveReset.setModel(model);
    }
    
    public Element getModel() {
        return model;
    }
    
    /**
     * Registers the add/ remove buttons
     */
    public void setAddRemove(boolean addRemove) {
        // The add/remove button set is added once, and only when the argument is true.
        if (addRemove && this.addRemove == null)
            addAddRemove();
    }
    
    private void addAddRemove() {
        addRemove = new XUIAddRemoveButtons();
        addRemove.setDialogParent(dialogParent);
        add(addRemove);
    }
    
    /**
     * Registers the save reast buttons
     */
    public void setSaveReset(boolean saveReset) {
        // The save/reset button set is added once, and only when the argument is true.
        if (saveReset && this.saveReset == null)
            addSaveReset();
    }
    
    private void addSaveReset() {
        saveReset = new XUISaveResetButtons();
        saveReset.setDialogParent(dialogParent);
        add(saveReset);
    }
    
    /**
     * Registers all buttons that normaly appear on a frame
     */
    public void setAllButtons(boolean allbuttons) {     
        // Passing false changes nothing, and the allButtons flag is set here but never cleared.
        if (allbuttons) {
            allButtons = true;
            addAddRemove();
            addSaveReset();
        }
    }
    
    /**
     * Returns true if this panel has all the saveReset and addRemove buttons
     */
    public boolean getAllButtons() {
        // Both getters return true, so this is always true whichever buttons exist.
        return (getSaveReset() && getAddRemove());
    } 
    
    /**
     * Always reports the save / reset buttons as present
     */
    public boolean getSaveReset() {
        return true;
    }

    /**
     * Always reports the add / remove buttons as present
     */
    public boolean getAddRemove() {
        return true;
    }
    
    public void enableOrDisableButtons() {
        // Only the save/reset buttons change state here.
        if (saveReset != null)
            saveReset.enableOrDisableButtons();
    }

    public void getModelElement() {
        // Uses the name from the last setModel call, so it is null before any model is set.
        getModelElement(modelName);
    }

    /**
     * Looks up the named model and fetches its data, ignoring
     * any failure
     */
    public void getModelElement(String metaName) {

          // The element comes from setBridge. A lookup failure propagates, but any failure while
          // fetching the data is swallowed.
          Element metamodel = XUI.lookupModel(element,metaName);
          try {
              XUI.getXUI(metamodel).getModelData(metamodel,null, true);

          } catch (Exception e) {
          }
   }

    /**
     * The component has been added to the container
     */
    protected void addImpl(Component comp, Object constraints, int index) {
        
        // Keep buttons pointer to buttons
        if (comp instanceof XUISaveResetButtons) {
            // A set is recorded, and given the current dialog parent, only while no set of its
            // kind is recorded yet. The setters assign the field before adding, so their sets skip
            // this branch.
            if (saveReset == null) {
                saveReset = (XUISaveResetButtons) comp;
                saveReset.setDialogParent(dialogParent);
            }
        } else if (comp instanceof XUIAddRemoveButtons) {
           if (addRemove == null) {
                addRemove = (XUIAddRemoveButtons) comp;
                addRemove.setDialogParent(dialogParent);
           }
        }
        
        // Before construction, components are added without the bounds check.
        if (!isConstructed()) {
            super.addImpl(comp, constraints, index);
            return;
        }
        checkBounds(index);
        super.addImpl(comp, constraints, index);
    }
    
    public void setDialogParent(Component component) {
        dialogParent = component;
    }

}
