/*
 * Makes fonts from the look-and-feel's "Label.font": either its name and size with a given style,
 * or its style and size with a given name.
 */
package com.dorrenex.funk.xui.ui;

import java.awt.Font;
import java.util.Map;

import javax.swing.UIManager;

public class XUIFont extends Font {
  public XUIFont(int style) {
    super(UIManager.getFont("Label.font").getFontName(), style,
          UIManager.getFont("Label.font").getSize());
  }

  public XUIFont(String name) {
    super(name,
          UIManager.getFont("Label.font").getStyle(),
          UIManager.getFont("Label.font").getSize());
  }

  public XUIFont() {
    super((Map) null);
  }
}
