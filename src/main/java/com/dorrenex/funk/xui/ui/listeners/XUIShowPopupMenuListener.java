package com.dorrenex.funk.xui.ui.listeners;

import com.dorroto.logging.Level;
import com.dorrenex.funk.xui.XUIPath;
import com.dorrenex.funk.xui.beandom.Bridge;

import java.awt.Component;

import javax.swing.JPopupMenu;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.MouseEvent;
import org.w3c.dom.events.UIEvent;

public class XUIShowPopupMenuListener extends XUIModelListener {
    private Node popupMenu;
    private String popupMenuXPath;
    
    public XUIShowPopupMenuListener(Element listenerData) {
        super(listenerData);
        popupMenuXPath = listenerData.getAttribute("popupMenu");
    }
    
    public void handleEvent(Event evt) {
        // check the target of the event prior to everything else
        if (!checkTarget(evt)) {
            setStopEvent(true);
            return;
        }
        
        // make sure that this is the popup menu event
        if ( !isClickAllowed(evt)) {
            setStopEvent( true );
            return;
        }
        
        // Base handling runs only after both filters, so rejected events never reach it.
        super.handleEvent(evt);
        
        if (isStopEvent())
            return;
        
        
        if (applyListener() && isPopupMenuExist() ) {
            final Element popupMenu = (Element) getPopupMenu();
            if (popupMenu == null)
                return;
            // getOrCreateBridge builds the Swing popup from the menu element the first time it is
            // needed.
            final JPopupMenu popup = (JPopupMenu) Bridge.getOrCreateBridge( popupMenu, getXUI() ).getObject();
            final Element target = getTarget();
            final Component origin = (Component)Bridge.getBridge( target ).getObject();
            // The popup opens at the event's client coordinates relative to the target's
            // component.
            popup.show( origin, ((MouseEvent)evt).getClientX(), ((MouseEvent)evt).getClientY() );
        }
    }
    
    /**
     * Return true if a popup menu xpath is configured for this listener.
     */
    public boolean isPopupMenuExist() {
        return !popupMenuXPath.equals("");
    }
    
    /**
     * Return the popup menu associated with this listener
     */
    
    public Node getPopupMenu() {
        // Only a found node is cached. A null result is looked up again on every call.
        if (popupMenu == null) {
            popupMenu = findPopupMenu(popupMenuXPath);
        }
        return popupMenu;
    }
    
    /**
     * Return the popup menu specified by the xpath expression
     */
    
    public Node getPopupMenu(String xpath) {
        // Unlike getPopupMenu(), this looks the node up again on each call and does not cache the
        // result.
        return findPopupMenu(xpath);
    }
    
    /**
     * Find the popup menu that is associated to this event
     *
     * @param xpath xpath expression to select the popupmenu
     */
    
    private Node findPopupMenu(String xpath) {
        Node popupMenu = null;
        boolean error = false;
        Exception exception = null;
        
        try {
            popupMenu = XUIPath.getNode(getTarget(), xpath);
            // A lookup that finds no node is logged like an exception, but with a null exception.
            error = popupMenu == null;
	    } catch (Exception e) {
            error = true;
            exception = e;
		}
        
        if (error) {
            getXUI().logn(Level.SEVERE, "Exception caught while selecting popup menu node",
				exception, getTarget(), "SELECT_NODE_FAILURE_LOG_INFO");
		}
        
        return popupMenu;
    }
    
    public boolean isClickAllowed(Event evt) {
        String eventType = evt.getType();
        
        if (eventType.equals("click") || eventType.equals("mouseup")) {
            if (((UIEvent) evt).getDetail() != 1)
                return false;
            // button 3; the button field carries the AWT modifiers, so other modifier keys may be held
            if ((((MouseEvent) evt).getButton() & 4) == 0) {
                return false;
            }
        }
        else
            return false;
        
        return true;
    }
}
