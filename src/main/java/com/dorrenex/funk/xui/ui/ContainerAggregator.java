/*
 * Keeps one ordered list of components for a master container, while the components actually sit
 * in the master or in other containers. add records a component at its aggregate position, works
 * out the matching position inside its real container and adds it there. It uses the master's own
 * add for the master and a shared delegate for the others; removal undoes both steps. A lazily
 * built map from each real container to its count of aggregate components serves hit testing. The
 * map and the list are both set back to null when the last component goes.
 */
package com.dorrenex.funk.xui.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class ContainerAggregator {

private Container master; // the aggregating container itself
/**
 * Maps each real container to an Integer count of aggregate components inside it; null until a hit
 * test builds it.
 */
private Map containerMap;
/**
 * Aggregate order; null while empty.
 */
private ArrayList components; // components contained in master

ContainerAggregator(Container container) {
    master = container;
    containerMap = null;
    components = null;
}

/**
 * Counts the components before aggregate position idx whose parent is container, giving the index
 * the new component takes inside that container; for [a in P, b in Q, c in P] and idx 3, P gives
 * 2.
 */
private int countContainerComponents(Container container, int idx) {
    int n = 0;
    for (int i = idx - 1; i >= 0; i--) {
        Component component = getComponent(i);
        Container parent = component.getParent();
        if (parent == container)
            n++;
    }
    return n;
}

private void addToContainerMap(Container container, Component component) {
    UI.assertThat(containerMap != null);
    Map map = containerMap;
    Integer nComponents = (Integer) map.get(container);
    // Only a count is kept per container; the component itself is not stored.
    int n = (nComponents == null) ? 0 : nComponents.intValue();
    n++;
    map.put(container, new Integer(n));
}

private void removeFromContainerMap(Container container, Component component) {
    UI.assertThat(containerMap != null);
    Map map = containerMap;
    Integer nComponents = (Integer) map.get(container);
    UI.assertThat(nComponents != null, "Component removed through the back door");
    int n = nComponents.intValue();
    // The entry is dropped at zero, so hit tests skip containers with no aggregate components
    // left.
    if (n == 1) {
        map.remove(container);
    } else {
        n--;
        map.put(container, new Integer(n));
    }
}

private void buildContainerMap() {
    UI.assertThat(containerMap == null);
    containerMap = new HashMap();
    int n = getComponentCount();
    for (int i = 0; i < n; i++) {
        Component component = getComponent(i);
        Container container = component.getParent();
        addToContainerMap(container, component);
    }
}

private void removeFromContainer(Container container, Component component) {
    if (container == master) {
        ((XUIAggregatingContainer) master).masterRemove(component);
    } else {
        container.remove(component);
    }
}

// Container contents

public void checkBounds(int idx) {
    // -1 means append, and idx equal to the current count is also accepted as the end.
    if (idx < -1 || idx > getComponentCount())
        throw new IllegalArgumentException("illegal component position");
}

public void add(Container container, Component component, Object constraints, int idx) {
    checkBounds(idx);
    if (components == null)
        components = new ArrayList();
    if (idx >= 0) {
        components.add(idx, component);
    } else {
        components.add(component);
    }
    // The map is updated only once built; until then, buildContainerMap counts this component
    // later from its parent.
    if (containerMap != null)
        addToContainerMap(container, component);
    int containerIdx = -1;
    if (idx >= 0) {
        // Example: with [a in P, b in Q] and idx 2, component c for P gets containerIdx 1.
        containerIdx = countContainerComponents(container, idx);
        // When that container is still empty the count 0 is passed as -1, the value also
        // used for an append.
        if (containerIdx == 0 && container.getComponentCount() == 0) {
            containerIdx = -1;
        }
    }
    // The master gets the component through its own add routine; any other container goes through
    // the UI delegate.
    if (container == master) {
        XUIAggregatingContainer xuiContainer = (XUIAggregatingContainer) master;
        xuiContainer.masterAddImpl(component, constraints, containerIdx);
    } else {
        Container aggrContainer = container;
        UI.delegateAddImpl(aggrContainer, component, constraints, containerIdx);
    }

}

public void remove(Component c) {
    if (components == null)
        return;
    int i = components.indexOf(c);
    if (i >= 0) {
        remove(i);
    }
}

public void remove(int i) {
    if (i < 0 || i >= getComponentCount())
        throw new IllegalArgumentException("illegal component position");
    Component component = getComponent(i);
    components.remove(i);
    // Emptying the list also resets the map, so the map update below is skipped in that case.
    if (components.size() == 0) {
        components = null;
        containerMap = null;
    }
    // The parent is read before the real removal, because Container.remove clears it.
    Container container = component.getParent();
    UI.assertThat(container != null, "Component removed through the back door");
    if (containerMap != null)
        removeFromContainerMap(container, component);
    removeFromContainer(container, component);
}

public void removeAll() {
    Component component;
    int n = getComponentCount();
    // Only the real containers are emptied in the loop; the aggregate list and map are dropped
    // together afterwards.
    for (int i = n - 1; i >= 0; i--) {
        component = getComponent(i);
        Container container = component.getParent();
        UI.assertThat(container != null, "Component removed through the back door");
        removeFromContainer(container, component);
    }
    components = null;
    containerMap = null;
}

public int getComponentCount() {
    int count = 0;
    if (components != null)
        count = components.size();
    return count;
}

public int getComponentIndex(Component component) {
    return (components != null) ? components.indexOf(component) : -1;
}

public Component getComponent(int idx) {
    // Returns null on an empty aggregate; an out-of-range index on a non-empty one throws from
    // ArrayList.get.
    return (components != null) ? (Component) components.get(idx) : null;
}

public Component[] getComponents() {
    int n = getComponentCount();
    Component[] array = new Component[n];
    for (int i = 0; i < n; i++) {
        Component component = getComponent(i);
        array[i] = component;
    }
    return array;
}

public Component getComponentAt(int x, int y) {
    // The map is built on the first hit test, and HashMap iteration order decides which container
    // answers when several contain the point.
    if (containerMap == null)
        buildContainerMap();
    Iterator iter = containerMap.keySet().iterator();
    while (iter.hasNext()) {
        Container container = (Container) iter.next();
        Component component = container.getComponentAt(x, y);
        if (component != null)
            return component;
    }
    return null;
}

public Component getComponentAt(Point p) {
    return getComponentAt(p.x, p.y);
}

public Component findComponentAt(int x, int y) {
    if (containerMap == null)
        buildContainerMap();
    Iterator iter = containerMap.keySet().iterator();
    while (iter.hasNext()) {
        Container container = (Container) iter.next();
        // findComponentAt descends to the deepest component, unlike getComponentAt above, which
        // stops at direct children.
        Component component = container.findComponentAt(x, y);
        if (component != null)
            return component;
    }
    return null;
}

public Component findComponentAt(Point p) {
    return findComponentAt(p.x, p.y);
}

}
