package com.dorrenex.funk.xui.ui;

import com.dorrenex.funk.xui.beandom.Bridge;
import com.dorrenex.funk.xui.beandom.Bridgeable;
import com.dorrenex.funk.xui.beandom.bridges.DOMToSwingBridge;

import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.w3c.dom.Element;

/**
 * An option pane that can keep the user's choice in the DOM "Value" attribute of its bridged
 * element.
 */
public class XUIDialogOptionPane extends JOptionPane implements Bridgeable {
	private Element properties;
	private String title = "";
	private JDialog dialog;
	private boolean propertyModified = false;
	private static Object closeOption = new java.lang.Integer(
			JOptionPane.CLOSED_OPTION);
	private Component parent;

	public XUIDialogOptionPane() {
		setVisible(false);
	}

	//Creates an option pane with the given message, message type
	//and option type.
	public XUIDialogOptionPane(Object messageOrMessageArray,
			int messageType, int optionType) {
		setMessage(messageOrMessageArray);
		setMessageType(messageType);
		setOptionType(optionType);
	}

	public void setBridge(Bridge bridge) {
		UI.assertThat(bridge != null);
		properties = ((DOMToSwingBridge) bridge).getDOMPropertiesElement();
	}

	public void setMessageType(int value) {
		super.setMessageType(value);
		propertyModified = true;
	}

	public void setVisible(String value) {
		if (value.equals("true")) {
			setVisible(true);
		} else {
			setVisible(false);
		}
	}

	public void setVisible(boolean value) {
		// The dialog is rebuilt when the title-independent settings changed since the last show.
		// setMessage(Object) alone does not mark a change.
		if ((dialog == null) || (propertyModified)) {
			if (dialog != null) {
				dialog.dispose();
			}
			dialog = createDialog(parent, title);
		}

		if (value && !dialog.isVisible()) {
			dialog.pack();
			dialog.setLocationRelativeTo(parent);
			dialog.setVisible(true);// this call blocks until the user closes the dialog
			propertyModified = false;
			// This runs after the modal dialog closes and records the choice for the DOM.
			getAndSetSelectedValue();
		} else if (!value) {
			if (dialog.isVisible()) {
				dialog.setVisible(false);
				propertyModified = false;
			} else {
				// Hiding a dialog that is already hidden disposes it; a disposed dialog has lost its
				// content, so the next showing builds a new one.
				dialog.dispose();
				dialog = null;
			}
		}
	}

	public void setOptionType(int value) {
		super.setOptionType(value);
		propertyModified = true;
	}

	/**
	 * Sets the options this pane displays; only a XUIObjectArray is accepted.
	 */
	public void setOptions(Object newOptions) {
		if (newOptions instanceof XUIObjectArray) {
			XUIObjectArray opts = (XUIObjectArray) newOptions;
			super.setOptions(opts.getXUIObjectArray());
		}
	}

	public void setMessage(String message) {
		propertyModified = true;
		super.setMessage(message);
	}

	public void setMessage(Object newMessage) {
		if (newMessage instanceof XUIObjectArray) {
			XUIObjectArray messages = (XUIObjectArray) newMessage;
			super.setMessage(messages.getXUIObjectArray());
		} else {
			super.setMessage(newMessage);
		}
	}

	/**
	 * The pane's own value is read before it is reset. An Integer choice is stored as its decimal
	 * text, such as "0", and anything else as its index in getOptions(), which is the closed code
	 * -1 when it is not one of the options.
	 */
	private void getAndSetSelectedValue() {
		Object value = super.getValue();
			// closeOption is declared Object, so this calls JOptionPane.setValue(Object) and
			// resets the pane, not the DOM attribute.
			setValue(this.closeOption);
		if(value instanceof Integer) {
			setValue(((Integer)value).toString());
		} else {
			setValue(Integer.toString(getOptions() == null ? CLOSED_OPTION : java.util.Arrays.asList(getOptions()).indexOf(value)));
		}		
	} 

	public String getTitle() {
		return title;
	}

	public void setTitle(String value) {
		title = value;
	}

	public void setValue(String value) {
		if ((value != null) && (properties != null)) {
			properties.setAttribute("Value", value);
		}
	}

	/**
	 * Once bridged, this returns the attribute String, not the pane's Integer.
	 */
	public Object getValue() {
		if (properties != null) {
			return properties.getAttribute("Value");
		} else {
			return super.getValue();
		}
	}

	public static int createDialog(
			Object message,
			int messageType,
			int optionType,
			String title) {
		System.err.println("XUIDialogOptionPane.createDialog"
				+ ": Include the parent in the function call");
		return createDialog(message,messageType,optionType,title,null);
	}

	public static int createDialog(
			Object message,
			int messageType,
			int optionType,
			String title,
			Component parent) {

		XUIDialogOptionPane dialog = new XUIDialogOptionPane(
				message,
				messageType,
				optionType);

		JDialog popup = dialog.createDialog(parent, title);

		popup.setResizable(false);
		popup.pack();

		popup.setVisible(true); // this call blocks until the user closes the dialog
		popup.dispose();
		// This pane never gets a bridge, so getValue gives JOptionPane's value. Any non-Integer
		// result returns -1.
		Object value =  dialog.getValue();
		if(value instanceof Integer){
			return ((Integer) dialog.getValue()).intValue();
		}else{
			return -1;
		}
	}

	public void setParent(Component parent) {
		this.parent = parent;
	}
}
