/*
 * Holds one component's placement settings for matthew.awt.StrutLayout: the connectors and
 * direction that attach it to a parent component, a length, springs and a size-group flag. Integer
 * settings start at NO_VALUE and keep it until set. setAttachment turns an attachment name into a
 * from-connector, a to-connector and a direction. Direction or springs can also be given as the
 * name of a StrutLayout constant, whose value is read by reflection.
 */
package com.dorrenex.funk.xui.ui;

import java.awt.Component;
import java.lang.reflect.Field;

import matthew.awt.StrutLayout;

public class XUIConstraint {
    public static final int NO_VALUE = -1;
    public static final int DEFAULT_LENGTH = -2; 

    private int length = NO_VALUE; 
    private int fromConnector = NO_VALUE; 
    private int toConnector = NO_VALUE;
    private int direction = NO_VALUE;  
    private int springs = NO_VALUE;
    private Component parent = null;
    private boolean sizeGroup = true; 
    
    /**
     * Names are matched ignoring case, so "east_mid" sets MID_RIGHT to MID_LEFT with direction
     * EAST. An unknown name changes nothing and leaves earlier or NO_VALUE settings in place; a
     * null argument throws NullPointerException.
     */
    public void setAttachment(String attachment) {
        // Validate and set the from and to connectors, using the
        // connector and direction values of matthew.awt.StrutLayout
        if (attachment.equalsIgnoreCase("SOUTH") || 
            attachment.equalsIgnoreCase("SOUTH_LEFT")) {
            // A bare compass name picks a default edge: SOUTH attaches bottom-left to top-left,
            // the same as SOUTH_LEFT.
            fromConnector = StrutLayout.BOTTOM_LEFT;
            toConnector = StrutLayout.TOP_LEFT;
            direction = StrutLayout.SOUTH;
        } else if (attachment.equalsIgnoreCase("SOUTH_RIGHT")) {
            fromConnector = StrutLayout.BOTTOM_RIGHT;
            toConnector = StrutLayout.TOP_RIGHT;
            direction = StrutLayout.SOUTH;
        } else if (attachment.equalsIgnoreCase("SOUTH_MID")) {
            fromConnector = StrutLayout.MID_BOTTOM;
            toConnector = StrutLayout.MID_TOP;
            direction = StrutLayout.SOUTH;
        } else if (attachment.equalsIgnoreCase("EAST") ||
                   attachment.equalsIgnoreCase("EAST_TOP")) {
            fromConnector = StrutLayout.TOP_RIGHT;
            toConnector = StrutLayout.TOP_LEFT;
            direction = StrutLayout.EAST;
        } else if (attachment.equalsIgnoreCase("EAST_MID")) {
            fromConnector = StrutLayout.MID_RIGHT;
            toConnector = StrutLayout.MID_LEFT;
            direction = StrutLayout.EAST;
        } else if (attachment.equalsIgnoreCase("WEST") ||
                   attachment.equalsIgnoreCase("WEST_TOP")) {
            fromConnector = StrutLayout.TOP_LEFT;
            toConnector = StrutLayout.TOP_RIGHT;
            direction = StrutLayout.WEST;
        } else if (attachment.equalsIgnoreCase("WEST_MID")) {
            fromConnector = StrutLayout.MID_LEFT;
            toConnector = StrutLayout.MID_RIGHT;
            direction = StrutLayout.WEST;
        } else if (attachment.equalsIgnoreCase("NORTH")) {
            // Only NORTH is accepted for the left edge; NORTH_LEFT matches no branch and changes
            // nothing.
            fromConnector = StrutLayout.TOP_LEFT;
            toConnector = StrutLayout.BOTTOM_LEFT;
            direction = StrutLayout.NORTH;
        } else if (attachment.equalsIgnoreCase("NORTH_RIGHT")) {
            fromConnector = StrutLayout.TOP_RIGHT;
            toConnector = StrutLayout.BOTTOM_RIGHT;
            direction = StrutLayout.NORTH;
        } else if (attachment.equalsIgnoreCase("NORTH_MID")) {
            fromConnector = StrutLayout.MID_TOP;
            toConnector = StrutLayout.MID_BOTTOM;
            direction = StrutLayout.NORTH;
        }
    }
    
    public String getAttachment() {
        return "";
    }
    
    public void setLength(int l) {
        length = l;
    }
    
    public int getLength() {
        return length;
    }
    
    public void setSprings(int springs) {
        this.springs = springs;
    }
    
    /**
     * The name must be a public static int field of StrutLayout. Otherwise getField returns -1,
     * which equals NO_VALUE.
     */
    public void setSprings(String springs) {
        this.springs =getField(springs);
    }
    
    public int getSprings() {
        return springs;
    }
    
    public void setParent(Component p) {
        parent = p;
    }
    
    public Component getParent() {
        return parent;
    }
    
    public void setFromConnector(int fromConnector) {
        this.fromConnector = fromConnector;
    }
    
    public int getFromConnector() {
        return fromConnector;
    }
    
    public void setToConnector(int toConnector) {
        this.toConnector = toConnector;
    }
    
    public int getToConnector() {
        return toConnector;
    }
    
    public void setDirection(int direction) {
        this.direction = direction;
    }
    
    public void setDirection(String direction) {
        this.direction = getField(direction);
    }
    
    public int getDirection() {
        return direction;
    }
    
    public void setSizeGroup(boolean sizeGroup) {
        this.sizeGroup = sizeGroup;
    }

    public boolean getSizeGroup() {
        return sizeGroup;
    }
    
    /**
     * Looks the name up among StrutLayout's public fields and reads its int value; for a static
     * field getInt ignores the object it is given, so the string passed there is not used. A
     * missing or inaccessible field prints its stack trace and returns -1, the same as NO_VALUE,
     * so setDirection("UP") leaves direction unset.
     */
    public int getField(String field) {
        try {
            
            // The class is loaded on first use and kept in the static field for later calls.
            Field strutField = (strutLayoutClass == null ? (strutLayoutClass=classForName("matthew.awt.StrutLayout")):strutLayoutClass).getField(field);
            return strutField.getInt(field);
        } catch (NoSuchFieldException nsfe) {
            nsfe.printStackTrace();
        } catch (IllegalAccessException iae) {
            iae.printStackTrace();
        }
        
        return -1;
    }
    
    static Class strutLayoutClass;
    /**
     * A missing class is rethrown as NoClassDefFoundError, which getField's catches do not handle,
     * so the error reaches the caller.
     */
    static Class classForName(String name) {
			try {
				return Class.forName(name);
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
		}


}
