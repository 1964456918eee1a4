package com.dorrenex.funk.xui.ui;

import java.awt.Component;

import matthew.awt.StrutLayout;

/**
 * Size group whose components share their width.
 */
public class XUIVerticalSizeGroup extends XUISizeGroup  {

  /**
   * Each component joins the group with the StrutLayout mode HORIZONTAL (1), for its width only.
   */
  public void add(Component component) {
    super.add(component,StrutLayout.HORIZONTAL);
  }

}
