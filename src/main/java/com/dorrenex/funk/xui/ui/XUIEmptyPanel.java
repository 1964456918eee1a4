/*
 * A strut-layout panel with no content or setup of its own.
 */
package com.dorrenex.funk.xui.ui;

public class XUIEmptyPanel extends XUIStrutLayoutPanel {
  public XUIEmptyPanel() {
  }
}
