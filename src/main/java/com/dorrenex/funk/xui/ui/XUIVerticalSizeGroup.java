package com.dorrenex.funk.xui.ui;

import java.awt.Component;

import javax.swing.SwingConstants;

/**
 * Size group limited to the vertical axis.
 */
public class XUIVerticalSizeGroup extends XUISizeGroup  {

  /**
   * Each component joins the group for vertical sizing only.
   */
  public void add(Component component) {
    super.add(component,SwingConstants.VERTICAL);
  }

}
