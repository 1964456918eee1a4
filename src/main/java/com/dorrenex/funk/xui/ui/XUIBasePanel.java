/*
 * Hosts a bridged border-layout panel that binds to a named model and keeps an optional buttons
 * panel in step with it. setBridge, allowed once, looks up the model named by the element's model
 * attribute and listens for attribute changes on it. When a change to an attribute called modified
 * reaches the model, the listener asks the buttons panel to enable or disable its buttons.
 * masterAddImpl and masterRemove track that single buttons panel, handing it the model when it is
 * added.
 */
package com.dorrenex.funk.xui.ui;

import com.dorroto.logging.Level;
import com.dorrenex.funk.xui.ModelException;
import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.beandom.Bridge;
import com.dorrenex.funk.xui.beandom.Bridgeable;
import com.dorrenex.funk.xui.beandom.DOMBridge;
import com.dorrenex.funk.xui.beandom.bridges.DOMToSwingBridge;

import java.awt.BorderLayout;
import java.awt.Component;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;

public class XUIBasePanel extends XUIPanel implements Bridgeable,XUILazyComponent,XUILazyModels,XUIModelComponent {
    private DOMToSwingBridge bridge;
    private Element model;
    private boolean refreshable = false;
    private XUIButtonsPanel buttonsPanel;
    public XUIBasePanel() {
        super.setLayout(new BorderLayout());
    }
    public Bridge getBridge() {
        UI.assertThat(bridge != null);
        return bridge;
    }
    /**
     * A second call, or a null bridge, fails the assertion. An empty model attribute leaves model
     * unset and registers no listener.
     */
    public void setBridge(Bridge bridge) {
        UI.assertThat(this.bridge == null && bridge != null);
        this.bridge = (DOMToSwingBridge) bridge;        
        Element element = this.bridge.getDOMElement();
        String modelName = element.getAttribute("model");
        if (!modelName.equals("")) {
            model = XUI.lookupModel(element, modelName);
            addModelChangeListeners(model);
        }
    }
    /**
     * Both lazy loaders work through the bridge, so setBridge must have run first.
     */
    public void loadLazyModels() throws ModelException {
        XUILazyModelsLoader.loadLazyModels((DOMBridge) getBridge());
    }
    public Element loadLazyComponent() {
        return XUILazyComponentLoader.loadLazyComponent((DOMBridge) getBridge());
    }
    /**
     * Reacts to DOMAttrModified events; since that event bubbles, attribute changes on descendants
     * of the model also arrive here.
     */
    private class ModelChangeListener implements EventListener {
        private Element data;        
        public ModelChangeListener(Element data) {
            this.data = data;    
        }
        public void handleEvent(Event event) {
            try {
                MutationEvent mutationEvent = (MutationEvent) event;
                Node target = (Node)event.getTarget();        
                // Events for any other attribute name are ignored, as are all events while no
                // buttons panel is attached. A runtime error is reported and then rethrown.
                if (mutationEvent.getAttrName().equals("modified") && buttonsPanel != null) {
                    buttonsPanel.enableOrDisableButtons();
                }
            } catch (RuntimeException ex) {
                UI.printShouldNotReachHere(ex);
                throw ex;
            }            
        }
    }
    private void addModelChangeListeners(Element model) {
        // Only a model with a data child gets the listener, which is attached to the model element
        // itself in the bubbling phase.
        Element modelData = XUI.getChildElement(model, "data");
        if (modelData == null) {
            return;
        }
        ModelChangeListener listener =  new ModelChangeListener(model);
        ((EventTarget)model).addEventListener("DOMAttrModified", listener, false);
    }
    public void masterAddImpl( Component component, Object constraints, int insertion ) {
        // At most one buttons panel is allowed; adding a second logs a severe entry and throws
        // UnsupportedOperationException before the component is added.
        if( component instanceof XUIButtonsPanel ) {
            if( buttonsPanel != null ) {
                String msg = "Can't add more than one XUIButtonsPanel to an XUIDefaultPanel";
                UnsupportedOperationException e = new UnsupportedOperationException( msg );
                XUI.getXUI( getModel() ).lognThrow( Level.SEVERE, msg, null, getBridge().getDOMElement(), "ADD_FAILURE_LOG_INFO", e );
                throw e;
            }    
            buttonsPanel = (XUIButtonsPanel) component;
            buttonsPanel.setModel(this.model);
        }
        super.masterAddImpl( component, constraints, insertion );                
    }        
    /**
     * Removing the buttons panel clears the reference, so another one may be added later.
     */
    public void masterRemove( Component component ) {
        if( component instanceof XUIButtonsPanel ) {
            buttonsPanel = null;
        }
        super.masterRemove( component );                
    }    
    public Element getModel() {
        return this.model;
    }
    public void setModel(Element model) {
        this.model = model;
    }    
    public void setRefreshable(boolean refreshable) {
        this.refreshable = refreshable;
    }
    public boolean isRefreshable() {
        return this.refreshable;
    }
}
