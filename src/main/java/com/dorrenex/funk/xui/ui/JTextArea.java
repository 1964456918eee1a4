/*
 * Provides a Swing text area with a lowered bevel border, plus methods that attach and detach
 * document listeners on the document it holds at the time of the call.
 */
package com.dorrenex.funk.xui.ui;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.event.DocumentListener;

public class JTextArea extends javax.swing.JTextArea {

public JTextArea() {
    Border etched = BorderFactory.createLoweredBevelBorder();
    super.setBorder(etched);
}

/**
 * A listener stays with the current document, so after setDocument it must be added again.
 */
public void addDocumentListener(DocumentListener l) {
    super.getDocument().addDocumentListener(l);
}

public void removeDocumentListener(DocumentListener l) {
    super.getDocument().removeDocumentListener(l);
}

}
