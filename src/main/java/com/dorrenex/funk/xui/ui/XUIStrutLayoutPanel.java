package com.dorrenex.funk.xui.ui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;

import matthew.awt.StrutLayout;

/**
 * Holds one constraint record for each component from firstStrutLayoutIndex on. The list position
 * is the component index minus firstStrutLayoutIndex, so components may only be appended or placed
 * before the first strut component.
 */
public class XUIStrutLayoutPanel extends XUIPanel {

	private StrutLayout strutLayout;

	// stores XUIStrutConstraints objects that hold information for StrutLayout
	private List constraints;

	/**
	 * Component index that corresponds
	 * to the first XUIStrutLayout component that's added.
	 */
	private int firstStrutLayoutIndex;

	private StrutLayout.SizeGroup buttonsSizeGroup = null;
	private StrutLayout.SizeGroup bordersSizeGroup = null;

	public XUIStrutLayoutPanel() {
		super();
		strutLayout = new StrutLayout();
		setLayout(strutLayout);
		buttonsSizeGroup = strutLayout.createSizeGroup();
		bordersSizeGroup = strutLayout.createSizeGroup();
	}

	public StrutLayout.SizeGroup createSizeGroup() {
		return strutLayout.createSizeGroup();
	}

	/**
	 * Sets the declared alignment of the layout manager.
	 *
	 * @param align the declared alignment of the layout.
	 */
	public void setAlignment(int align) {
		strutLayout.setAlignment(align);
	}

	/**
	 * Returns the declared alignment of the layout manager.
	 */
	public int getAlignment() {
		return strutLayout.getAlignment();
	}

	/**
	 * Determines whether there are XUIStrutConstraints objects
	 * in the list.
	 */
	private boolean hasConstraints() {
		// A null list means no strut component has been added yet. Removing the last one sets it
		// back to null, so the next add becomes the root again.
		return constraints != null;
	}

	/**
	 * Returns the index of the first StrutLayout component.
	 */
	private int getFirstConstraintIndex() {
		return firstStrutLayoutIndex;
	}

	/**
	 * Called when the first StrutLayout component is added.
	 */
	private void initializeConstraints(int index) {
		constraints = new ArrayList();
		firstStrutLayoutIndex = index;
	}

	/**
	 * Discards all stored constraints.
	 */
	private void removeAllConstraints() {
		constraints = null;
		firstStrutLayoutIndex = 0;
	}

	/*
	 * Returns the XUIStrutConstraints object that corresponds to the component
	 * at index.
	 */
	private XUIStrutConstraints getConstraints(int index) {
		// For example, with firstStrutLayoutIndex 2, component 5 is list entry 3.
		int i = index - firstStrutLayoutIndex;
		return (XUIStrutConstraints)constraints.get(i);
	}

	/**
	 * Stores the constraints for the component at insertion, or appends them
	 * when insertion is negative.
	 */
	private void addConstraints(int insertion, XUIStrutConstraints xsc) {
		// A negative insertion appends. The list must already exist through initializeConstraints.
		if (insertion >= 0) {
			constraints.add(insertion - firstStrutLayoutIndex, xsc);
		} else {
			constraints.add(xsc);
		}
	}

	/**
	 * Drops the constraints of the component at index; the last one
	 * clears the list.
	 */
	private void removeConstraints(int index) {
		// When one entry remains it is cleared whatever the index, and firstStrutLayoutIndex
		// resets to 0.
		if (constraints.size() == 1) {
			removeAllConstraints();
		} else {
			int i = index - firstStrutLayoutIndex;
			constraints.remove(i);
		}
	}

	/**
	 * Inside this class this nested type hides the package-level XUIStrutConstraints.
	 */
	static final class XUIStrutConstraints {
		StrutLayout.StrutConstraint strutConstraints;
		int springs;
		boolean sizeGroup;

		XUIStrutConstraints(StrutLayout.StrutConstraint strutConstraints, int springs, boolean sizeGroup) {
			this.strutConstraints = strutConstraints;
			this.springs = springs;
			this.sizeGroup = sizeGroup;
		}
	}

	/**
	 * Creates a StrutLayout StrutConstraint from XUIConstraints.
	 */
	protected XUIStrutConstraints createConstraints(Object constraints, int insertion) {
		// NO_VALUE leaves the StrutLayout springs untouched when the component is added.
		int springs = XUIConstraint.NO_VALUE;
		boolean sizeGroup = true;
		boolean isRootStrutLayoutComponent = !hasConstraints();
		int index = (insertion >= 0)? insertion: getAggregateComponentCount();
		Component parent;
		int length, fromConnector, toConnector, direction;
		// The first component has no parent and uses BOTTOM_LEFT, TOP_LEFT and direction 101, the
		// same as the SOUTH attachment.
		if (isRootStrutLayoutComponent) {
			initializeConstraints(index);
			parent = null;
			length = getDefaultStrutLength();
			fromConnector = StrutLayout.BOTTOM_LEFT;
			toConnector = StrutLayout.TOP_LEFT;
			direction = StrutLayout.SOUTH;
		} else {
			// Every later component takes its values from the component just before it and
			// attaches to that one. Without explicit settings, components therefore chain along
			// the same direction.
			XUIStrutConstraints xsc = getConstraints(index - 1);
			StrutLayout.StrutConstraint oldConstraints = xsc.strutConstraints;
			parent = getAggregateComponent(index - 1);
			// inherit the values of the previous component
			length = oldConstraints.length;
			fromConnector = oldConstraints.fromConnector;
			toConnector = oldConstraints.toConnector;
			direction = oldConstraints.direction;
		}
		if (constraints instanceof XUIConstraint) {
			XUIConstraint xuiConstraints = (XUIConstraint)constraints;
			// reuse any values that were set explictly
			if (xuiConstraints.getLength() == XUIConstraint.DEFAULT_LENGTH) {
				length = getDefaultStrutLength();
			} else if (xuiConstraints.getLength() != XUIConstraint.NO_VALUE) {
				length = xuiConstraints.getLength();
			}
			if (xuiConstraints.getDirection() != XUIConstraint.NO_VALUE) {
				direction = xuiConstraints.getDirection();
			}
			if (xuiConstraints.getToConnector() != XUIConstraint.NO_VALUE) {
				toConnector = xuiConstraints.getToConnector();
			}
			if (xuiConstraints.getFromConnector() != XUIConstraint.NO_VALUE) {
				fromConnector = xuiConstraints.getFromConnector();
			}
			if (xuiConstraints.getSprings() != XUIConstraint.NO_VALUE) {
				springs = xuiConstraints.getSprings();
			}
			if (xuiConstraints.getParent() != null) {
				parent = xuiConstraints.getParent();
			}
			if (xuiConstraints.getSizeGroup() == false) {
				sizeGroup = false;
			}
		}
		// Build the StrutConstraint from the resolved values
		StrutLayout.StrutConstraint newConstraints = new StrutLayout.StrutConstraint(parent, fromConnector, toConnector, direction, length);
		XUIStrutConstraints xsc = new XUIStrutConstraints(newConstraints, springs, sizeGroup);
		addConstraints(insertion, xsc);
		return xsc;
	}

	protected void addImpl(Component component, Object constraints, int insertion) {
		int componentCount = getAggregateComponentCount();

		// Only two cases are allowed: insertion before the first strut component, or insertion
		// equal to the count. A plain add passes -1, which is below any first index, and
		// createConstraints treats it as an append. Any other position throws.
		if ((insertion < getFirstConstraintIndex()) || (insertion == componentCount)) {
			boolean isRootStrutLayoutComponent = !hasConstraints();
			XUIStrutConstraints xsc = createConstraints(constraints, insertion);
			// the first component is added without a constraint
			constraints = isRootStrutLayoutComponent? null: xsc.strutConstraints;
			super.addImpl(component, constraints, insertion);
			int springs = xsc.springs;
			boolean sizeGroup = xsc.sizeGroup;
			// Buttons and borders join their shared group only when sizeGroup is true.
			if (component instanceof JButton && sizeGroup) {
				buttonsSizeGroup.add(component, StrutLayout.HORIZONTAL);
			} else if (component instanceof XUIBorder && sizeGroup) {
				bordersSizeGroup.add(component, StrutLayout.HORIZONTAL);
			}
			if (springs != -1) {
				strutLayout.setSprings(component, springs);
			}
		} else {
			String msg = "Can't add to the middle of XUIStrutLayoutPanel components";
			throw UI.todoErrors(msg);
		}
	}

	public void remove(Component component) {
		int index = getAggregateComponentIndex(component);
		// Constraints go first, while the index still points at this component.
		removeConstraints(index);
		super.remove(index);
	}

	public void remove(int index) {
		removeConstraints(index);
		super.remove(index);
	}

	public void removeAll() {
		removeAllConstraints();
		super.removeAll();
	}

	public void setSprings(Component component, int springs) {
		strutLayout.setSprings(component, springs);
	}

	public void setDefaultStrutLength(int length) {
		StrutLayout strutLayout = this.strutLayout;
		// The length is static on StrutLayout, so it applies to every panel.
		StrutLayout.setDefaultStrutLength(length);
	}

	public int getDefaultStrutLength() {
		StrutLayout strutLayout = this.strutLayout;
		return StrutLayout.getDefaultStrutLength();
	}

}   // END CLASS XUIStrutLayoutPanel.java
