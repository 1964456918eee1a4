/*
 * Routes every add and remove on this panel through a ContainerAggregator that is given the panel
 * itself, while the aggregator reaches the real Swing child list back through masterAddImpl and
 * masterRemove. Until the aggregator field is initialised, which in Java happens only after the
 * JPanel constructor has returned, addImpl takes the plain JPanel path. The getAggregate and
 * findAggregate methods answer from the aggregator's view of the children rather than from the
 * Swing list.
 */
package com.dorrenex.funk.xui.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;

import javax.swing.JPanel;

public class XUIPanel extends JPanel implements XUIAggregatingContainer {
    private ContainerAggregator aggregator = new ContainerAggregator(this);

    /**
     * Calls JPanel's addImpl directly, so the child enters the Swing list without coming back
     * through the aggregator.
     */
    public void masterAddImpl(Component c, Object o, int i) {
        super.addImpl(c,o,i);
    }

    public void masterRemove(Component c) {
        // Container.remove(Component) would call this class's remove(int), which goes back
        // through the aggregator; the Swing index is removed here directly.
        int i = getComponentZOrder(c);
        if(i >= 0) super.remove(i);
    }

    public boolean isConstructed() {
        return aggregator != null;
    }

    public void checkBounds(int i) {
        aggregator.checkBounds(i);
    }

    public void addToContainer(Container con, Component c, Object o, int i) {
        aggregator.add(con,c,o,i);
    }

    /**
     * Every Container.add overload ends here; the aggregator checks the index before the child is
     * handed to it.
     */
    protected void addImpl(Component c, Object o, int i) {
        if(!isConstructed()) {
            super.addImpl(c,o,i);
            return;
        }
        checkBounds(i);
        addToContainer(this,c,o,i);
    }

    public void remove(Component c) {
        aggregator.remove(c);
    }

    public void remove(int i) {
        aggregator.remove(i);
    }

    public void removeAll() {
        aggregator.removeAll();
    }

    /**
     * Removes every child but kept, through the aggregator as remove(int) does.
     */
    protected void removeAllBut(Component kept) {
        // Walks from the last index down so that removing a child never shifts the indices still
        // to be visited.
        for(int i = getAggregateComponentCount() - 1; i >= 0; i--) {
            if(getAggregateComponent(i) != kept) aggregator.remove(i);
        }
    }

    public int getAggregateComponentCount() {
        return aggregator.getComponentCount();
    }

    public int getAggregateComponentIndex(Component c) {
        return aggregator.getComponentIndex(c);
    }

    public Component getAggregateComponent(int i) {
        return aggregator.getComponent(i);
    }

    public Component[] getAggregateComponents() {
        return aggregator.getComponents();
    }

    public Component getAggregateComponentAt(int x, int y) {
        return aggregator.getComponentAt(x,y);
    }

    public Component getAggregateComponentAt(Point p) {
        return aggregator.getComponentAt(p);
    }
    
    public Component findAggregateComponentAt(int x, int y) {
        return aggregator.findComponentAt(x,y);
    }

    public Component findAggregateComponentAt(Point p) {
        return aggregator.findComponentAt(p);
    }
}
