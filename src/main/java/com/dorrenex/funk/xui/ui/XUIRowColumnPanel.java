/*
 * Lays children out in a grid with StrutLayout: each child after the first is tied by a strut
 * either east of its left neighbour or, at the start of a row, south of the child above. Children
 * below row 0 share a width size group per column, and children past column 0 share a height size
 * group per row. Row and column come from the child's index and the write-once getColumns, and the
 * goEast flag set while building the strut is read again when a row group is made.
 */
package com.dorrenex.funk.xui.ui;

import java.awt.Component;
import java.util.ArrayList;

import matthew.awt.StrutLayout;

public class XUIRowColumnPanel extends XUIPanel implements XUIStrutConstants {
    /**
     * Indexed by row; a row's group is appended when that row's column-1 child arrives, so
     * appending children in order keeps index and row equal. colSizeGroup is indexed by column the
     * same way, appended at each row-1 child.
     */
    private ArrayList rowSizeGroup;
    private ArrayList colSizeGroup;
    private boolean goEast = true;
    private Component focusOn;
    protected int columns = -1;

    private int componentCount;
    private int defaultLength;
    private StrutLayout strutLayout = new StrutLayout();

    public XUIRowColumnPanel() {
        setLayout(strutLayout);
        colSizeGroup = new ArrayList();
        rowSizeGroup = new ArrayList();
        defaultLength = StrutLayout.getDefaultStrutLength();
    }

    public void setColumns(int i) {
        UI.setWriteOnceProperty(columns!=-1,i>0);
        this.columns = i;
    }

    public int getColumns() {
        UI.getWriteOnceProperty(columns!=-1);
        return columns;
    }

    protected void addImpl(Component c, Object o, int i) {
        // Read before super.addImpl, so for an appended child it is the new child's own index.
        componentCount = getAggregateComponentCount();
        int springs = 0;
        if(o != null) {
            if(!(o instanceof XUISpringConstraints)) throw new IllegalArgumentException("In XUIRowColumnPanel constraints can only be of type XUISpringConstraints");
            springs = ((XUISpringConstraints)o).getSprings();
        }

        // Example: with 3 columns and 4 children present, an appended child gets insert 4, column
        // 1, so its strut runs east from child 3.
        final int insert = i >= 0 ? i : componentCount;
        // The first child gets no strut; any springs count was already taken from the caller's
        // XUISpringConstraints before o is replaced.
        if(insert != 0) o = createConstraints(o,insert);

        super.addImpl(c,o,i);
        if(c instanceof XUIRowColumnSpring) strutLayout.setSprings(c,((XUIRowColumnSpring)c).getSprings());
        else if(springs != 0) strutLayout.setSprings(c,springs);
        int row = getRow(componentCount);
        int col = getCol(componentCount);

        // Example: with 3 columns, index 4 is row 1, column 1, so it starts column 1's width group
        // with child 1 and row 1's height group with child 3.
        if(row > 0) createWidthSizeGroup(row,col,c);
        if(col > 0) createHeightSizeGroup(row,col,c);
    }

    private Object createConstraints(Object o, int i) {
        goEast = (getCol(i) == 0 ? false : true);
        Component c2 = getParentComponent(i);

        int length = getDefaultLength();
        int conFrom = getFromConnector();
        int conTo = getToConnector();
        int direction = getDirection();
        return new StrutLayout.StrutConstraint(c2,conFrom,conTo,direction,length);
    }

    protected int getFromConnector() {
        return goEast ? TOP_RIGHT : BOTTOM_LEFT;
    }

    protected int getToConnector() {
        return TOP_LEFT;
    }

    protected int getDirection() {
        return goEast ? StrutLayout.EAST : StrutLayout.SOUTH;
    }

    private int getParentIndex(int i) {
        // Example: with 3 columns, index 3 is column 0, so its parent is index 0 above it; index 4
        // is column 1, so its parent is index 3.
        return goEast ? i-1 : i-getColumns();

    }

    private Component getParentComponent(int i) {
        return getAggregateComponent(getParentIndex(i));
    }

    public int getDefaultLength() {
        return defaultLength;
    }

    public void setDefaultLength(int length) {
        this.defaultLength = length;
    }

    protected int getRow(int i) {
        return i / getColumns();
    }

    protected int getCol(int i) {
        return i % getColumns();

    }

    protected int getIndex(int row,int col) {
        return row*getColumns()+col;
    }

    protected final StrutLayout.SizeGroup createSizeGroup() {
        return strutLayout.createSizeGroup();
    }

    private void createWidthSizeGroup(int row,int col,Component c) {
        if(row == 1) {
            StrutLayout.SizeGroup sg = createSizeGroup();
            colSizeGroup.add(sg);
            sg.add(c,StrutLayout.HORIZONTAL);
            sg.add(getAggregateComponent(getIndex(0,col)),StrutLayout.HORIZONTAL);
        }
        else ((StrutLayout.SizeGroup)colSizeGroup.get(col)).add(c,StrutLayout.HORIZONTAL);
    }

    protected void createHeightSizeGroup(int row,int col,Component c) {
        if(col == 1) {
            StrutLayout.SizeGroup sg2 = createSizeGroup();
            rowSizeGroup.add(sg2);
            sg2.add(c,StrutLayout.VERTICAL);
            sg2.add(getParentComponent(componentCount),StrutLayout.VERTICAL);
        }
        else ((StrutLayout.SizeGroup)rowSizeGroup.get(row)).add(c,StrutLayout.VERTICAL);
    }

    public void setAlignment(int i) {
        strutLayout.setAlignment(i);
    }

    public void repaint() {
        super.repaint();
        // Focus is requested again after each repaint and validate while the chosen child is
        // showing, so it keeps keyboard focus through relayouts.
        if(focusOn != null && focusOn.isShowing()) focusOn.requestFocusInWindow();
    }

    public void validate() {
        super.validate();
        if(focusOn != null && focusOn.isShowing()) focusOn.requestFocusInWindow();
    }

    public void setFocusOn(Component c) {
        focusOn = c;
    }

    public Component getFocusOn() {
        return focusOn;
    }
}
