/*
 * Provides a Swing text field that adds and removes document listeners directly on its current
 * document, so a listener added before setDocument stays on the old document.
 */
package com.dorrenex.funk.xui.ui;

import javax.swing.event.DocumentListener;

public class JTextField extends javax.swing.JTextField {

public JTextField() {
    super();
}

public JTextField(int columns) {
    super(columns);
}

public void addDocumentListener(DocumentListener l) {
    super.getDocument().addDocumentListener(l);
}

public void removeDocumentListener(DocumentListener l) {
    super.getDocument().removeDocumentListener(l);
}

}
