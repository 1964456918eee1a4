package com.dorrenex.funk.xui.ui;

import com.dorroto.logging.Level;
import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.beandom.Bridge;
import com.dorrenex.funk.xui.beandom.Bridgeable;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JComboBox;

import org.w3c.dom.Element;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * XUIComboBoxes should always be setupted with their bridge first, then
 * their model.
 */
public class XUIComboBox extends JComboBox implements Bridgeable, EventListener, KeyListener{

    /**
     * Indicates wether this combo box ordinarily does empty 
     * itself on disable. 
     */
    private boolean emptyWhenDisabled = false;

    /**
     * Indicates wether this combo box may be emptied on disable. 
     */
    private boolean writeable = true;
    
    /** The properties of the combo box */
    private Element properties;

    /**
     * The model backing this item
     */
    private javax.swing.ComboBoxModel model;
    
    //////////////////////////////////////////////////////////////////////////
    // Class Methods
    //////////////////////////////////////////////////////////////////////////
    public XUIComboBox(javax.swing.ComboBoxModel model) {
        super(model);
        this.model = model;
        addKeyListener(this);
    }
    
    /**
     * Must run before any selection is set, because setSelectedItem writes to properties.
     */
    public void setBridge(Bridge bridge) {
        // Check preconditions
        UI.assertThat(bridge != null);
        Element element = bridge.getDOMElement();
        properties = XUI.getChildElement(bridge.getDOMElement(),"properties");
        String mapping = element.getAttribute("mapping");
        // getAttribute gives an empty string when the attribute is absent, so an empty value means
        // no mapping.
        if (mapping != null && !mapping.equals("")) {
            Element ele = null;
            try {
                ele = XUI.getMapping(element, mapping);
            } catch (Exception ex) {
                // If the mapping lookup fails, it is logged and no mapping listener is registered.
                XUI.getXUI(element).logn(Level.SEVERE, "Exception caught while selecting node", ex, 
                                         element, "SELECT_NODE_FAILURE_LOG_INFO");
            } 
            if (ele != null) {
                EventTarget target = (EventTarget) ele;
                // A change to the mapped node clears the selection.
                target.addEventListener("XUIMappingChange", this, false);
            }
        }
    }

    public void setSelectedItem(String anItem) {

        // An item equal to the current one is skipped, but null always goes through, which clears
        // the selection.
        if (anItem!= null && anItem.equals (getSelectedItem()) ) {
            return;
        }

        super.setSelectedItem(anItem);
        model.setSelectedItem(anItem);
        // The selection is kept in three places: the combo box, its model and the properties
        // element.
        properties.setAttribute("SelectedItem", anItem);
        repaint();

    }
    public void setSelectedItem(Object anItem) {

        // Items must be Strings or null, or the cast throws ClassCastException.
        setSelectedItem((String)anItem);

    }
    
    
    /**
     * Empties the selection when disabled, if so configured
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The selection is cleared only when the box is showing, being disabled, set to empty when
        // disabled, and writeable.
        if (isShowing() && (enabled == false && isEmptyWhenDisabled() && writeable)) {
            setSelectedItem(null);
        }
    }
    
    /**
     * Used only in setEnabled()
     */
    public boolean isEmptyWhenDisabled() {
        return emptyWhenDisabled;
    }
    
    /**
     * Set if this combo box empties when the associated component disables
     * Is ignored (not used) if the field is not writeable.
     */
    public void setEmptyWhenDisabled(boolean e) {
        emptyWhenDisabled = e;
    }

    public void handleEvent(Event evt){
        if(evt.getType().equals("XUIMappingChange")){
            setSelectedItem(null);
        }
    }
    /**
     * Set if this combo box may be emptied when it is disabled
     */
    public void setWriteable(boolean write) {
        writeable = write;
    }

    public boolean getWriteable() {
        return writeable;
    }

    public void keyPressed(KeyEvent e){
        int key = e.getKeyCode();
        // Alt+Down on either keyboard toggles the popup, and the event is consumed so nothing else
        // handles it.
        if((key == (KeyEvent.VK_DOWN))||(key == (KeyEvent.VK_KP_DOWN))){
            if(e.isAltDown()){
               setPopupVisible(!isPopupVisible());
               e.consume();
            }
        }
    }
    public void keyReleased(KeyEvent e){
    }
    public void keyTyped(KeyEvent e){
    }

}
