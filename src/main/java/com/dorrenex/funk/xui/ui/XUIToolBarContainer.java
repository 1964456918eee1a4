package com.dorrenex.funk.xui.ui;

import javax.swing.JToolBar;

/**
 * Implemented by components that hold a toolbar.
 */
public interface XUIToolBarContainer {

  /** 
    * Returns the toolbar.
    * @return reference to JToolBar object.
    */
  public JToolBar getToolBar();

  /**
    * Sets the toolbar.
    * @param tb reference to JToolBar object.
    */
  public void setToolBar(JToolBar tb);

}
