/*
 * Lays out a dialog as one column holding at most three children, placed by the order they are
 * added: the information area, then the content, then the button row. A separator goes before the
 * second and third child. Each child's border is built from panelBorder and componentBorder when
 * it is added, so those values must be set first. The default button is installed on the root pane
 * when the panel is shown.
 */
package com.dorrenex.funk.xui.ui;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;

public class XUIDialogLayout extends XUIRowColumnPanel {

	/**
	 * These three flags mark which slots are filled, tested in the order information, content,
	 * buttons.
	 */
	private boolean buttons = false;
	private boolean content = false;
	private boolean information = false;
	private int panelBorder;
	private int componentBorder;
	private JButton defaultButton;

	public XUIDialogLayout() {
		super();
		setColumns(1);
		setPanelBorder(10);
		setComponentBorder(5);
		setDefaultLength(2);
	}

	protected void addImpl(Component comp, Object constraints, int pos)
		throws UnsupportedOperationException {

		// First child has no top inset; with panelBorder 10 it gets EmptyBorder(0, 10, 10, 10).
		if (information == false) {
			information = true;
			//if component is first add it	
			//top of compound dialog
			EmptyBorder b =
				new EmptyBorder(0, panelBorder, panelBorder, panelBorder);
			((JComponent) comp).setBorder(b);

		} else if (content == false) {
			content = true;
			JSeparator sep = new JSeparator();
			// The separator takes the caller's constraints and is appended before the content, so
			// it sits between it and the information area.
			super.addImpl(sep, constraints, super.getAggregateComponentCount());
			//the second component added is the content component
			// middle of the compound dialog
			constraints = new XUISpringConstraints();
			((XUISpringConstraints) constraints).setSprings(3);

			// The caller's constraints are replaced with three springs here, against one for the
			// button row.
			EmptyBorder b =
				new EmptyBorder(
					componentBorder,
					panelBorder,
					componentBorder,
					panelBorder);
			((JComponent) comp).setBorder(b);
		} else if (buttons == false) {
			buttons = true;
			JSeparator sep = new JSeparator();
			super.addImpl(sep, constraints, super.getAggregateComponentCount());
			//the third component added is the buttons line at the bottom
			//bottom of the compound dialog
			constraints = new XUISpringConstraints();
			((XUISpringConstraints) constraints).setSprings(1);

			EmptyBorder b =
				new EmptyBorder(panelBorder, panelBorder, 0, panelBorder);
			((JComponent) comp).setBorder(b);
		} else {
			// A fourth child is rejected.
			String msg = "Can't add a child to XUIBorderLayoutPanel.";
			UnsupportedOperationException e =
				new UnsupportedOperationException(msg);
			throw e;
		}

		// Every child is appended at the end whatever pos was, so call order alone fixes its
		// place.
		super.addImpl(comp, constraints, super.getAggregateComponentCount());
	}

	public void setComponentBorder(int value) {
		componentBorder = value;
	}

	public void setPanelBorder(int value) {
		panelBorder = value;
		// Only top and bottom padding; side insets come from each child's border.
		setBorder(new EmptyBorder(panelBorder, 0, panelBorder, 0));
	}

	public int setComponentBorder() {
		return componentBorder;
	}

	public int setPanelBorder() {
		return panelBorder;
	}
	
	public void setVisible(boolean val){
		// Applied only when showing inside a root pane; a button set later waits for the next
		// setVisible(true).
		if((val) && (defaultButton != null) && (getRootPane() != null)){
			getRootPane().setDefaultButton(defaultButton);
		}
	
		super.setVisible(val);
	}
	
	public void setDefaultButton(JButton button){
		this.defaultButton = button;
	}
	
	public JButton setDefaultButton(){
		return defaultButton;
	}
	
}
