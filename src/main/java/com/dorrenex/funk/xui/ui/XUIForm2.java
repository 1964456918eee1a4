/*
 * Lays out components in a row/column panel with two columns by default, the label column 0 and
 * the component column 1. On each add, a JLabel in the label column is linked through setLabelFor
 * to the component in the component column of the same row. The link is made when the second of
 * the pair arrives, so the two columns may be in either order.
 */
package com.dorrenex.funk.xui.ui;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.UIManager;

public class XUIForm2
	extends XUIRowColumnPanel {

	private int labelColumn = -1;
	private int componentColumn = -1;
	private boolean labelFirst = true;

	public XUIForm2() {
		int fontSize = UIManager.getFont("Label.font").getSize();
		// The default length is the label font size plus a third of it, rounded up; a 12-point
		// font gives 12 + 4 = 16.
		setDefaultLength(fontSize + (int) Math.ceil(fontSize / 3.0));
	}

	public int getColumns() {
		// -1 marks the inherited columns field as unset, so the form falls back to two columns.
		if (columns == -1) {
			columns = 2;
			return columns;
		} else {
			return super.getColumns();
		}
	}

	public void setLabelColumn(int labelColumn) {
		// Both column setters pass to UI.setWriteOnceProperty whether the column is already set
		// and whether the new value is non-negative.
		UI.setWriteOnceProperty(this.labelColumn != -1, labelColumn >= 0);
		this.labelColumn = labelColumn;
	}

	public int getLabelColumn() {
		if (labelColumn == -1) {
			setLabelColumn(0);
		}
		return labelColumn;
	}

	public void setComponentColumn(int componentColumn) {
		UI.setWriteOnceProperty(this.componentColumn != -1, componentColumn >= 0);
		this.componentColumn = componentColumn;
	}

	public int getComponentColumn() {
		if (componentColumn == -1) {
			setComponentColumn(1);
		}
		return componentColumn;
	}

	protected void addImpl(Component component, Object constraints, int insertion) {

		// Link a label in the label column to the component in the
		// component column of the same row.

		int componentCount = getAggregateComponentCount();
		super.addImpl(component, constraints, insertion);
		getCol(getAggregateComponentCount());

		//
		// If in the same column, do nothing
		//
		if (getLabelColumn() == getComponentColumn()) {
			return;
		}

		//
		// Compute indices
		//
		int labelColumnComponentIndex = componentCount;
		int componentColumnComponentIndex = componentCount;

		if (labelColumn < componentColumn) {
			if (componentColumn != getCol(componentCount)) {
				return;
			}
			labelColumnComponentIndex = getIndex(getRow(componentCount), labelColumn);
		} else {
			if (labelColumn != getCol(componentCount)) {
				return;
			}
			componentColumnComponentIndex = getIndex(getRow(componentCount), componentColumn);
		}

		//
		// Get relevant components
		//
		Component labelColumnComponent = getAggregateComponent(labelColumnComponentIndex);
		Component componentColumnComponent = getAggregateComponent(componentColumnComponentIndex);

		if (labelColumnComponent instanceof JLabel && !(componentColumnComponent instanceof JLabel)) {
			((JLabel) labelColumnComponent).setLabelFor(componentColumnComponent);
		}
	}

	protected int getFromConnector() {
		if (getDirection() == 102) {
			return 3;
		} else {
			return super.getFromConnector();
		}
	}

	protected int getToConnector() {
		if (getDirection() == 102) {
			return 7;
		} else {
			return super.getToConnector();
		}
	}

	protected void createHeightSizeGroup(int row, int col, Component component) {}

}
