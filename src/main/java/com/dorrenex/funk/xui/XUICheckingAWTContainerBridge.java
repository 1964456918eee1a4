/*
 * Wraps the AWT container bridge with consistency checks. Before each add, it warns if the child's
 * component already has a parent. After each add or remove, it compares the container's component
 * count with the count taken before. If the count did not change by exactly one, it records the
 * container's class in a static set shared by every instance. It warns about that class only the
 * first time it is recorded. Once a class is recorded, indexOf warns on every call, because
 * inserting by position into it cannot be relied on.
 */
package com.dorrenex.funk.xui;

import java.awt.Component;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;

class XUICheckingAWTContainerBridge extends XUIAWTContainerBridge
{
    private static final String BROKEN_SWING_CONTAINER_WARNING =
        "BROKEN_SWING_CONTAINER_WARNING";

    private static final String ALREADY_HAS_PARENT_WARNING =
        "ALREADY_HAS_PARENT_WARNING";

    /**
     * Created lazily on first use and shared by all instances. It is read and written only through
     * the two synchronized static methods, which lock on the class.
     */
    private static Set brokenClasses;

    /**
     * Returns true only for the first record of a class, so the caller warns once per class
     * however often the mismatch recurs.
     */
    private static synchronized boolean addBrokenContainerClass(Class aClass)
    {
        Set set = brokenClasses;
        if (set == null) {
            set = new HashSet();
            brokenClasses = set;
        }
        if (set.contains(aClass) == false) {
            set.add(aClass);
            return true;
        } else {
            return false;
        }
    }

    /**
     * A set that was never created means no class has been marked broken yet.
     */
    private static synchronized boolean isBrokenContainerClass(Class aClass)
    {
        Set set = brokenClasses;
        if (set == null) {
            return false;
        } else {
            return set.contains(aClass);
        }
    }

    private void checkAddBrokenContainerClass()
    {
        // The record is per concrete class, not per instance, so one misbehaving container marks
        // every container of that class.
        Class aClass = this.container.getClass();
        if (addBrokenContainerClass(aClass)) {
            XUI xui = XUI.getXUI(element);
            xui.warn(BROKEN_SWING_CONTAINER_WARNING, element, null,
                "Broken Swing container: '" + aClass.getName() + "'");
        }
    }

    XUICheckingAWTContainerBridge(Element e)
    {
        super(e);
    }

	/**
	 * Warns if the child's component already has a parent container.
	 */
    private void checkHasParent(XUIObjectBridge child)
    {
        Component awtComponent = child.getAWTComponent();
        // Checked before the add, while any earlier parent is still in place.
        if (awtComponent.getParent() != null) {
            XUI xui = XUI.getXUI(this.element);
            xui.warn(ALREADY_HAS_PARENT_WARNING, child.element, null,
                "Object already has a parent.");
        }
    }

    // A container whose child count does not change as expected is recorded as broken.
    void add(XUIObjectBridge child)
    {
        // The count is captured before the add. For example, 3 before must become 4 after; a
        // result of 3 or 5 marks the class broken.
        int count0 = container.getComponentCount();
        checkHasParent(child);
        super.add(child);
        if (container.getComponentCount() != count0+1) {
            checkAddBrokenContainerClass();
        }
    }

    void add(int index, XUIObjectBridge child)
    {
        int count0 = container.getComponentCount();
        checkHasParent(child);
        super.add(index, child);
        if (container.getComponentCount() != count0+1) {
            checkAddBrokenContainerClass();
        }
    }

    void add(XUIObjectBridge child, Object constraints)
    {
        int count0 = container.getComponentCount();
        checkHasParent(child);
        super.add(child, constraints);
        if (container.getComponentCount() != count0+1) {
            checkAddBrokenContainerClass();
        }
    }

    void add(int index, XUIObjectBridge child, Object constraints)
    {
        int count0 = container.getComponentCount();
        checkHasParent(child);
        super.add(index, child, constraints);
        if (container.getComponentCount() != count0+1) {
            checkAddBrokenContainerClass();
        }
    }

    int indexOf(XUIObjectBridge child)
    {
        Class aClass = this.container.getClass();
        // Unlike the add and remove paths, this warns on every call for a known broken class, then
        // still delegates.
        if (isBrokenContainerClass(aClass)) {
            XUI xui = XUI.getXUI(element);
            xui.warn(BROKEN_SWING_CONTAINER_WARNING, element, null,
                "Can't insert into a broken Swing container: '"
                     + aClass.getName() + "'");
        }
        return super.indexOf(child);
    }

    void remove(XUIObjectBridge child)
    {
        int count0 = container.getComponentCount();
        super.remove(child);
        // A remove is expected to drop the count by exactly one. For example, 4 must become 3; any
        // other result marks the class broken.
        if (container.getComponentCount() != count0-1)
        {
            checkAddBrokenContainerClass();
        }
    }

}
