/*
 * Declares the container operations an aggregating component exposes: master add and remove hooks,
 * a construction flag, index bounds checking and a helper that adds into another container, plus
 * access to aggregate components by index, as an array, or by position.
 */
package com.dorrenex.funk.xui.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;

public interface XUIAggregatingContainer {
	// "public" minimal Container api
	void masterAddImpl(Component comp,Object constraints,int index);
	void masterRemove(Component comp);

	boolean isConstructed();
	void checkBounds(int index);
	void addToContainer(Container container,Component comp,Object constraints,int index);

	// core accessors
	int getAggregateComponentCount();
	int getAggregateComponentIndex(Component aggregateComponent);
	Component getAggregateComponent(int aggregateComponentIndex);

	// convenience accessors
	Component[] getAggregateComponents();

	// searching
	Component getAggregateComponentAt(int x,int y);
	Component getAggregateComponentAt(Point aPoint);
	Component findAggregateComponentAt(int x,int y);
	Component findAggregateComponentAt(Point aPoint);
}
