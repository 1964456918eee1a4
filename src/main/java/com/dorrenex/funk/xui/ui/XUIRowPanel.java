/*
 * Lays children out in a single row by overriding the grid arithmetic: every child is in row 0 at
 * the column equal to its index, so each later child is tied east of the one before with a strut
 * of length 10 and joins row 0's height group. All children also share one size group over both
 * width and height, created when the first child is added.
 */
package com.dorrenex.funk.xui.ui;

import java.awt.Component;

import matthew.awt.StrutLayout;

public class XUIRowPanel extends XUIRowColumnPanel {
    private StrutLayout.SizeGroup widthSizeGroup;

    public void setColumns(int i) {
        throw new IllegalArgumentException("In XUIRowPanel setting Columns is not allowed");
    }

    protected void addImpl(Component c, Object o, int i) {
        int componentCount = getAggregateComponentCount();
        super.addImpl(c,o,i);
        if(componentCount == 0) widthSizeGroup = createSizeGroup();
        widthSizeGroup.add(c,StrutLayout.BOTH);
    }

    private Object createConstraints(Object o, int i) {
        Component c2 = getAggregateComponent(i-1);
        int length = getDefaultLength();
        int conFrom = TOP_RIGHT;
        int conTo = TOP_LEFT;
        int direction = StrutLayout.EAST;
        return new StrutLayout.StrutConstraint(c2,conFrom,conTo,direction,length);
    }

    protected int getRow(int i) {
        return 0;
    }

    protected int getCol(int i) {
        return i;
    }

    public int getDefaultLength() {
            return 10;
    }
}
