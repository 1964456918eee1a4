/*
 * Copies or moves a row from the source table or list into the model named by the destModel
 * attribute. handleEvent may first open a confirmation dialog. It then builds the row object from
 * the dialog items and passes it to transfer. On success it removes the selected source row or
 * refreshes the source model, with a wait cursor shown on the root window meanwhile.
 */
package com.dorrenex.funk.xui.ui.listeners;

import java.awt.Component;
import java.awt.Cursor;

import javax.swing.SwingUtilities;

import org.w3c.dom.Element;
import org.w3c.dom.events.Event;

public class XUITransferListener extends XUITableListener {
	private boolean clipboardOp = false;
	private boolean removeFromSource = false;
	private String destModelName;

	public XUITransferListener(Element listenerData, Element table) {
		super(listenerData, table);
		destModelName = listenerData.getAttribute("destModel");
		String remove = listenerData.getAttribute("removeFromSource");
		// Only the exact value "true" enables removal; any other value, or none, keeps the source
		// row.
		removeFromSource = remove.equals("true");
	}

	public XUITransferListener(Element listenerData, Element table, boolean clipboardOp) {
		this(listenerData, table);
		this.clipboardOp = clipboardOp;
	}

	public void handleEvent(Event evt) {

		// Events for other targets leave before the table base handler can show its no-index
		// error.
		if (!checkTarget(evt))
			return;

		super.handleEvent(evt);
		if (isStopEvent())
			return;

		if (applyListener()) {
			if (isDialogExist()) {
				initItems();
				openDialog();
				if (cancelEvent(getDialogCloseValue())) {
					setStopEvent(true);
					return;
				}
			}

			// The root is null when the table component has no Window or Applet ancestor, so the
			// cursor is then left alone.
			Component root = SwingUtilities.getRoot(( Component )getTableObject());
			Cursor oldCursor = null;

                        if (root != null) 
                        {
				oldCursor = root.getCursor();
                                root.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        }

			// The finally block restores the cursor even if the transfer throws.
			try {
				Element transferredRow = transfer(constructObject(getItemsNodeList()));
				// A null row means nothing was transferred, so the source is left unchanged.
				if (transferredRow != null) {
					// transfer went ok

					if (removeFromSource) {
						removeRow();
					} else {
						getModelDataIfInvalid(getModel());
					}
				}
			}
			finally {
                                if (root != null) {
                                    root.setCursor(oldCursor);
                                }
			}
		}
	}

	public Element transfer(Object newRow) {
		Element destModel = lookupModel(destModelName);

		// Loads the destination data first so that transferRow works on a populated model.
		getModelDataIfInvalid(destModel);

		Element row = transferRow(newRow, destModel);

		if (!clipboardOp) {
			getXUI().invalidateModel(destModel);
		}
		return row;
	}

	public boolean cancelEvent(String closeValue) {
		// Only a close value of 0 continues the transfer; e.g. "2" cancels, and a non-numeric
		// value throws NumberFormatException.
		int valueSelected = Integer.parseInt( closeValue );
		// return true unless the task is confirmed
		if (valueSelected != 0
				&& valueSelected != 0) {
			return true;
		}
		return false;
	}

	public void setDestModelName(String destModelName) {
		this.destModelName = destModelName;
	}

	public String getDestModelName() {
		return destModelName;
	}
}
