/*
 * Provides a text field whose text can pass through an XUIConverter, whose length can be capped by
 * its XUITextFieldDocument, and which can blank itself when disabled. getText passes the displayed
 * text through convertTo, and setText passes incoming text through convertFrom. The modifying flag
 * is true only while setText runs, so listeners fired by that change can tell it came from code
 * through isModifying. On focus gain the whole text is selected, and Enter is reported as
 * unhandled.
 */
package com.dorrenex.funk.xui.ui;

import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

public class XUITextField extends javax.swing.JTextField {

    private XUITextFieldDocument document;

    /**
     * True only between the start and end of setText, which covers the document events that
     * setText's own update fires.
     */
    private boolean modifying = false;
    private boolean emptyWhenDisabled = false;
    private String hiddenText;
    private XUIConverter converter;

    /**
     * Constructor XUITextField
     */
    public XUITextField() {
        super();
        setDocument(new XUITextFieldDocument());
    }

    /**
     * Constructor with set columns count.
     * @param columns Columns count.
     */
    public XUITextField(int columns) {
        super(columns);
        setDocument(new XUITextFieldDocument());
    }

    /**
     * Constructor with text converter.
     * @param c Converter.
     */
    public XUITextField(XUIConverter c) {
        this();
        converter = c;
    }

    /**
     * Adds document listener.
     */
    public void addDocumentListener(DocumentListener listener) {
        getDocument().addDocumentListener(listener);
    }

    /**
     * Removes document listener.
     */
    public void removeDocumentListener(DocumentListener listener) {
        getDocument().removeDocumentListener(listener);
    }

    /**
     * Sets document object.
     * @param document Document object.
     */
    public void setDocument(Document document) {
        super.setDocument(document);

        if (document instanceof XUITextFieldDocument) {
            this.document = (XUITextFieldDocument) document;
        }
    }

    /**
     * Returns remembered text.
     */
    private String getHiddenText() {
        return hiddenText;
    }

    /**
     * Remember text.
     */
    private void setHiddenText(String text) {
        hiddenText = text;
    }

    /**
     * Returns text.
     */
    public String getText() {
        if (isConverter()) {
            // With a converter, the displayed text is converted on every call, and the result is
            // stored in hiddenText as well as returned.
            setHiddenText(converter.convertTo(super.getText()));
            return getHiddenText();
        } else
            return super.getText();
    }

    /**
     * Returns flag if text attribute is changing.
     */
    public boolean isModifying() {
        return modifying;
    }

    /**
     * Sets text.
     * @param text Text to set.
     */
    public void setText(String text) {
        modifying = true;

        // Text is blanked only when all four conditions hold: the field is showing, the flag is
        // set, it is editable and it is disabled. Otherwise the given text is applied.
        if (isShowing() && isEmptyWhenDisabled() && isEditable() && !isEnabled()) {
            super.setText("");
        } else {
            if (isConverter()) {
                // The field shows the converted form, while hiddenText keeps the value exactly as
                // passed in.
                super.setText((String)converter.convertFrom(text));
                hiddenText = text;
            } else {
                super.setText(text);
            }
        }

        modifying = false;
    }

    private boolean isConverter() {

        return converter != null;

    }

    public void setEnabled(boolean enable) {

        super.setEnabled(enable);

        if (enable) {
            setBackground(UIManager.getColor("TextField.background"));
        } else {
            setBackground(UIManager.getColor("TextField.inactiveBackground"));
        }

        // On an unshown field, setText's own blanking branch does not apply, so the empty string
        // goes through the converter path when one is set.
        if (!enable && isEmptyWhenDisabled() && isEditable()) {
            setText("");
        }

    }

    public boolean isEmptyWhenDisabled() {

        return emptyWhenDisabled;

    }

    public void setEmptyWhenDisabled(boolean e) {

        emptyWhenDisabled = e;

    }

    protected void processFocusEvent(FocusEvent e) {

        super.processFocusEvent(e);

        if (e.getID() == FocusEvent.FOCUS_GAINED) {
            // super.getText measures the displayed text directly, without the converter, so the
            // selection covers exactly what is on screen.
            int length = super.getText().length();
            if (length > 0) {
                setSelectionStart(0);
                setSelectionEnd(length);
            }
        }

    }

    protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {

        boolean result = super.processKeyBinding(ks, e, condition, pressed);
        // Returning false for Enter, even after the field's own binding ran, lets Swing keep
        // searching for Enter bindings on ancestor components.
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            return false;
        } else {
            return result;
        }
    }

    public void setMaxChars(int i) {
        // This relies on the XUITextFieldDocument that every constructor installs.
        document.setMaxChars(i);
    }

    public int getMaxChars() {
        return document.getMaxChars();
    }

}
