/*
 * Keeps a label fixed to the text "1.0.0". The constructor sets that text and then marks inited,
 * and setText passes inited to UI.setWriteOnceProperty before every change. The logger's class is
 * looked up through classForName and cached in versionLabelClass. A ClassNotFoundException from
 * that lookup is rethrown as NoClassDefFoundError.
 */
package com.dorrenex.funk.xui.ui;

import com.dorroto.logging.Logger;

import javax.swing.JLabel;

public class XUIVersionLabel extends JLabel {

  private static final Logger logger = Logger.getLogger((XUIVersionLabel.versionLabelClass == null ? (versionLabelClass = classForName("com.dorrenex.funk.xui.ui.XUIVersionLabel")) : XUIVersionLabel.versionLabelClass).getName());

  private boolean inited = false;

	public XUIVersionLabel() {
    super();
		
		setText("1.0.0");

    inited=true;
	}

  public void setText(String text) {

    UI.setWriteOnceProperty(inited,true);

    super.setText(text);

  }

  static Class classForName(String s) {
    try {
      return Class.forName(s);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  static Class versionLabelClass;

}
