/*
 * Lays out label/component pairs on a row/column panel, with two columns by default, labels in
 * column 0 and components in column 1. Each add records whether the new cell lies past column 1,
 * and the connector and height-group overrides read that flag. Once a row holds both cells, the
 * label is linked to its component.
 */
package com.dorrenex.funk.xui.ui;

import java.awt.Component;

import javax.swing.JLabel;

public class XUIForm extends XUIRowColumnPanel {

  ///////////////
  //
  // Properties
  //
  ///////////////

  private boolean isLastColumn = false;
  private int labelColumn = -1;
  private int componentColumn = -1;
  private boolean labelFirst = true;

  public int getColumns() {
    // -1 means unset; the first call fixes the inherited count at 2.
    if (columns == -1) {
      columns = 2;
      return columns;
    }

    return super.getColumns();
  }

  public void setLabelColumn(int labelColumn) {
    UI.setWriteOnceProperty(this.labelColumn != -1, labelColumn >= 0);
    this.labelColumn = labelColumn;
  }

  public int getLabelColumn() {
    // Fixes the default of 0 on the first read, so the property counts as already written after
    // that.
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

  /**
   * Adds the component and, once both the label and the component of a row
   * are present, links the label to the component.
   */
  protected void addImpl(Component component, Object constraints, int insertion) {

    // The count before adding is the new component's index, so getCol and getRow give the cell it
    // will occupy.
    int componentCount = getAggregateComponentCount();
    if (getCol(componentCount) > 1) {
      isLastColumn = true;
    } else {
      isLastColumn = false;
    }

    // The flag is set before this call, so the overrides see the value for this component if they
    // are called while it is added.
    super.addImpl(component, constraints, insertion);
    if (getLabelColumn() == getComponentColumn()) {
      return;
    }

    // For example, with columns 0 and 1 and three components already present, the new one (index
    // 3) sits in row 1, column 1, and the label's index is found with getIndex(1, 0).
    int labelColumnComponentIndex = componentCount;
    int componentColumnComponentIndex = componentCount;
    // The getters above have filled in both fields. Only the later cell of the pair triggers the
    // link, since only then do both exist.
    if (labelColumn < componentColumn) {
      if (componentColumn != getCol(componentCount)) {
        return;
      }
      labelColumnComponentIndex =
          getIndex(getRow(componentCount),
                   labelColumn);
    } else {
      if (labelColumn != getCol(componentCount)) {
        return;
      }
      componentColumnComponentIndex =
          getIndex(getRow(componentCount),
                   componentColumn);
    }
    Component labelColumnComponent =
        getAggregateComponent(labelColumnComponentIndex);
    Component componentColumnComponent =
        getAggregateComponent(componentColumnComponentIndex);
    // A label is never linked to another label.
    if (labelColumnComponent instanceof JLabel &&
        ! (componentColumnComponent instanceof JLabel)) {
      ((JLabel) labelColumnComponent).setLabelFor(componentColumnComponent);
    }
  }

  protected int getFromConnector() {
    if (isLastColumn) {
      return 3;
    } else {
      return super.getFromConnector();
    }
  }

  protected int getToConnector() {
    if (isLastColumn) {
      return 7;
    } else {
      return super.getToConnector();
    }
  }

  protected void createHeightSizeGroup(int row, int column, Component add) {
    // Components past column 1 are left out of height size groups.
    if (!isLastColumn) {
      super.createHeightSizeGroup(row, column, add);
    }
  }
}
