/*
 * Makes a JFrame whose add and remove calls go through a ContainerAggregator, which calls back
 * masterAddImpl to place children in the content pane. Queries for components by index, position
 * or count are answered by the aggregator rather than by the frame's own child list.
 */
package com.dorrenex.funk.xui.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;

import javax.swing.JFrame;

public class XUIFrame
	extends JFrame
	implements XUIAggregatingContainer {

	private ContainerAggregator aggregator;

	public XUIFrame() {
        aggregator = new ContainerAggregator(this);
	}

    public void masterAddImpl(Component component, Object constraints, int insertion) {
        // Children land in the content pane, not in the frame itself.
        UI.delegateAddImpl(getContentPane(), component, constraints, insertion);
    }

    public void masterRemove(Component component) {
		// Bypasses the aggregator and removes the component directly from the frame.
		super.remove(component);
	}

	public boolean isConstructed() {
        return aggregator != null;
	}

	public void checkBounds(int insertion) {
        aggregator.checkBounds(insertion);
	}

	public void addToContainer(Container container, Component component, Object constraints, int insertion) {
        aggregator.add(container, component, constraints, insertion);
	}

	protected void addImpl(Component component, Object constraints, int insertion) {

		// JFrame's own constructor adds its root pane before the aggregator field is set, so such
		// early adds go straight to the frame.
		if (!isConstructed()) {
			super.addImpl(component, constraints, insertion);
			return;
		}

		// Bounds are checked before the aggregator adds the component.
		checkBounds(insertion);
		addToContainer(this, component, constraints, insertion);
	}

    public void remove(Component component) {
        aggregator.remove(component);
	}

    public void remove(int index) {
        aggregator.remove(index);
	}

    public void removeAll() {
        aggregator.removeAll();
	}

    public int getAggregateComponentCount() {
        return aggregator.getComponentCount();
	}

    public int getAggregateComponentIndex(Component component) {
        return aggregator.getComponentIndex(component);
	}

    public Component getAggregateComponent(int index) {
        return aggregator.getComponent(index);
	}

    public Component[] getAggregateComponents() {
        return aggregator.getComponents();
	}

    public Component getAggregateComponentAt(int x, int y) {
        return aggregator.getComponentAt(x, y);
	}

	public Component getAggregateComponentAt(Point p) {
        return aggregator.getComponentAt(p);
	}

    public Component findAggregateComponentAt(int x, int y) {
        return aggregator.findComponentAt(x, y);
	}

	public Component findAggregateComponentAt(Point p) {
        return aggregator.findComponentAt(p);
	}
}
