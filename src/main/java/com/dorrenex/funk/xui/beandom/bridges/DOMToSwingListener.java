/*
 * Relays AWT and Swing events from a bridged component into its DOM element as DOM UI, mouse and
 * key events. It also copies changed widget values such as Text, SelectedItem, SelectedIndex and
 * Selected back to DOM properties through the bridge. Each event is built from the element's owner
 * document and dispatched while the XUI's handler is pushed, so the element's listeners run with
 * that handler current. Some callbacks first return early when the XUI is not active. The bridge
 * must be set before any callback arrives, since nearly every callback dereferences it.
 */
package com.dorrenex.funk.xui.beandom.bridges;

import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.beandom.DOMPropertyDescriptor;
import com.dorrenex.funk.xui.ui.XUIDialog;
import com.dorrenex.funk.xui.ui.XUIDialogOptionPane;
import com.dorrenex.funk.xui.ui.XUIScrollPaneList;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.w3c.dom.Element;
import org.w3c.dom.events.DocumentEvent;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.UIEvent;

public class DOMToSwingListener implements
    ActionListener,
    CaretListener,
    ComponentListener,
    ContainerListener,
    DocumentListener,
    FocusListener,
    ItemListener,
    KeyListener,
    ListSelectionListener,
    MouseListener,
    MouseMotionListener,
    WindowListener
{
  private DOMToSwingBridge bridge = null;

  public DOMToSwingBridge getBridge() { return bridge; }
  void setBridge( DOMToSwingBridge pBridge ) { bridge = pBridge; }

  public static void printDebug( String s ) { }

  private boolean XUIIsActive()
  {
    return getBridge().getXUI().isActive();
  }

  /**
   * The handler is popped in finally, so the handler stack stays balanced even when a DOM listener
   * throws during dispatch.
   */
  private void dispatchDOMEvent( Element pEl, Event pEvent )
  {
    XUI xui = bridge.getXUI();
    XUI.pushHandler( xui.getHandler() );
    try
    {
      ( ( EventTarget )pEl ).dispatchEvent( pEvent );
    }
    finally
    {
      xui.popHandler();
    }
  }

  // ActionListener

  public void actionPerformed( ActionEvent e )
  {
    // Events that arrive while the XUI is inactive are dropped without copying properties or
    // firing DOM events.
    if( !XUIIsActive() ) { return; }
    printDebug( "event: " + e );

    // get the event source
    Object source = e.getSource();

    // for combo boxes, copy the bridge's "SelectedItem" value back to the
    // corresponding DOM property.
    if( source instanceof JComboBox )
    {
      // Only combo boxes copy a property here; every action source still gets the bubbling
      // DOMActivate below.
      getBridge().copyObjectPropertyToDOM( "SelectedItem" );
    }
    else if( ( source instanceof JCheckBox )
             || ( source instanceof JRadioButton ) )
    {
    }
    else if( source instanceof JButton ) { }
    else if( source instanceof JTextField )
    {
    }

    // fire DOMActivate ui event
    initUIEvent( "DOMActivate", true );
  }

  // ComponentListener

  public void componentHidden( ComponentEvent e )
  {
    initUIEvent( "hidden", true );
  }

  // copy the component's current geometry to the DOM properties that exist
  public void updateComponentBounds( ComponentEvent e )
  {
    // Each of Width, Height, Location, Size and Bounds is copied only if the bridge has a
    // descriptor for it. For example, a component with only Width declared copies just its width,
    // boxed as an Integer.
    Component component = e.getComponent();
    DOMToSwingBridge bridge = getBridge();
    DOMPropertyDescriptor descriptor;

    descriptor = bridge.getDOMPropertyDescriptor( "Width" );
    if( descriptor != null )
    {
      descriptor.copyToDOM( new Integer( component.getWidth() ) );
    }

    descriptor = bridge.getDOMPropertyDescriptor( "Height" );
    if( descriptor != null )
    {
      descriptor.copyToDOM( new Integer( component.getHeight() ) );
    }

    descriptor = bridge.getDOMPropertyDescriptor( "Location" );
    if( descriptor != null )
    {
      descriptor.copyToDOM( component.getLocation() );
    }

    descriptor = bridge.getDOMPropertyDescriptor( "Size" );
    if( descriptor != null )
    {
      descriptor.copyToDOM( component.getSize() );
    }

    descriptor = bridge.getDOMPropertyDescriptor( "Bounds" );
    if( descriptor != null )
    {
      descriptor.copyToDOM( component.getBounds() );
    }
  }

  public void componentMoved( ComponentEvent pEvent )
  {
    if( !XUIIsActive() ) { return; }
    updateComponentBounds( pEvent );
    printDebug( "event: " + pEvent );
  }

  public void componentShown( ComponentEvent e )
  {
    printDebug( "event: " );
  }

  public void componentResized( ComponentEvent e )
  {
    if( !XUIIsActive() ) { return; }
    updateComponentBounds( e );
    printDebug( "event: " + e );
  }

  // ContainerListener

  public void componentAdded( ContainerEvent pEvent )
  {
    if( !XUIIsActive() ) { return; }

    Component comp = ( Component )pEvent.getSource();
    // The source container is re-laid-out unless it is an XUI dialog or dialog option pane.
    // invalidate() is called before validate() so that the layout is actually recomputed.
    if( !( comp instanceof XUIDialogOptionPane )
        && !( comp instanceof XUIDialog ) )
    {
      printDebug( "event: " + pEvent );
      comp.invalidate();
      comp.validate();
    }
  }

  public void componentRemoved( ContainerEvent pEvent )
  {
    if( !XUIIsActive() ) { return; }

    Component comp = ( Component )pEvent.getSource();
    if( !( comp instanceof XUIDialogOptionPane )
        && !( comp instanceof XUIDialog ) )
    {
      printDebug( "event: " + pEvent );
      comp.invalidate();
      comp.validate();
    }
  }

  // DocumentListener
  public void changedUpdate( javax.swing.event.DocumentEvent e )
  {
    printDebug( "event: " + e );
  }
  public void insertUpdate( javax.swing.event.DocumentEvent e )
  {
    // Text is copied both on insertions and removals, so the DOM Text property follows every
    // document edit.
    if( getBridge() != null ) { getBridge().copyObjectPropertyToDOM( "Text" );}
    printDebug( "event: " + e );
  }
  public void removeUpdate( javax.swing.event.DocumentEvent e )
  {
    getBridge().copyObjectPropertyToDOM( "Text" );
    printDebug( "event: " + e );
  }

  // ListSelectionListener

  public void valueChanged( ListSelectionEvent e )
  {
    printDebug( "event: " + e );

    // get the event source
    Object source = e.getSource();

    // copy the bridge's value of the appropriate property ("SelectedIndex"
    // or "SelectedRow", depending on the widget) back to the corresponding
    // DOM property.
    if( ( source instanceof JList )
        || ( source instanceof XUIScrollPaneList )
      )
    {
      // For lists the bridge reads SelectedIndex, and for a bare selection model it reads
      // SelectedRow. Other sources copy nothing but still fire DOMActivate.
      getBridge().copyObjectPropertyToDOM( "SelectedIndex" );
    }
    else if( source instanceof DefaultListSelectionModel )
    {
      getBridge().copyObjectPropertyToDOM( "SelectedRow" );
    }

    // fire DOMActivate ui event
    initUIEvent( "DOMActivate", false );
  }

  // init a UI "swing" event
  public void initUIEvent( String pEventName, boolean pBubbles )
  {
    Element el = getBridge().getDOMElement();
    // The owner document is cast to the DOM Events DocumentEvent to act as the event factory.
    DocumentEvent domEvent = ( DocumentEvent )el.getOwnerDocument();
    UIEvent event = ( UIEvent )domEvent.createEvent( "UIEvent" );

    // The event is cancelable, has no view, and its detail is 1.
    event.initUIEvent( pEventName, pBubbles, true, null, 1 );
    dispatchDOMEvent( el, event );
  }

  // FocusListener
  public void focusGained( FocusEvent e )
  {
    initUIEvent( "DOMFocusIn", true );
  }

  public void focusLost( FocusEvent e )
  {
    initUIEvent( "DOMFocusOut", true );
  }

  // WindowListener
  public void windowActivated( WindowEvent e )
  {
    printDebug( "event: " + e );
  }

  public void windowClosed( WindowEvent e )
  {
    // Only window sources update the XUI's set of visible windows, keyed by this bridge's DOM
    // element.
    if( e.getComponent() instanceof Window )
    {
      Element el = getBridge().getDOMElement();
      XUI xui = getBridge().getXUI();
      xui.removeVisibleWindow( el );
    }
    printDebug( "event: " + e );
  }
  public void windowClosing( WindowEvent e )
  {
    // A window close request is reported as a bubbling "close" DOM event; windowClosed then
    // removes the element from the visible windows.
    initUIEvent( "close", true );
  }
  public void windowDeactivated( WindowEvent e )
  {
    printDebug( "event: " + e );
  }
  public void windowDeiconified( WindowEvent e )
  {
    printDebug( "event: " + e );
  }
  public void windowIconified( WindowEvent e )
  {
    printDebug( "event: " + e );
  }
  public void windowOpened( WindowEvent e )
  {
    if( e.getComponent() instanceof Window )
    {
      Element el = getBridge().getDOMElement();
      XUI xui = getBridge().getXUI();
      // The element is registered as visible before "open" fires, so listeners on "open" already
      // see it in the XUI's visible windows.
      xui.addVisibleWindow( el );
    }
    initUIEvent( "open", true );
  }

  // MouseListener
  public void mouseClicked( MouseEvent e )
  {
    initMouseEvent( e, "click" );
  }

  public void mouseEntered( MouseEvent e )
  {
    initMouseEvent( e, "mouseover" );
  }

  public void mouseExited( MouseEvent e )
  {
    initMouseEvent( e, "mouseout" );
  }

  public void mousePressed( MouseEvent e )
  {
    initMouseEvent( e, "mousedown" );
  }

  public void initMouseEvent( MouseEvent pEvent, String pEventName )
  {
    Element el = getBridge().getDOMElement();
    pEvent.getSource();
    DocumentEvent domEvent = ( DocumentEvent )el.getOwnerDocument();
    org.w3c.dom.events.MouseEvent event =
      ( org.w3c.dom.events.MouseEvent )domEvent.createEvent( "MouseEvent" );

    // The screen coordinates are taken from the component's position within its parent, while the
    // client coordinates are the event point relative to the component. For example, a click at
    // (5, 7) on a component placed at (100, 40) yields screen (100, 40) and client (5, 7). The
    // related target is the element itself.
    event.initMouseEvent(
      pEventName
      , true
      , true
      , null
      , pEvent.getClickCount()
      , pEvent.getComponent().getX()
      , pEvent.getComponent().getY()
      , pEvent.getX()
      , pEvent.getY()
      , pEvent.isControlDown()
      , pEvent.isAltDown()
      , pEvent.isShiftDown()
      , pEvent.isMetaDown()
      , ( short )pEvent.getModifiers()
      , ( EventTarget )el
    );

    dispatchDOMEvent( el, event );
  }

  public void mouseReleased( MouseEvent e )
  {
    initMouseEvent( e, "mouseup" );
  }

  // MouseMotionListener
  public void mouseDragged( MouseEvent e )
  {
    initMouseEvent( e, "mousedrag" );
  }
  public void mouseMoved( MouseEvent e )
  {
    initMouseEvent( e, "mousemove" );
  }

  // CaretListener
  public void caretUpdate( CaretEvent e )
  {
  }

  // ItemListener
  public void itemStateChanged( ItemEvent e )
  {
    // get the event source
    Object source = e.getSource();

    //  check to see if one of the toggle buttons changed state
    if( ( source instanceof JRadioButton )
        || ( source instanceof JCheckBox ) )
    {
      getBridge().copyObjectPropertyToDOM( "Selected" );
    }
  }

  // KeyListener
  public void keyReleased( KeyEvent e )
  {
    initKeyEvent( e, "keyup" );
  }

  public void keyPressed( KeyEvent e )
  {
    initKeyEvent( e, "keydown" );
  }

  public void initKeyEvent( KeyEvent pEvent, String pEventName )
  {
    Element el = getBridge().getDOMElement();
    pEvent.getSource();
    DocumentEvent domEvent = ( DocumentEvent )el.getOwnerDocument();
    com.dorrenex.funk.KeyEvent event =
      ( com.dorrenex.funk.KeyEvent )domEvent.createEvent( "KeyEvent" );

    // The key character is passed as a one-character string alongside the AWT key code, modifiers
    // and action-key flag.
    event.initKeyEvent(
      pEventName
      , true
      , true
      , null
      , ( short )0
      , String.valueOf( pEvent.getKeyChar() )
      , pEvent.getKeyCode()
      , pEvent.getModifiers()
      , pEvent.isActionKey()
      , false
    );

    dispatchDOMEvent( el, event );
    printDebug( "event: " + pEvent );
  }

  public void keyTyped( KeyEvent e )
  {
    // get the event source
    Object source = e.getSource();

    // copy the changed keystroke data back into the DOM element.
    if ( source instanceof JTextField )
    {
      // For text fields, the current Text value is read through its descriptor's getter and
      // written to the DOM. Any failure, including a missing descriptor, is silently ignored.
      DOMPropertyDescriptor descriptor =
        getBridge().getDOMPropertyDescriptor( "Text" );
      try
      {
        Object object = descriptor.getObjectProperty();
        descriptor.copyToDOM( object );
      }
      catch( Exception ex ) {}
    }
  }
}
