/*
 * Reads the bound DOM element's "springs" attribute once, when the bridge is set, and turns it
 * into an int by looking up a public field of that name on a class loaded by name through
 * reflection. The loaded Class is cached in a static field shared by all instances, and setSprings
 * can override the value afterwards.
 */
package com.dorrenex.funk.xui.ui;

import com.dorrenex.funk.xui.beandom.Bridge;
import com.dorrenex.funk.xui.beandom.Bridgeable;
import com.dorrenex.funk.xui.beandom.bridges.DOMToSwingBridge;

import java.lang.reflect.Field;

import javax.swing.JLabel;

/**
 * A filler label for forms.  Its springs value is read from the "springs"
 * attribute, which names a constant of matthew.awt.StrutLayout.
 */
public class XUIFiller extends JLabel implements Bridgeable {

  ///////////////////
  //
  // Variables
  //
  ///////////////////

  private int springs = 0;
  private Bridge bridge;

  public void setBridge(Bridge bridge) {
    UI.assertThat(this.bridge == null && bridge != null);

    this.bridge = (DOMToSwingBridge) bridge;
    String sp = bridge.getDOMElement().getAttribute("springs");

    try {
      if (sp != null && !sp.equals("")) {
        // The class is loaded on first use only; if it is missing, classForName throws an Error,
        // which the catch below does not take.
        Field field = ( (strutLayoutClass == null) ?
                       (strutLayoutClass =
                        classForName("matthew.awt.StrutLayout")) :
                       strutLayoutClass)
            .getField(sp);
        // For a static field getInt ignores its argument, so passing the attribute string works.
        springs = field.getInt(sp);
      }
    } catch (Exception ex) {
      // A missing field or denied access ends up here.
      throw UI.todoErrors(ex);
    }
  }

  public void setSprings(int springs) {
    this.springs = springs;
  }

  public int getSprings() {
    return springs;
  }

  static Class strutLayoutClass;

  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
