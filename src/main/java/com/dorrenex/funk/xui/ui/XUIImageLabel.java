package com.dorrenex.funk.xui.ui;

import com.dorroto.logging.Level;
import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.beandom.Bridge;
import com.dorrenex.funk.xui.beandom.Bridgeable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.dnd.DragSource;
import java.awt.event.InputEvent;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MouseEvent;

/**
 * A label that will automagically change color when the mouse enters, exits, or
 * drags over it.  A mouse listener is automatically set to listen for these
 * events so implenting a handleEvent function in the owner will not work.
 * It simply needs to be added to the XML file at the appropriate level.
 * 
 * It uses the foreground color of the component as the not over color.
 * 
 * NOTE: For this class to work, the Bean must have been added to a Container 
 * which eventually has a Frame as a root.  Any implementations which are not
 * part of a Frame hierarchy will result in a NullPointerException being
 * thrown.
 */
public class XUIImageLabel
	extends JLabel
	implements Bridgeable
{
	/**
	 * root and cursor stay null until the first mouse event arrives.
	 */
	private Bridge bridge;
	private Color foreground;
	private Component root;
	private Cursor cursor;
	private String fileName;
	private boolean drag = false;
	
	public XUIImageLabel() {}
	/**
	 * Add a filename hint for the icon
	 */
	public XUIImageLabel(String file)
	{
		fileName = file;
	}

	/**
	 * The bridge must be non-null.
	 */
	public void setBridge(Bridge bridge)
	{
		UI.assertThat(bridge != null);

		this.bridge = bridge;

		/** Set reasonable defaults for the image label */
		setVerticalTextPosition(SwingConstants.BOTTOM);
		setHorizontalTextPosition(SwingConstants.CENTER);
		
		/** Store the xml foreground for later use */
		foreground = getForeground();
		
		// The foreground read above is what mouse-out restores. A null file name skips the lookup
		// and logs "Icon 'null' was not found".
		Element domElement = this.bridge.getDOMElement();
		
		// Resolve the icon through the class loader
		URL iconURL = (fileName == null) ? null : getClass().getClassLoader().getResource(fileName);
		if (iconURL == null)
		{
			XUI xui = XUI.getXUI(domElement);
			xui.logn(Level.INFO, "Icon '" + fileName + "' was not found", null, domElement, "BAD_ICON_PATH_LOG_INFO");
		}
			
		else 
			setIcon(new ImageIcon(iconURL));
			

		// The DOM element must implement EventTarget, or this cast throws ClassCastException.
		EventTarget target = (org.w3c.dom.events.EventTarget) domElement;
		
		/** Create a listener for mouse events */
		ImageListener imageListener = new ImageListener();
		
		/** Add the listener to this element */
		target.addEventListener("mouseover", imageListener, false);
		target.addEventListener("mouseout", imageListener, false);
		target.addEventListener("mousedrag", imageListener, false);
		target.addEventListener("mousemove", imageListener ,false);
		target.addEventListener("mouseup", imageListener, false);		
		target.addEventListener("mousemove", imageListener, false);		
	}

	/**
	 * Handles mouse events that we need to manage
	 */
	private class ImageListener
		implements EventListener
	{
		public void handleEvent(Event event)
		{
			// The window root is looked up on the first event rather than in setBridge. The saved
			// cursor is the default cursor, not the root's current one.
			if(XUIImageLabel.this.root == null)
			{
				XUIImageLabel.this.root = SwingUtilities.getRoot((Component) XUIImageLabel.this.bridge.getObject());
				XUIImageLabel.this.cursor = Cursor.getDefaultCursor();
			}
			
			String type = event.getType();
			if(type.equals("mouseover") && (((org.w3c.dom.events.MouseEvent)event).getButton() != InputEvent.BUTTON1_MASK))
			{
				XUIImageLabel.this.setMouseOverImage();
			}
			else if(type.equals("mouseout"))
			{
				// While a drag is in progress, leaving the label keeps the no-drop cursor.
				if(!XUIImageLabel.this.drag)
					setMouseNotOverImage();
			}
			else if(type.equals("mousedrag"))
			{
				setMouseDrag();
			}
			else if(type.equals("mouseup"))
			{
				int x = ((org.w3c.dom.events.MouseEvent)event).getClientX();
				int y = ((org.w3c.dom.events.MouseEvent)event).getClientY();
				Point p = new Point(x,y);
				if(XUIImageLabel.this.contains(p))
					setMouseOverImage();
				else
					setMouseNotOverImage();
			}
			else if (type.equals("mousemove"))
			{
				setMouseOverImage();
			}
		}
	}
	
	/** Changes the color of the foreground and changes the cursor */
	public void setMouseOverImage()
	{
		// These three methods dereference root, so calling them before any DOM event throws
		// NullPointerException.
		drag = false;
		setForeground(Color.blue);
		root.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}
		
	/** Sets the image label back to the .xml defined color and cursor */
	public void setMouseNotOverImage()
	{
		drag = false;
		setForeground(foreground);
		root.setCursor(cursor);
	}
	
	/**
	 * The no-drop cursor is set once; further drag events leave it unchanged.
	 */
	public void setMouseDrag()
	{
		
		// Check to see if the cursor isn't already a no drop
		if (root.getCursor().getType() != DragSource.DefaultLinkNoDrop.getType())
		{
			drag = true;
			setForeground(foreground);
			root.setCursor(DragSource.DefaultLinkNoDrop);
		}
	}
}
