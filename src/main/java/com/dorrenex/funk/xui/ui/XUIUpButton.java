/*
 * Creates a basic arrow button preset to point north, meaning up.
 */
package com.dorrenex.funk.xui.ui;

import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicArrowButton;

public class XUIUpButton extends BasicArrowButton  {
  public XUIUpButton() {
    super(SwingConstants.NORTH);
  }
}
