/*
 * Shows a text area with a lowered bevel border whose document is an XUITextFieldDocument, so a
 * character limit can be set through setMaxChars. Only an XUITextFieldDocument passed to
 * setDocument replaces the typed reference. Listener calls always go to the current document.
 */
package com.dorrenex.funk.xui.ui;

import javax.swing.BorderFactory;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

public class XUITextArea extends javax.swing.JTextArea {

	private XUITextFieldDocument document;

	public XUITextArea() {
		super();
		setBorder(BorderFactory.createLoweredBevelBorder());
		setDocument(new XUITextFieldDocument());
	}

	public void addDocumentListener(DocumentListener listener) {
		super.getDocument().addDocumentListener(listener);
	}

	public void removeDocumentListener(DocumentListener listener) {
		super.getDocument().removeDocumentListener(listener);
	}

	public void setDocument(Document d) {
		super.setDocument(d);
		if (d instanceof XUITextFieldDocument)
			document = (XUITextFieldDocument) d;
	}

	public void setMaxChars(int i) {
		document.setMaxChars(i);
	}

	public int getMaxChars() {
		return document.getMaxChars();
	}

}
