/*
 * Lays out radio buttons in a strut-layout panel and keeps each radio button it adds or removes in
 * one ButtonGroup, so at most one is selected. The first button to join the group is clicked at
 * once, which fires its action listeners, such as a frame's panel switcher.
 */
package com.dorrenex.funk.xui.ui;

import java.awt.Component;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

public class XUIButtonGroupPanel extends XUIStrutLayoutPanel {
	private ButtonGroup group = new ButtonGroup();
	
	private void addToGroup(Component component) {
		if (group != null && component instanceof JRadioButton) {
			group.add((JRadioButton) component);
			//if this is the first button in the group, push it
			if(group.getButtonCount() == 1) {
				((JRadioButton) component).doClick();
			}
		}
	}
	
	private void removeFromGroup(Component component) {
		if (group != null && component instanceof JRadioButton) {
			group.remove((JRadioButton) component);
		}
	}
	
	public void masterAddImpl(Component component, Object constraints, int insertion) {
		addToGroup(component);
		super.masterAddImpl(component, constraints, insertion);
	} //end masterAddImpl
	
	public void masterRemove(Component removeComponent) {
		removeFromGroup(removeComponent);
		super.masterRemove(removeComponent);	
	} //end masterRemove
	
	public int getInitialStrutLength() {
		return 0;
	}
} //end class XUIButtonGroupPanel
