/*
 * Stores a keyboard event's data on top of UIEventImpl. initKeyEvent passes the type, bubbling,
 * cancelable, view and detail values to initUIEvent and then stores the output string, the two key
 * values and the two flags. The setters change one of these fields at a time afterwards. Modifier
 * state is not stored: checkModifier answers false for every modifier, and initModifier changes
 * nothing.
 */
package com.dorrenex.funk.xui.vdom;

import com.dorrenex.funk.KeyEvent;
import org.w3c.dom.views.AbstractView;

final
class KeyEventImpl extends UIEventImpl implements KeyEvent {
    private String outputString;
    private int keyVal;
    private int virtKeyVal;
    private boolean inputGenerated;
    private boolean numPad;

    public String getOutputString() {
	return this.outputString;
    }

    public int getKeyVal() {
	return this.keyVal;
    }

    public int getVirtKeyVal() {
	return this.virtKeyVal;
    }

    public boolean getInputGenerated() {
	return this.inputGenerated;
    }

    public boolean getNumPad() {
	return this.numPad;
    }

    public void initKeyEvent(String type, boolean canBubble, boolean cancelable,
	AbstractView view, short detail, String outputString, int keyVal,
	int virtKeyVal, boolean inputGenerated, boolean numPad)
    {
	// The UI event part is set first, then the key-specific fields.
	super.initUIEvent(type, canBubble, cancelable, view, detail);
	this.outputString = outputString;
	this.keyVal = keyVal;
	this.virtKeyVal = virtKeyVal;
	this.inputGenerated = inputGenerated;
	this.numPad = numPad;
    }

    public void setInputGenerated(boolean inputGenerated) {
	this.inputGenerated = inputGenerated;
    }

    public void setOutputString(String outputString) {
	this.outputString = outputString;
    }

    public void setNumPad(boolean  numPad) {
	this.numPad = numPad;
    }

    public void setKeyVal(int keyVal) {
	this.keyVal = keyVal;
    }

    public void setVirtKeyVal(int virtKeyVal) {
	this.virtKeyVal = virtKeyVal;
    }

    public boolean checkModifier(int modifier) {
	return false;
    }

    public void initModifier(int modifier, boolean value) {
    }
}
