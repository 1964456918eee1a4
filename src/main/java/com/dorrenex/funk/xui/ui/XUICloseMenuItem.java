package com.dorrenex.funk.xui.ui;

import com.dorrenex.funk.xui.beandom.Bridge;
import com.dorrenex.funk.xui.beandom.Bridgeable;
import com.dorrenex.funk.xui.beandom.bridges.DOMToSwingBridge;

import javax.swing.JMenuItem;

import org.w3c.dom.Element;
import org.w3c.dom.events.DocumentEvent;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.UIEvent;

/**
 * A menu item that dispatches a close event when activated.
 */
public class XUICloseMenuItem 
    extends JMenuItem
    implements Bridgeable {
    
    //////////////////////////////////////////////////////////////////////////
    // Instance Variables
    //////////////////////////////////////////////////////////////////////////
    
    /** 
     * A DOM element used to fire the event
     */
    private Element element = null;
    
    
    //////////////////////////////////////////////////////////////////////////
    // Class Methods
    //////////////////////////////////////////////////////////////////////////
    
    
    public XUICloseMenuItem() {
        super();
        // The label and mnemonic are fixed here.
        setText("Exit");
        setMnemonic('x');
    }
    
    /**
     * Each call registers a new listener, so calling it twice would dispatch two close events per
     * activation.
     */
    public void setBridge(Bridge b) {
        // Check preconditions
        UI.assertThat(b != null);

        // Get the DOM element for this dual
        element = ((DOMToSwingBridge) b).getDOMElement();
        // Add the DOM event listener
        EventTarget eventReceiver = (EventTarget) element;
        // Registered for the bubbling phase, not capture, so it reacts to DOMActivate reaching
        // this element.
        eventReceiver.addEventListener("DOMActivate",
                                        new CloseListener(),
                                        false);
    }

		//--Event Stuff----------------------------------------------------
		private class CloseListener	implements EventListener {
			/**
			 * Turns a DOMActivate on the element into a "close" UIEvent sent from the same
			 * element. The event bubbles and is cancelable, with a null view and detail 1.
			 */
			public void handleEvent(Event d) {
        // Create a UIEvent of type close
        DocumentEvent dEvent = (DocumentEvent) (element.getOwnerDocument() );
        // The owner document must implement DocumentEvent, and the created event must be a
        // UIEvent, or the casts fail.
        UIEvent uievent = (UIEvent)dEvent.createEvent("UIEvent");
        
        uievent.initUIEvent( "close", true, true, null, 1);
        
        EventTarget evtarget = (EventTarget)element;
        evtarget.dispatchEvent(uievent);
      }
    }
}
