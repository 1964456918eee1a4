package com.dorrenex.funk.xui.ui;

import java.awt.Component;
import java.lang.reflect.Field;

import matthew.awt.StrutLayout;

/*
* Use this class to specify constraints for components on a StrutLayoutPanel.
*/
public class XUIStrutConstraints extends XUISpringConstraints
		 implements XUIStrutConstants {


    /**
     * Used in StrutLayout to indicate that a particular <i>lengthValue</i> has not been given.
	 *
     */
    public static final int NO_VALUE = -1;

    /**
     * Specifes that the default length (fixed by StrutLayout) should be used.
	 *
     */
	 public static final int DEFAULT_LENGTH = -2;

	/**
	 * All four start as NO_VALUE, so a reader can tell fields that were never given from ones that
	 * were set.
	 */
	private int length = NO_VALUE;
	private int fromConnector = NO_VALUE;
	private int toConnector = NO_VALUE;
	private int direction = NO_VALUE;

	/**
	 * Components join a size group unless this is turned off.
	 */
	private boolean sizeGroup = true;

	/**
     * The component to attach to. If this value equals <code>null</code> the strutted
     * component is attached to its container instead.
     */
    private Component parent = null;

	// Directions are StrutLayout values: 100 north, 101 south, 102 east, 103 west
	public void setAttachment(final String attach) {
		// Names match case-insensitively, and each one sets both connectors and the direction
		// together. SOUTH pairs BOTTOM_LEFT (6) with TOP_LEFT (0) in direction 101, the same
		// values the panel gives its first component. An unknown name leaves all three fields
		// unchanged, and a null name throws NullPointerException.
		if (attach.equalsIgnoreCase("SOUTH")||attach.equalsIgnoreCase("SOUTH_LEFT")) {
			fromConnector = BOTTOM_LEFT;
			toConnector = TOP_LEFT;
			direction = StrutLayout.SOUTH;
		} else if (attach.equalsIgnoreCase("SOUTH_RIGHT")) {
			fromConnector = BOTTOM_RIGHT;
			toConnector = TOP_RIGHT;
			direction = StrutLayout.SOUTH;
		} else if (attach.equalsIgnoreCase("SOUTH_MID")) {
			fromConnector = MID_BOTTOM;
			toConnector = MID_TOP;
			direction = StrutLayout.SOUTH;
		} else if (attach.equalsIgnoreCase("EAST")||attach.equalsIgnoreCase("EAST_TOP")) {
			fromConnector = TOP_RIGHT;
			toConnector = TOP_LEFT;
			direction = StrutLayout.EAST;
		} else if (attach.equalsIgnoreCase("EAST_MID")) {
			fromConnector = MID_RIGHT;
			toConnector = MID_LEFT;
			direction = StrutLayout.EAST;
		} else if (attach.equalsIgnoreCase("WEST")||attach.equalsIgnoreCase("WEST_TOP")) {
			fromConnector = TOP_LEFT;
			toConnector = TOP_RIGHT;
			direction = StrutLayout.WEST;
		} else if (attach.equalsIgnoreCase("WEST_MID")) {
			fromConnector = MID_LEFT;
			toConnector = MID_RIGHT;
			direction = StrutLayout.WEST;

		} else if (attach.equalsIgnoreCase("NORTH")) {
			fromConnector = TOP_LEFT;
			toConnector = BOTTOM_LEFT;
			direction = StrutLayout.NORTH;
		} else if (attach.equalsIgnoreCase("NORTH_RIGHT")) {
			fromConnector = TOP_RIGHT;
			toConnector = BOTTOM_RIGHT;
			direction = StrutLayout.NORTH;
		} else if (attach.equalsIgnoreCase("NORTH_MID")) {
			fromConnector = MID_TOP;
			toConnector = MID_BOTTOM;
			direction = StrutLayout.NORTH;

		}
	}

	// Not implemented; always returns an empty string.
	public String getAttachment() {
		return "";
	}

	/**
	 * Specifies <i>length</i> to use as the component's length in physical
	 * units (not bits). If <i>length</i> == <code>DEFAULT_LENGTH</code> the default length,
	 * ( fixed by <code>StrutLayout</code> ) is used. If
	 * <i>length</i> == <code>NO_VALUE</code> no length is specified.
    */
	public void setLength(int length) { this.length = length; }
	public int getLength() { return length; }

	/**
	 * Specifies the component that will be connected
	 * to the given <i>fromConnector</i> indicated by <i>direction</i>. If
	 * <i>parent</i> = <code>null</code> then the nearest component that
     * is a child of the Strut layout will be used instead.
     */
	public void setParent(Component parent) { this.parent = parent; }
	public Component getParent() { return parent; }


	/**
	 * Specifies the connector this component will be attached to
	 * with the given <i>toConnector</i> indicated by <i>direction</i>. The
	 * possible values of <i>fromConnector</i> and <i>toConnector</i> are
	 * defined by <code>{@link XUIStrutConstants}.java</code>.
     */
	public void setFromConnector(int fromConnector) { this.fromConnector = fromConnector; }
	public int getFromConnector() { return fromConnector; }

	/**
	 * Specifies the connector of <i>parent</i> that this componenent will be attached
	 * to with the given <i>fromConnector</i> indicated by <i>direction</i>. The
	 * possible values of <i>fromConnector</i> and <i>toConnector</i> are
	 * defined by <code>{@link XUIStrutConstants}.java</code>.
	 */
	public void setToConnector(int toConnector) { this.toConnector = toConnector; }
	public int getToConnector() { return toConnector; }

	/** Specifies which <i>direction</i> to use for the given <i>fromConnector</i>
	 * and <i>toConnector</i>. Legal values are
	 * {@link matthew.awt.StrutLayout#SOUTH}, {@link matthew.awt.StrutLayout#EAST},
	 * {@link matthew.awt.StrutLayout#WEST}, and
	 * {@link matthew.awt.StrutLayout#NORTH}.
	 */
	public void setDirection(int direction) { this.direction = direction; }
	// Resolves the direction by the name of a StrutLayout field
	public void setDirection(String direction) {

		// An unknown field name comes back as -1, which equals NO_VALUE, so the direction then
		// reads as unset.
		this.direction = getField(direction);
	}
	public int getDirection() { return direction; }

	public void setSizeGroup(boolean sizeGroup) { this.sizeGroup = sizeGroup; }
	public boolean getSizeGroup() { return sizeGroup; }

	private static Class strutLayoutClass = null;
	/**
	 * The StrutLayout class is looked up once and cached in a static field. A missing or
	 * inaccessible field prints a stack trace and returns -1. A missing class throws
	 * NoClassDefFoundError from classForName.
	 */
	public int getField(String fieldName){
   			int value = -1;
	try {
        // Reads the named public static int field of StrutLayout by reflection
        strutLayoutClass = (strutLayoutClass != null)? strutLayoutClass: classForName("matthew.awt.StrutLayout");
        Field fld = strutLayoutClass.getField(fieldName);
        value = fld.getInt(fieldName);

    } catch (NoSuchFieldException e) {
    	e.printStackTrace();
    } catch (IllegalAccessException e) {
		e.printStackTrace();
    }
	return value;
	}

	/**
	 * Turns the checked ClassNotFoundException into an unchecked error, so callers need no throws
	 * clause.
	 */
	static Class classForName(String s) {
		try {
            return Class.forName(s);
		} catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}

}   // END CLASS XUIStrutConstraints.java
