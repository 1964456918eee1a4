/*
 * A password field that installs an XUITextFieldDocument so a character limit can be set, takes
 * its font and its enabled and disabled backgrounds from the UIManager text-field keys, and lets
 * Enter pass on to enclosing components.
 */
package com.dorrenex.funk.xui.ui;

import java.awt.event.KeyEvent;

import javax.swing.JPasswordField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

public class XUIPasswordField extends JPasswordField {
    /**
     * Changed only when an XUITextFieldDocument is installed; setting any other Document type
     * leaves the previous one here, and setMaxChars and getMaxChars keep using it.
     */
    private XUITextFieldDocument document;

    public XUIPasswordField() {
        setDocument(new XUITextFieldDocument());
        setFont(UIManager.getFont("TextField.font"));
    }

    public void addDocumentListener(DocumentListener documentListener) {
        getDocument().addDocumentListener(documentListener);
    }

    public void removeDocumentListener(DocumentListener documentListener) {
        getDocument().removeDocumentListener(documentListener);
    }

    protected boolean processKeyBinding(KeyStroke stroke, KeyEvent event, int condition, boolean pressed) {
        boolean processed = super.processKeyBinding(stroke, event, condition, pressed);
        // Reporting Enter as unhandled, even when the field acted on it, lets key bindings of
        // enclosing components also respond.
        if(event.getKeyCode() == KeyEvent.VK_ENTER) return false;
        else return processed;
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if(enabled) setBackground(UIManager.getColor("TextField.background"));
        else setBackground(UIManager.getColor("TextField.inactiveBackground"));
    }

    public void setDocument(Document document) {
        super.setDocument(document);
        if(document instanceof XUITextFieldDocument) this.document = (XUITextFieldDocument) document;
    }

    public void setMaxChars(int maxChars) {
        document.setMaxChars(maxChars);
    }

    public int getMaxChars() {
        return document.getMaxChars();
    }
}
