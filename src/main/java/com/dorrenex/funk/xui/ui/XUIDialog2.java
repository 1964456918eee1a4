package com.dorrenex.funk.xui.ui;

import java.awt.Component;

import javax.swing.JDialog;

/**
 * A non-bridge JDialog implementing XUIAggregatingContainer.
 */
public class XUIDialog2 extends JDialog implements XUIAggregatingContainer
{
  /**
   * Assigned only after super() returns. While JDialog's constructor runs it is null, so those
   * internal adds take the plain path.
   */
  private ContainerAggregator aggregator;
  private Component parent;

/**
 * Makes a XUI dialog owned by <code>owner</code>
 * @param owner The dialog's owner
 */
  public
  XUIDialog2(java.awt.Frame owner)
  {
    super(owner);
    parent = owner;
    aggregator = new ContainerAggregator(this);
  }

  public
  XUIDialog2(java.awt.Dialog owner)
  {
    super(owner);
    parent = owner;
    aggregator = new ContainerAggregator(this);
  }

  public void
  masterAddImpl(java.awt.Component componentToAdd, Object constraints, int index)
  {
    // Aggregated adds land in the content pane, not on the dialog itself.
    UI.delegateAddImpl(getContentPane(), componentToAdd, constraints, index);
  }

  public void
  masterRemove(java.awt.Component component)
  {
    super.remove(component);
  }

  public boolean
  isConstructed()
  {
    return aggregator != null;
  }

  public void
  checkBounds(int index)
  {
    aggregator.checkBounds(index);
  }


  public void
  addToContainer(java.awt.Container container, java.awt.Component componentToAdd, Object constraints,
                 int index)
  {
    aggregator.add(container, componentToAdd, constraints, index);
  }

  /**
   * Passes componentToAdd to the aggregator once this dialog is
   * constructed; before that, to the super.
   */
  protected void
  addImpl(java.awt.Component componentToAdd, Object constraints, int index)
  {
    if(!this.isConstructed()) {
      super.addImpl(componentToAdd, constraints, index);
      return;
    }

    checkBounds(index);
    addToContainer(this, componentToAdd, constraints, index);
  }

  /** Defers to the aggregator. */
  public void
  remove(java.awt.Component componentToRemove)
  {
    aggregator.remove(componentToRemove);
  }

  public void
  remove(int index)
  {
    aggregator.remove(index);
  }

  public void
  removeAll()
  {
    aggregator.removeAll();
  }

  /** Defers to the aggregator. */
  public int
  getAggregateComponentCount()
  {
    return aggregator.getComponentCount();
  }

  /** Defers to the aggregator. */
  public int
  getAggregateComponentIndex(java.awt.Component componentToFind)
  {
    return aggregator.getComponentIndex(componentToFind);
  }

  /** Defers to the aggregator. */
  public java.awt.Component
  getAggregateComponent(int index)
  {
    return aggregator.getComponent(index);
  }

  /** Defers to the aggregator. */
  public java.awt.Component[]
  getAggregateComponents()
  {
    return aggregator.getComponents();
  }

  /** Defers to the aggregator. */
  public java.awt.Component
  getAggregateComponentAt(int x, int y)
  {
    return aggregator.getComponentAt(x, y);
  }

  /** Defers to the aggregator. */
  public java.awt.Component
  getAggregateComponentAt(java.awt.Point p)
  {
    return aggregator.getComponentAt(p);
  }

  /** Defers to the aggregator. */
  public java.awt.Component
  findAggregateComponentAt(int x, int y)
  {
    return aggregator.findComponentAt(x, y);
  }

  /** Defers to the aggregator. */
  public java.awt.Component
  findAggregateComponentAt(java.awt.Point p)
  {
    return aggregator.findComponentAt(p);
  }

  public void
  setVisible(boolean b)
  {
    // Every call with true packs and centres on the owner again, even when the dialog is already
    // visible.
    if(b) {
      pack();
      setLocationRelativeTo(parent);
    }
    super.setVisible(b);
  }

}
